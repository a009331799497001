// Plain stand-in for the JSR 184 class Appearance, written for this project (no rendering).
package javax.microedition.m3g;

public class Appearance {

	public void setFog(Fog fog) {
	}

	public void setMaterial(Material material) {
	}

	public void setPolygonMode(PolygonMode polygonMode) {
	}

	public void setCompositingMode(CompositingMode compositingMode) {
	}

	public void setTexture(int index, Texture2D texture) {
	}
}
