// Plain stand-in for the JSR 184 class TriangleStripArray, written for this project (no rendering).
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

	public TriangleStripArray(int[] indices, int[] stripLengths) {
	}
}
