// Plain stand-in for the JSR 184 class Camera, written for this project (no rendering).
package javax.microedition.m3g;

public class Camera {

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
	}
}
