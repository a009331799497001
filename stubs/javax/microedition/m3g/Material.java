// Plain stand-in for the JSR 184 class Material, written for this project (no rendering).
package javax.microedition.m3g;

public class Material {

	public static final int AMBIENT = 1024;
	public static final int DIFFUSE = 2048;
	public static final int SPECULAR = 8192;

	private int ambient = 0x00333333;
	private int diffuse = 0xFFCCCCCC;
	private int specular = 0x00000000;
	private float shininess = 0.0F;

	/** Sets the colour of every target whose bit is in the mask. */
	public void setColor(int target, int argb) {
		if ((target & AMBIENT) != 0) {
			ambient = argb;
		}
		if ((target & DIFFUSE) != 0) {
			diffuse = argb;
		}
		if ((target & SPECULAR) != 0) {
			specular = argb;
		}
	}

	/** As in the spec, a value outside 0..128 throws IllegalArgumentException. */
	public void setShininess(float shininess) {
		if (shininess < 0.0F || shininess > 128.0F) {
			throw new IllegalArgumentException("shininess " + shininess);
		}
		this.shininess = shininess;
	}
}
