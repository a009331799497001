// Plain stand-in for the JSR 184 class Material, written for this project (no rendering).
package javax.microedition.m3g;

public class Material {

	public static final int AMBIENT = 1024;
	public static final int DIFFUSE = 2048;
	public static final int SPECULAR = 8192;

	public void setColor(int target, int argb) {
	}

	public void setShininess(float shininess) {
	}
}
