// Plain stand-in for the JSR 184 class Graphics3D, written for this project (no rendering).
package javax.microedition.m3g;

public class Graphics3D {

	private static Graphics3D instance = null;

	private int lightCount = 0;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
	}

	public void releaseTarget() {
	}

	public void setCamera(Camera camera, Transform transform) {
	}

	public void setViewport(int x, int y, int width, int height) {
	}

	public void clear(Background background) {
	}

	/** Returns the index of the added light, as the spec does. */
	public int addLight(Light light, Transform transform) {
		return lightCount++;
	}

	public void resetLights() {
		lightCount = 0;
	}

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
	}
}
