/**
 * Plain data record holding two bytes and two short index arrays, with no methods of its own.
 */
class Mesh 
{
	byte vertexCount;
	byte materialIndex;
	short[] vertexIndices;
	short[] texCoordIndices;

}
