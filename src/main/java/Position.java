/**
 * Integer coordinates bound to one TrackMap, which never changes after construction.
 */
class Position 
{
	int posX;
	int posY;
	int posZ;
	final TrackMap m_pMap;
	
	Position(TrackMap argMap, int argPosX, int argPosY, int argPosZ) 
	{
		m_pMap = argMap;
		posX = argPosX;
		posY = argPosY;
		posZ = argPosZ;
	}
	
	Position(TrackMap argMap) 
	{
		m_pMap = argMap;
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
