// Plain stand-in for the JSR 184 class Fog, written for this project (no rendering).
package javax.microedition.m3g;

public class Fog {

	public void setColor(int rgb) {
	}

	public void setMode(int mode) {
	}

	public void setLinear(float near, float far) {
	}
}
