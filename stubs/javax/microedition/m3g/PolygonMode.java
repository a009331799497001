// Plain stand-in for the JSR 184 class PolygonMode, written for this project (no rendering).
package javax.microedition.m3g;

public class PolygonMode {

	public static final int CULL_FRONT = 161;
	public static final int CULL_NONE = 162;

	public void setCulling(int mode) {
	}

	public void setWinding(int mode) {
	}

	public void setShading(int mode) {
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
	}
}
