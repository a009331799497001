// Plain stand-in for the JSR 184 class Light, written for this project (no rendering).
package javax.microedition.m3g;

public class Light {

	private int mode = 129;
	private float intensity = 1.0F;
	private int color = 0xFFFFFF;
	private float tx;
	private float ty;
	private float tz;

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}

	public void setColor(int rgb) {
		this.color = rgb;
	}

	public void setTranslation(float tx, float ty, float tz) {
		this.tx = tx;
		this.ty = ty;
		this.tz = tz;
	}
}
