/**
 * Plain data record holding two flags, three Vec3 values and two ints, with no behavior.
 */
class ContactInfo 
{
	boolean active;
	boolean solid;
	Vec3 start;
	Vec3 end;
	Vec3 normal;
	int count;
	int offset;
}
