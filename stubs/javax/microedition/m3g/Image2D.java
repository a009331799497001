// Plain stand-in for the JSR 184 class Image2D, written for this project (no rendering).
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D {

	private final int width;
	private final int height;

	/** image is a javax.microedition.lcdui.Image; its size becomes this image's size. */
	public Image2D(int format, Object image) {
		this.width = ((Image) image).getWidth();
		this.height = ((Image) image).getHeight();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
