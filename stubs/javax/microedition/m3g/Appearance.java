// Plain stand-in for the JSR 184 class Appearance, written for this project (no rendering).
package javax.microedition.m3g;

public class Appearance {

	private Fog fog;
	private Material material;
	private PolygonMode polygonMode;
	private CompositingMode compositingMode;
	private final Texture2D[] textures = new Texture2D[2];

	public void setFog(Fog fog) {
		this.fog = fog;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}
}
