// Plain stand-in for the JSR 184 class CompositingMode, written for this project (no rendering).
package javax.microedition.m3g;

public class CompositingMode {

	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int REPLACE = 68;

	public void setBlending(int mode) {
	}

	public void setAlphaThreshold(float threshold) {
	}

	public void setAlphaWriteEnable(boolean enable) {
	}

	public void setDepthTestEnable(boolean enable) {
	}
}
