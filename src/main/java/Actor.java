/**
 * Plain data record holding a kind byte, three flags, two short indices and three floats, with no
 * behavior.
 */
class Actor 
{
	byte kind;
	boolean twoSided;
	boolean alphaTested;
	boolean twoLights;
	short textureIndex;
	short colorIndex;
	float specular;
	float speedY;
	float shininess;

}
