// Plain stand-in for the JSR 184 class CompositingMode, written for this project (no rendering).
package javax.microedition.m3g;

public class CompositingMode {

	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int REPLACE = 68;

	private int blending = REPLACE;
	private float alphaThreshold = 0.0F;
	private boolean alphaWrite = true;
	private boolean depthTest = true;

	public void setBlending(int mode) {
		this.blending = mode;
	}

	public void setAlphaThreshold(float threshold) {
		this.alphaThreshold = threshold;
	}

	public void setAlphaWriteEnable(boolean enable) {
		this.alphaWrite = enable;
	}

	public void setDepthTestEnable(boolean enable) {
		this.depthTest = enable;
	}
}
