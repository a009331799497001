// Plain stand-in for the JSR 184 class VertexArray, written for this project (no rendering).
package javax.microedition.m3g;

/** Nothing reads vertex data back, so set stores nothing. */
public class VertexArray {

	public VertexArray(int numVertices, int numComponents, int componentSize) {
	}

	public void set(int firstVertex, int numVertices, short[] values) {
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
	}
}
