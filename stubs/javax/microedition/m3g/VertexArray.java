// Plain stand-in for the JSR 184 class VertexArray, written for this project (no rendering).
package javax.microedition.m3g;

/** Nothing reads vertex data back, so set stores nothing. */
public class VertexArray {

	private final int numVertices;
	private final int numComponents;
	private final int componentSize;

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		this.numVertices = numVertices;
		this.numComponents = numComponents;
		this.componentSize = componentSize;
	}

	public void set(int firstVertex, int numVertices, short[] values) {
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
	}
}
