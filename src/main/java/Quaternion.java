/**
 * Fixed-point quaternion arithmetic in which 4096 stands for 1.0, so every product of two
 * components is shifted right by 12 to return to that scale. multiply forms the Hamilton product,
 * rotate multiplies by a float vector taken as a pure quaternion, and rotateInverse goes on to
 * multiply that result by the conjugate and returns floats again. normalize rescales in place to
 * length 4096, and fromTwoVectors builds a quaternion from the dot and cross products of a vector
 * with its halfway vector.
 */
final class Quaternion
{
	public int qw, qx, qy, qz;

	public Quaternion(int w, int x, int y, int z) 
	{
		qw = w;
		qx = x; 
		qy = y; 
		qz = z;
	}
	
	public Quaternion conjugate() 
	{
		return new Quaternion(qw, -qx, -qy, -qz);
	}

	/**
	 * Hamilton product this times other. For example, 4096 * 4096 >> 12 gives 4096, so two
	 * quaternions at scale 1.0 give a result at scale 1.0. With components no larger than 4096,
	 * each sum of four products stays below 2^31. The arithmetic shift rounds negative results
	 * toward negative infinity.
	 */
	public Quaternion multiply(Quaternion other) 
	{
		return new Quaternion(
			(qw * other.qw - qx * other.qx - qy * other.qy - qz * other.qz) >> 12,
			(qw * other.qx + qx * other.qw + qy * other.qz - qz * other.qy) >> 12,
			(qw * other.qy + qy * other.qw + qz * other.qx - qx * other.qz) >> 12,
			(qw * other.qz + qz * other.qw + qx * other.qy - qy * other.qx) >> 12);
	}
	
	/**
	 * Treats v as the pure quaternion (0, vx, vy, vz) after scaling it by 4096 and returns the
	 * product q * v, still in fixed point.
	 */
	public Quaternion rotate(Vec3 v) 
	{
		int vx = (int)(v.x * 4096.0f);
		int vy = (int)(v.y * 4096.0f);
		int vz = (int)(v.z * 4096.0f);
		return new Quaternion( 
				(0 - qx * vx - qy * vy - qz * vz) >> 12,
				(qw * vx + qy * vz - qz * vy) >> 12,
				(qw * vy + qz * vx - qx * vz) >> 12,
				(qw * vz + qx * vy - qy * vx) >> 12);
	}
	
	/**
	 * The first four values are q * v, as in rotate; the returned vector is the vector part of
	 * that product times the conjugate, (-qx, -qy, -qz), divided by 4096 to give floats again.
	 */
	public Vec3 rotateInverse(Vec3 v) 
	{
		int vx = (int)(v.x * 4096.0f);
		int vy = (int)(v.y * 4096.0f);
		int vz = (int)(v.z * 4096.0f);
		int tw = (0 - qx * vx - qy * vy - qz * vz) >> 12;
		int tx = (qw * vx + qy * vz - qz * vy) >> 12;
		int ty = (qw * vy + qz * vx - qx * vz) >> 12;
		int tz = (qw * vz + qx * vy - qy * vx) >> 12;
		return new Vec3(
			(-tw * qx + tx * qw - ty * qz + tz * qy >> 12) / 4096.0f,
			(-tw * qy + ty * qw - tz * qx + tx * qz >> 12) / 4096.0f,
			(-tw * qz + tz * qw - tx * qy + ty * qx >> 12) / 4096.0f);
	}
	
	/**
	 * Divides each component, shifted up by 12, by the integer length. For example, (3, 4, 0, 0)
	 * has length 5 and becomes (2457, 3276, 0, 0). A zero length would divide by zero, so the w, x
	 * and y components are set to 0 and z to 4096.
	 */
	public void normalize() 
	{
		int length = (int)Math.sqrt(qw * qw + qx * qx + qy * qy + qz * qz);
		if (length != 0) 
		{
			qw = (qw << 12) / length;
			qx = (qx << 12) / length;
			qy = (qy << 12) / length;
			qz = (qz << 12) / length;
		}
		else
		{
			qy = qx = qw = 0;
			qz = 4096;
		}
	}
	
	public static Quaternion fromTwoVectors(Vec3 from, Vec3 to)
	{
		// The halfway vector between from and to. Any exception yields (0,0,0,4096).
		Vec3 halfway = new Vec3((from.x + to.x) / 2, (from.y + to.y) / 2, (from.z + to.z) / 2);
		try
		{
			halfway.normalize();
			Vec3 axis = new Vec3();
			axis.cross(from, halfway);
			// The w part is the dot product of from and the normalized halfway vector, and x, y, z
			// are their cross product, each scaled by 4096 and truncated to int.
			return new Quaternion((int)(from.dot(halfway) * 4096), (int)(axis.x * 4096), (int)(axis.y * 4096), (int)(axis.z * 4096));
		}
		catch (Exception e)
		{
			return new Quaternion(0, 0, 0, 4096);
		}
	}
}
