// Plain stand-in for the JSR 184 class Transform, written for this project (no rendering).
package javax.microedition.m3g;

/** A 4x4 float matrix, stored row-major as in the spec: element (row, col) is m[row * 4 + col]. */
public class Transform {

	private final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public Transform(Transform transform) {
		set(transform);
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
		}
	}

	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void set(Transform transform) {
		System.arraycopy(transform.m, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	/** this = this * transform */
	public void postMultiply(Transform transform) {
		multiply(transform.m);
	}

	/** this = this * R, R the rotation of angle degrees about (ax, ay, az), counter-clockwise. */
	public void postRotate(float angle, float ax, float ay, float az) {
		float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (length != 0.0F) {
			ax /= length;
			ay /= length;
			az /= length;
		}
		double radians = Math.toRadians(angle);
		float c = (float) Math.cos(radians);
		float s = (float) Math.sin(radians);
		float t = 1.0F - c;
		float[] r = {
			ax * ax * t + c, ax * ay * t - az * s, ax * az * t + ay * s, 0.0F,
			ay * ax * t + az * s, ay * ay * t + c, ay * az * t - ax * s, 0.0F,
			az * ax * t - ay * s, az * ay * t + ax * s, az * az * t + c, 0.0F,
			0.0F, 0.0F, 0.0F, 1.0F
		};
		multiply(r);
	}

	/** this = this * diag(sx, sy, sz, 1) */
	public void postScale(float sx, float sy, float sz) {
		for (int row = 0; row < 4; row++) {
			m[row * 4 + 0] *= sx;
			m[row * 4 + 1] *= sy;
			m[row * 4 + 2] *= sz;
		}
	}

	/** Replaces each 4-component column vector v of the array with this * v. */
	public void transform(float[] vectors) {
		for (int i = 0; i + 4 <= vectors.length; i += 4) {
			float x = vectors[i];
			float y = vectors[i + 1];
			float z = vectors[i + 2];
			float w = vectors[i + 3];
			for (int row = 0; row < 4; row++) {
				vectors[i + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z + m[row * 4 + 3] * w;
			}
		}
	}

	private void multiply(float[] b) {
		float[] result = new float[16];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				result[row * 4 + col] = m[row * 4] * b[col] + m[row * 4 + 1] * b[4 + col]
						+ m[row * 4 + 2] * b[8 + col] + m[row * 4 + 3] * b[12 + col];
			}
		}
		System.arraycopy(result, 0, m, 0, 16);
	}
}
