/**
 * Mutable 3D float vector whose operations overwrite the receiver in place: cross stores a × b
 * into this, and normalize scales it to unit length.
 */
class Vec3 {

	float x, y, z;

	public Vec3() {
		set(0.0f, 0.0f, 0.0f);
	}

	public Vec3(float x, float y, float z) {
		set(x, y, z);
	}

	void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	void copyFrom(Vec3 other) {
		this.x = other.x;
		this.y = other.y;
		this.z = other.z;
	}

	void cross(Vec3 a, Vec3 b) {
		x = a.y * b.z - a.z * b.y;
		y = a.z * b.x - a.x * b.z;
		z = a.x * b.y - a.y * b.x;
	}

	float dot(Vec3 other) {
		return x * other.x + y * other.y + z * other.z;
	}

	void normalize() {
		float len = (float) Math.sqrt((double) (x * x) + y * y + z * z);
		// A zero vector is left unchanged instead of being divided by zero.
		if (len == 0) {
			return;
		}
		x /= len;
		y /= len;
		z /= len;
	}
}
