// Plain stand-in for the JSR 184 class Fog, written for this project (no rendering).
package javax.microedition.m3g;

public class Fog {

	private int color;
	private int mode = 81;
	private float near = 0.0F;
	private float far = 1.0F;

	public void setColor(int rgb) {
		this.color = rgb;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setLinear(float near, float far) {
		this.near = near;
		this.far = far;
	}
}
