/**
 * Fixed point with 4096 as 1.0, and each product is shifted right 12 to stay in scale; for example
 * 4096*4096>>12 = 4096. Components should stay near unit size so four products fit in an int.
 */
final class Quaternion
{
	public int qw, qx, qy, qz;

	public Quaternion(int argW, int argX, int argY, int argZ) 
	{
		qw = argW;
		qx = argX; 
		qy = argY; 
		qz = argZ;
	}
	
	public Quaternion conjugate() 
	{
		return new Quaternion(qw, -qx, -qy, -qz);
	}

	public Quaternion multiply(Quaternion other) 
	{
		return new Quaternion(
			(qw * other.qw - qx * other.qx - qy * other.qy - qz * other.qz) >> 12,
			(qw * other.qx + qx * other.qw + qy * other.qz - qz * other.qy) >> 12,
			(qw * other.qy + qy * other.qw + qz * other.qx - qx * other.qz) >> 12,
			(qw * other.qz + qz * other.qw + qx * other.qy - qy * other.qx) >> 12);
	}
	
	/**
	 * v is scaled to fixed point and treated as a quaternion with w 0; the result is q*v, not a
	 * rotated vector.
	 */
	public Quaternion rotate(Vec3 v) 
	{
		int vx = (int)(v.x * 4096.0f);
		int vy = (int)(v.y * 4096.0f);
		int vz = (int)(v.z * 4096.0f);
		return new Quaternion( 
				(0 - qx * vx - qy * vy - qz * vz) >> 12,
				(qw * vx + 0 + qy * vz - qz * vy) >> 12,
				(qw * vy + 0 + qz * vx - qx * vz) >> 12,
				(qw * vz + 0 + qx * vy - qy * vx) >> 12);
	}
	
	public Vec3 rotateInverse(Vec3 v) 
	{
		int vx = (int)(v.x * 4096.0f);
		int vy = (int)(v.y * 4096.0f);
		int vz = (int)(v.z * 4096.0f);
		int tw = (0 - qx * vx - qy * vy - qz * vz) >> 12;
		int tx = (qw * vx + 0 + qy * vz - qz * vy) >> 12;
		int ty = (qw * vy + 0 + qz * vx - qx * vz) >> 12;
		int tz = (qw * vz + 0 + qx * vy - qy * vx) >> 12;
		return new Vec3(
			(-tw * qx + tx * qw - ty * qz + tz * qy >> 12) / 4096.0f,
			(-tw * qy + ty * qw - tz * qx + tx * qz >> 12) / 4096.0f,
			(-tw * qz + tz * qw - tx * qy + ty * qx >> 12) / 4096.0f);
	}
	
	public void normalize() 
	{
		int length = (int)Math.sqrt(qw * qw + qx * qx + qy * qy + qz * qz);
		// A zero length cannot be divided by, so it falls back to (0,0,0,4096).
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
	
	public static Quaternion fromTwoVectors(Vec3 v1, Vec3 v2)
	{
		// The halfway vector between v1 and v2. Any exception yields (0,0,0,4096).
		Vec3 v3 = new Vec3((v1.x + v2.x) / 2, (v1.y + v2.y) / 2, (v1.z + v2.z) / 2);
		try
		{
			v3.normalize();
			Vec3 v4 = new Vec3();
			v4.cross(v1, v3);
			return new Quaternion((int)(v1.dot(v3) * 4096), (int)(v4.x * 4096), (int)(v4.y * 4096), (int)(v4.z * 4096));
		}
		catch (Exception e)
		{
			return new Quaternion(0, 0, 0, 4096);
		}
	}
}
