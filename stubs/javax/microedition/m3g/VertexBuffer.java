// Plain stand-in for the JSR 184 class VertexBuffer, written for this project (no rendering).
package javax.microedition.m3g;

public class VertexBuffer {

	private VertexArray positions;
	private float positionScale;
	private float[] positionBias;
	private VertexArray normals;
	private VertexArray colors;
	private final VertexArray[] texCoords = new VertexArray[2];
	private final float[] texCoordScales = new float[2];
	private final float[][] texCoordBiases = new float[2][];

	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
		this.positionScale = scale;
		this.positionBias = bias;
	}

	public void setNormals(VertexArray normals) {
		this.normals = normals;
	}

	public void setColors(VertexArray colors) {
		this.colors = colors;
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		this.texCoords[index] = texCoords;
		this.texCoordScales[index] = scale;
		this.texCoordBiases[index] = bias;
	}
}
