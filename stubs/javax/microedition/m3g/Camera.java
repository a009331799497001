// Plain stand-in for the JSR 184 class Camera, written for this project (no rendering).
package javax.microedition.m3g;

public class Camera {

	private float fovy;
	private float aspectRatio;
	private float near;
	private float far;

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}
}
