/**
 * Geometry held as short arrays; contains no logic itself.
 */
class Mesh 
{
	byte type;
	byte flags;
	short[] vertexData;
	short[] indexData;

}
