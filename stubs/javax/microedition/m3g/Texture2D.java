// Plain stand-in for the JSR 184 class Texture2D, written for this project (no rendering).
package javax.microedition.m3g;

public class Texture2D {

	private final Image2D image;

	public Texture2D(Image2D image) {
		this.image = image;
	}

	public Image2D getImage() {
		return image;
	}

	public void setFiltering(int levelFilter, int imageFilter) {
	}

	public void setWrapping(int wrapS, int wrapT) {
	}

	public void setBlending(int func) {
	}
}
