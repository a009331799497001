// Plain stand-in for the JSR 184 class Light, written for this project (no rendering).
package javax.microedition.m3g;

public class Light {

	public void setMode(int mode) {
	}

	public void setIntensity(float intensity) {
	}

	public void setColor(int rgb) {
	}

	public void setTranslation(float tx, float ty, float tz) {
	}
}
