/**
 * Holds an integer x, y, z position bound to one TrackMap that is fixed at construction; the
 * map-only constructor starts at the origin, and setCoords overwrites all three coordinates
 * together.
 */
class Position 
{
	int posX;
	int posY;
	int posZ;
	final TrackMap track;
	
	Position(TrackMap map, int x, int y, int z) 
	{
		track = map;
		posX = x;
		posY = y;
		posZ = z;
	}
	
	Position(TrackMap map) 
	{
		track = map;
		posX = 0;
		posY = 0;
		posZ = 0;
	}
	
	void setCoords(int newPosX, int newPosY, int newPosZ) 
	{
		posX = newPosX;
		posY = newPosY;
		posZ = newPosZ;
	}
}
