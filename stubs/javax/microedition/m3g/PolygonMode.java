// Plain stand-in for the JSR 184 class PolygonMode, written for this project (no rendering).
package javax.microedition.m3g;

public class PolygonMode {

	public static final int CULL_FRONT = 161;
	public static final int CULL_NONE = 162;

	private int culling = 160;
	private int winding = 168;
	private int shading = 165;
	private boolean perspectiveCorrection = false;

	public void setCulling(int mode) {
		this.culling = mode;
	}

	public void setWinding(int mode) {
		this.winding = mode;
	}

	public void setShading(int mode) {
		this.shading = mode;
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
		this.perspectiveCorrection = enable;
	}
}
