// Plain stand-in for the JSR 184 class VertexBuffer, written for this project (no rendering).
package javax.microedition.m3g;

public class VertexBuffer {

	public void setPositions(VertexArray positions, float scale, float[] bias) {
	}

	public void setNormals(VertexArray normals) {
	}

	public void setColors(VertexArray colors) {
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
	}
}
