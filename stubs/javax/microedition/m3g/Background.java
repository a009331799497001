// Plain stand-in for the JSR 184 class Background, written for this project (no rendering).
package javax.microedition.m3g;

public class Background {

	private boolean colorClear = true;
	private int color = 0x00000000;

	public void setColorClearEnable(boolean enable) {
		this.colorClear = enable;
	}

	public void setColor(int argb) {
		this.color = argb;
	}
}
