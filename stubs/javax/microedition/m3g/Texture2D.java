// Plain stand-in for the JSR 184 class Texture2D, written for this project (no rendering).
package javax.microedition.m3g;

public class Texture2D {

	/** Largest texture side this stand-in accepts, the spec's minimum maximum. */
	private static final int MAX_DIMENSION = 256;

	private final Image2D image;
	private int levelFilter = 208;
	private int imageFilter = 210;
	private int wrapS = 241;
	private int wrapT = 241;
	private int blending = 227;

	/**
	 * As in the spec, a side that is not a power of two or is larger than the maximum throws
	 * IllegalArgumentException.
	 */
	public Texture2D(Image2D image) {
		int width = image.getWidth();
		int height = image.getHeight();
		if (!isPowerOfTwo(width) || !isPowerOfTwo(height) || width > MAX_DIMENSION || height > MAX_DIMENSION) {
			throw new IllegalArgumentException("texture size " + width + "x" + height);
		}
		this.image = image;
	}

	private static boolean isPowerOfTwo(int n) {
		return n > 0 && (n & (n - 1)) == 0;
	}

	public Image2D getImage() {
		return image;
	}

	public void setFiltering(int levelFilter, int imageFilter) {
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	public void setWrapping(int wrapS, int wrapT) {
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}

	public void setBlending(int func) {
		this.blending = func;
	}
}
