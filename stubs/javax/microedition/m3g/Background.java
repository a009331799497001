// Plain stand-in for the JSR 184 class Background, written for this project (no rendering).
package javax.microedition.m3g;

public class Background {

	public void setColorClearEnable(boolean enable) {
	}

	public void setColor(int argb) {
	}
}
