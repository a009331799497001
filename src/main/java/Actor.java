/**
 * Field holder only; callers set every value directly.
 */
class Actor 
{
	byte kind;
	boolean visible;
	boolean alive;
	boolean flipped;
	short frameIndex;
	short frameCount;
	float speedX;
	float speedY;
	float angle;

}
