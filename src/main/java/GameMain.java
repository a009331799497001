/*
 * Shared static state and helpers: canvas and font setup, resource loading, frame pacing,
 * full-screen fade transitions, sprite, bitmap-font and outlined text drawing, and a blocking
 * loading screen. initCanvas runs first and fixes the 240x320 view, the fonts and the pending
 * scene. loadResources then reads or creates the config record and builds the sprite rectangle
 * tables, sine table, sounds and em.bin records. Sprite helpers look up spriteFrames and images by
 * the same set number, and a set whose images slot is null draws nothing. frameReady sets
 * deltaTime, which updateTransition and updateEffect add to their timers each frame. setProgress
 * blocks until drawLoading has painted and cleared loadingPending.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMain {
	static GameCanvas canvas = null;
	static boolean ready = true;
	static boolean busy = false;
	/**
	 * 0xFF marks no scene; initCanvas leaves currentScene at 0xFF and requestedScene at 0, so the
	 * two differ after setup.
	 */
	static int currentScene = 0xFF;
	static int requestedScene = 0xFF;
	static byte[] configData = null;
	static byte[] saveData = null;
	static int[] counts = null;
	static String[] labels = null; 
	static String[] texts = null;
	static Image[] images = null;
	static byte[][] blobs = null;
	static byte[][] tileData = null;
	static byte[][] soundData = null;
	static byte[][] bitmaps = null;
	static int offsetX, offsetY;
	static int designWidth, designHeight;
	static int viewWidth, viewHeight;
	static int halfWidth, halfHeight;
	static int charWidth, lineHeight;
	static int sceneTimer = 0;
	static int unusedCounter = 0;
	static String textBuffer = "";
	static byte keyMode = 0;
	static boolean inMenu = false;
	static boolean inGame = false;
	static int score = 0;
	static boolean pauseRequested = false;
	static boolean quitRequested = false;
	static int menuIndex = 0;
	static int redrawFrames = 0;
	static int cursorIndex = 0;
	static Font smallFont = null;
	static Font largeFont = null;
	static Font currentFont = null;
	static int fontHeight;

	static Command leftCommand = null;
	static Command rightCommand = null;
	static boolean openingPending = true;

	static byte[][] parsedRecords = null;
    /**
     * 1.0 in 16.16 fixed point.
     */
    static int fixedOne = 65536;
	/**
	 * 64 samples of the positive half-wave, filled from sc.bin by loadResources.
	 */
	static int[] sinTable = new int[64];
	/**
	 * Indexed [set][frame][x, y, width, height]; set numbers match images slots in drawSprite.
	 */
	static short[][][] spriteFrames = null;
	/**
	 * Minimum milliseconds between frames; zero until setFrameRate is called, so frameReady
	 * accepts every call.
	 */
	static int frameDelay = 0;
	static long lastTickTime = 0;
	static long startTime = 0;
	static int frameCount = 0;
	/**
	 * Milliseconds between the last two accepted frames, capped at 200 by frameReady.
	 */
	static int deltaTime = 0;
	
	// 描画時の変形指定 (Sprite の TRANS 値)
	static final int[] transforms = { 
		0, 2, 1, 3 
	};
	
	/* ============================================ */
	/*   固定小数点 基本演算補助                     */
	/* ============================================ */
	
	static int sin(int quarters, int step) { 
		// One period is 128 steps; sinTable holds the positive half and the second half is its
		// negation. Each unit of quarters is a quarter period, so quarters=2 with step=0 gives
		// position=64, the negated sinTable[0].
		int position = (step + (quarters << 5)) & 127; 
		int result = 0; 
		if (position < 64) { 
			result = sinTable[position]; 
			// A stored 32767 is raised to 32768, so the peak is exactly 1 << 15 in both halves.
			if (result == Short.MAX_VALUE) { 
				result++; 
			} 
		} else { 
			int magnitude = sinTable[position & 63]; 
			if (magnitude == Short.MAX_VALUE) { 
				magnitude++; 
			} 
			result = -magnitude; 
		} 
		return result; 
	}
	
	/* ============================ */
	/*         実現処理            */
	/* ============================ */

	static int[] softKeyIds = { -1, -1 };
	/**
	 * Fixes the design and view size at 240x320, derives the half sizes and centring offsets,
	 * picks the small font and marks scene 0 as requested.
	 */
	static void initCanvas(GameCanvas canvas) {
		GameMain.canvas = canvas;
		designWidth = 240;
		designHeight = 320;
		viewWidth = designWidth;
		viewHeight = designHeight;
		if (designHeight < viewHeight) {
			designHeight = viewHeight;
		}
		// Here the view equals the design size, so the halves are 120 and 160 and both offsets are
		// 0.
		halfWidth = viewWidth >> 1;
		halfHeight = viewHeight >> 1;
		offsetX = (designWidth - viewWidth) >> 1;
		offsetY = (designHeight - viewHeight) >> 1;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		setFont(smallFont);
		currentScene = 0xFF;
		requestedScene = 0;
		busy = false;
		ready = true;
	}

	static void loadResources() {
		// A zero first byte of config1.dat is treated as a first run: a 136-byte config block with
		// bytes 0 to 2 set to 1, 2, 1 is written at offset 0, and a zeroed 20-byte save block at
		// offset 136.
		if (StoreIo.readRecordInt("config1.dat", 0, 1) == 0) {
			saveData = new byte[20];
			for (int i = 0; i < saveData.length; i++) {
				saveData[i] = 0;
			}
			configData = new byte[136];
			for (int i = 0; i < 136; i++) {
				configData[i] = 0;
			}
			configData[0] = 1;
			configData[1] = 2;
			configData[2] = 1;
			StoreIo.writeRecord("config1.dat", 0, configData);
			StoreIo.writeRecord("config1.dat", 136, saveData);
		} else {
			// Later runs read the same two blocks back from those offsets.
			configData = StoreIo.readRecordBytes("config1.dat", 0, 136);
			saveData = StoreIo.readRecordBytes("config1.dat", 136, 20);
		}
		// Each .dam resource is a frame count byte followed by four unsigned bytes per frame: x,
		// y, width and height of a region in the matching images slot.
		String[] names = { "if0.dam", "if1.dam", "if2.dam", "soft.dam", "midashi.dam" };
		spriteFrames = new short[names.length][][];
		for (int i = 0; i < spriteFrames.length; i++) {
			byte[] bytes = StoreIo.readResource(names[i]);
			// Set 3 gets six frames whatever its count byte says; only frames 0 to 4 come from the
			// file.
			if (i == 3) {
				bytes[0] = 6;
			}
			spriteFrames[i] = new short[bytes[0]][4];
			for (int j = 0; j < bytes[0]; j++) {
				spriteFrames[i][j][0] = (short) (bytes[1 + (j << 2)] & 255);
				spriteFrames[i][j][1] = (short) (bytes[1 + (j << 2) + 1] & 255);
				spriteFrames[i][j][2] = (short) (bytes[1 + (j << 2) + 2] & 255);
				spriteFrames[i][j][3] = (short) (bytes[1 + (j << 2) + 3] & 255);
				if (i == 3) {
					// Frame 5 is built from frame 4 and placed directly below it: same x, width
					// and height, with y moved down by frame 4's height. The j++ also ends the
					// loop.
					if (j == 4) {
						j++;
						spriteFrames[i][j][0] = spriteFrames[i][j - 1][0];
						spriteFrames[i][j][1] = (short) (spriteFrames[i][j - 1][1] + spriteFrames[i][j - 1][3]);
						spriteFrames[i][j][2] = spriteFrames[i][j - 1][2];
						spriteFrames[i][j][3] = spriteFrames[i][j - 1][3];
					}
				}
			}
		}
		// sc.bin holds 64 little-endian 16-bit samples: byte 2i is the low byte and byte 2i+1 the
		// high byte.
		byte[] sinBytes = StoreIo.readResource("sc.bin");
		for (int i = 0; i < sinTable.length; i++) {
			sinTable[i] = ((sinBytes[(i << 1) + 1] & 255) << 8) | (sinBytes[(i << 1)] & 255);
		}
		// The byte input is opened before readByteArrays and closed afterwards; the arrays are
		// passed to SoundPlayer.loadSounds together with 0.
		StoreIo.openByteInput(StoreIo.readResource("sound.out"));
		SoundPlayer.loadSounds(0, StoreIo.readByteArrays());
		StoreIo.closeInput();
		// em.bin is a run of records, each closed by the two bytes FF FF. For example, 01 02 FF FF
		// 03 FF FF gives the records {01, 02} and {03}. A lone FF that is not followed by another
		// FF stays in the data.
		byte[] em = StoreIo.readResource("em.bin");
		// recordTotal を計算して parsedRecords を確保
		int recordTotal = 0;
		// The first pass only counts separator pairs; i++ skips the second FF so it is not read as
		// the start of another pair.
		for (int i = 0; i < em.length; i++) {
			if ((em[i] & 255) == 255 && (em[i + 1] & 255) == 255) {
				recordTotal++;
				i++;
			}
		}
		parsedRecords = new byte[recordTotal][]; 
		int recordLength = 0;
		int recordIndex = 0;
		// The second pass sizes each record by the bytes seen since the previous pair.
		for (int i = 0; i < em.length; i++) {
			if ((em[i] & 255) == 255 && (em[i + 1] & 255) == 255) {
				parsedRecords[recordIndex] = new byte[recordLength];
				recordIndex++;
				recordLength = 0;
				i++;
			} else {
				recordLength++;
			}
		}
		// データコピー EM 分離
		int pos = 0;
		int current = 0;
		// The third pass copies the bytes; at each pair, current moves to the next record and pos
		// restarts.
		for (int i = 0; i < em.length; i++) {
			if ((em[i] & 255) == 255 && (em[i + 1] & 255) == 255) {
				current++;
				pos = 0;
				i++;
			} else {
				parsedRecords[current][pos++] = em[i];
			}
		}
	}

	/**
	 * Clears labels, counts and images, allocating the 60-, 60- and 80-slot arrays only on the
	 * first call, and drops the tile data and index cache.
	 */
	static void resetCaches() {
		if (labels == null) {
			labels = new String[60];
		}
		for (int i = 0; i < labels.length; i++) {
			labels[i] = null;
		}
		if (counts == null) {
			counts = new int[60];
		}
		for (int i = 0; i < counts.length; i++) {
			counts[i] = 0;
		}
		if (images == null) {
			images = new Image[80];
			for (int i = images.length - 1; i >= 0; i--) {
				images[i] = null;
			}
		} else {
			for (int i = images.length - 1; i >= 0; i--) {
				if (images[i] != null) {
					images[i] = null;
				}
			}
		}
		tileData = null;
		indexCache = null;
	}

	/* ============================================ */
	/*   フレームレート・ストラテジー                */
	/* ============================================ */
	
	static void setFrameRate(int fps) {
		// The delay is in whole milliseconds, so 30 fps gives 33 ms; fps must not be zero.
		frameDelay = 1000 / fps;
	}
	
	/**
	 * Returns true at most once per frameDelay. A call that comes too early sleeps 10 ms and
	 * returns false, so callers poll it in a loop; an accepted call records deltaTime and counts
	 * the frame.
	 */
	static boolean frameReady() {
		// ウェイトをおいてフレームレートを調整
		long now = System.currentTimeMillis();
		// 経過時間を取得
		if (now - lastTickTime < frameDelay) {
			// If the clock went backwards, restarting from now keeps the check from waiting out
			// the lost time.
			if (now < lastTickTime) {
				lastTickTime = System.currentTimeMillis();
			}
			try {
				Thread.sleep(10);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}
		deltaTime = (int) (now - lastTickTime);
		// Capping at 200 ms keeps one long stall from jumping the transition and effect timers far
		// ahead.
		if (deltaTime > 200) {
			deltaTime = 200;
		}
		lastTickTime = now;
		frameCount++;
		return true;
	}
	
	static int getDeltaTime() {
		// 前フレームからの経過時間 (ミリ秒, 最大200) を取得
		return deltaTime;
	}
	
	/**
	 * A width or height of -1 means the whole image. With transform 0 the image is drawn directly;
	 * otherwise the full image bounds become the region.
	 */
	static void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int transform) {
		if (transform == 0 && (width == -1 || height == -1)) {
			// イメージ全体を描く
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			// イメージの一部を描く
			if (width == -1 || height == -1) {
				srcX = 0;
				srcY = 0;
				width = image.getWidth();
				height = image.getHeight();
			}
			// The transform argument indexes transforms: 0 is none, 1 a horizontal mirror, 2 a
			// vertical flip and 3 a rotation by 180.
			graphics.drawRegion(image, srcX, srcY, width, height, transforms[transform], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Copies the width-by-height region at sourceX, sourceY of texture to x, y as the top-left,
	 * with the flip chosen through transforms.
	 */
	static void drawImagePart(Graphics graphics, Image texture, int x, int y, int tileWidth, int tileHeight, int sourceX, int sourceY, int width, int height, int transform) {
		if (tileWidth == width && tileHeight == height) {
			// そのまま描く
			graphics.drawRegion(texture, sourceX, sourceY, width, height, transforms[transform], x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawRegion(texture, sourceX, sourceY, width, height, transforms[transform], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Draws steps - 1 one-pixel rows, each width - 1 wide, starting at the given colour and
	 * darkening toward half of it. Each channel step is (c << 15) / (steps - 1) in 16.16, so steps
	 * must be at least 2. For example, red 255 with steps 5 gives rows 255, 223, 191 and 159.
	 */
	static void fillGradient(Graphics graphics, int x, int y, int width, int steps, int color) {
		// 塗りつぶす矩形の分描画を繰り返す。
		int r = color >> 16 & 0xFF;
		int g = color >> 8 & 0xFF;
		int b = color & 0xFF;
		int curY = y;
		int accR = 0;
		int accG = 0;
		int accB = 0;
		int stepR = (r << 15) / (steps - 1);
		int stepG = (g << 15) / (steps - 1);
		int stepB = (b << 15) / (steps - 1);
		for (int remaining = steps - 1; remaining-- != 0;) {
			graphics.setColor(r + (accR >> 16), g + (accG >> 16), b + (accB >> 16));
			accR -= stepR;
			accG -= stepG;
			accB -= stepB;
			graphics.fillRect(x, curY, width - 1, 1);
			curY++;
		}
	}
	
	/* ============================================ */
	/*   フォント・ソフトキー表示                    */
	/* ============================================ */
	
	static void setFont(Font font) {
		currentFont = font;
		// Half the width of two wide characters is taken as the width of one full-width character.
		charWidth = currentFont.stringWidth("啊啊") >> 1;
		lineHeight = currentFont.getHeight() + 2;
		fontHeight = currentFont.getHeight();
	}
	
	static void setSoftKeyIds(int leftId, int rightId) {
		softKeyIds[0] = leftId;
		softKeyIds[1] = rightId;
	}
	
	/**
	 * Draws the soft key labels as frames of sprite set 3, 12 px above the bottom; an id of -1
	 * hides that side. Centred mode puts them 10 px either side of the middle; otherwise they sit
	 * in the bottom corners.
	 */
	static void drawSoftKeys(Graphics graphics, boolean center) {
		// Resetting the clip first keeps a clip left by earlier drawing from cutting the labels
		// off.
		graphics.setClip(0, 0, viewWidth, viewHeight);
		if (center) {
			if (softKeyIds[0] != -1) {
				drawSprite(graphics, 3, softKeyIds[0], (viewWidth >> 1) - 10, viewHeight - 12, Graphics.TOP | Graphics.RIGHT);
			}
			if (softKeyIds[1] != -1) {
				drawSprite(graphics, 3, softKeyIds[1], (viewWidth >> 1) + 10, viewHeight - 12, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			if (softKeyIds[0] != -1) {
				drawSprite(graphics, 3, softKeyIds[0], 0, viewHeight - 12, Graphics.TOP | Graphics.LEFT);
			}
			if (softKeyIds[1] != -1) {
				drawSprite(graphics, 3, softKeyIds[1], viewWidth, viewHeight - 12, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}
	
	/* ============================================ */
	/*   その他ユーティリティ                        */
	/* ============================================ */
	
	static Random random = null;
	/**
	 * Returns 0 to limit - 1 as the absolute value of the remainder; limit must be positive, since
	 * zero throws ArithmeticException.
	 */
	static int randomInt(int limit) {
		if (random == null) {
			random = new Random();
		}
		int value = random.nextInt() % limit;
		if (value < 0) {
			value *= -1;
		}
		return value;
	}
	
	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception ex) { }
	}
	
	static void fillArray(int[] array, int value) {
		for (int i = array.length - 1; i >= 0; i--) {
			array[i] = value;
		}
	}
	
	/* ============================================ */
	/*   画面遷移                                    */
	/* ============================================ */
	
	static int transitionElapsed = 0;
	static int transitionDuration = 0;
	static int transitionType = -1;
	static int transitionAlpha;
	static int[] transitionPixels = null;
	static boolean transitionStarted = false;
	
	static void startTransition(int type, int color, int duration) {
		// Asking again for the current type does nothing, so a running transition is not
		// restarted.
		if (transitionType == type) return;
		transitionType = type;
		// Type 0 ends any transition and releases the pixel buffer.
		if (type == 0) {
			if (transitionPixels != null) {
				transitionPixels = null;
			}
			return;
		}
		transitionDuration = duration;
		// A zero duration becomes 1 so updateTransition never divides by zero.
		if (transitionDuration == 0) {
			transitionDuration = 1;
		}
		if (transitionPixels == null) {
			// One 32x32 ARGB tile, which drawTransition repeats over the screen.
			transitionPixels = new int[32 * 32];
			if (transitionPixels == null) {
				transitionType = 0;
				return;
			}
		}
		transitionStarted = false;
		// Type 1 fades the colour out and types 2 and 3 fade it in. Alpha here is only the
		// starting fill, since updateTransition rewrites it from progress.
		switch (type) {
			case 1:
				transitionAlpha = 0;
				fillArray(transitionPixels, transitionAlpha << 24 | color);
				break;
			case 2:
			case 3:
				transitionAlpha = 255;
				fillArray(transitionPixels, transitionAlpha << 24 | color);
				if (type == 3) {
					transitionAlpha = 255;
					transitionElapsed = 0;
				}
				break;
		}
	}
	
	static int[] indexCache = null;
	/**
	 * Advances the active transition by deltaTime. Progress is taken before the step is added, so
	 * the first frame shows progress 0.
	 */
	static void updateTransition() {
		if (transitionType == 0 || transitionPixels == null) return;
		// The timer restarts on the first update after startTransition, not at the moment
		// startTransition was called.
		if (!transitionStarted) {
			transitionElapsed = 0;
			transitionStarted = true;
		}
		// Clamping makes progress reach exactly 1.0. For example, duration 500 with 200 ms frames
		// gives 0, 0.4, 0.8, then 1.0 once 600 is clamped to 500.
		if (transitionElapsed > transitionDuration) {
			transitionElapsed = transitionDuration;
		}
		float progress = (float) transitionElapsed / transitionDuration;
		transitionElapsed += getDeltaTime();
		switch (transitionType) {
			case 1:
				transitionAlpha = 255 - (int) (255.0F * progress);
				// Only alpha changes; the colour bits are kept from the first pixel. For type 1,
				// the 500 ms example gives alpha 255, 153, 51, then 0, after which the buffer is
				// released.
				fillArray(transitionPixels, transitionAlpha << 24 | transitionPixels[0] & 0xFFFFFF);
				if (progress == 1.0F) {
					transitionPixels = null;
					transitionType = 0;
					return;
				}
				break;
			case 2:
			case 3:
				transitionAlpha = (int) (255.0F * progress);
				fillArray(transitionPixels, transitionAlpha << 24 | transitionPixels[0] & 0xFFFFFF);
				if (progress == 1.0F) {
					// On reaching full opacity the type becomes 3 and elapsed stays clamped, so
					// the screen stays covered until type 0 is requested.
					transitionType = 3;
				}
				break;
			default: break;
		}
	}
	
	static void drawTransition(Graphics graphics) {
		if (transitionType == 0 || transitionPixels == null) return;
		// The image is rebuilt from the tile each frame, so alpha changes show at once.
		Image transitionImage = Image.createRGBImage(transitionPixels, 32, 32, true);
		int x = 0;
		int y = 0;
		// The loops run viewHeight / 32 + 1 rows and viewWidth / 32 + 1 columns, 11 by 8 at
		// 240x320, so partial tiles cover the edges.
		for (int row = viewHeight / 32; row >= 0; row--) {
			x = 0;
			for (int col = viewWidth / 32; col >= 0; col--) {
				drawImageRegion(graphics, transitionImage, x, y, 0, 0, 32, 32, 0);
				x += 32;
			}
			y += 32;
		}
		transitionImage = null;
	}
	
	/* ============================================ */
	/*   エフェクト                                  */
	/* ============================================ */
	
	static byte effectsEnabled = 0;
	static byte effectActive = 0;
	static int effectElapsed = 0;
	static int effectDuration = 0;
	
	/**
	 * Starts a timed effect only when effectsEnabled is set and type is non-zero; the type itself
	 * is not stored.
	 */
	static void startEffect(int type, int duration) {
		if (effectsEnabled == 0) return;
		if (type == 0) return;
		effectActive = 1;
		effectDuration = duration;
		effectElapsed = 0;
	}
	
	static void updateEffect() {
		// Adds deltaTime and switches the effect off once the elapsed time passes the duration.
		if (effectActive == 0) return;
		effectElapsed += getDeltaTime();
		if (effectElapsed > effectDuration) {
			effectActive = 0;
			return;
		}
	}
	
	/* ============================================ */
	/*   スプライト・像                              */
	/* ============================================ */
	
	static void drawSprite(Graphics graphics, int set, int index, int x, int y, int anchor) {
		// Looks up frame index of set and draws that rectangle of images[set] at x, y with the
		// given anchor. A null image draws nothing; a bad index or other exception is printed
		// instead of thrown.
		try {
			short[] frames = spriteFrames[set][index];
			// 描画
			if (images[set] != null) {
				graphics.drawRegion(images[set], frames[0], frames[1], frames[2], frames[3], 0, x, y, anchor);
			}
		} catch (Exception ex) {
			System.out.println("drawSprite 2D" + ex);
		}
	}
	
	static void drawSpriteFrame(Graphics graphics, int set, int index, int x, int y, int anchor, int frame) {
		try {
			short[] frames = spriteFrames[set][index];
			if (images[set] != null) {
				// Picks the cell that lies frame widths to the right of the base rectangle; for
				// example, x 10, width 16 and frame 2 read from x 42.
				graphics.drawRegion(images[set], frames[0] + (frames[2] * frame), frames[1], frames[2], frames[3], 0, x, y, anchor);
			}
		} catch (Exception ex) {
			System.out.println("drawSprite 2D" + ex);
		}
	}
	
	/* ============================================ */
	/*   文字列                                      */
	/* ============================================ */

	static int scaleColor(int color, int alpha) {
		if (alpha > 100) {
			alpha = 100;
		} else if (alpha < 0) {
			alpha = 0;
		}
		// Scales each channel by alpha as a percent clamped to 0..100; for example, 0xFF8040 at 50
		// gives 0x7F4020.
		return ((color >> 16) & 0xFF) * alpha / 100 << 16 | 
				((color >> 8) & 0xFF) * alpha / 100 << 8 | 
				(color & 0xFF) * alpha / 100;
	}
	
	static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int topColor, int leftColor, int rightColor) {
		// Graphics.drawString does not accept VCENTER, so a centred y is moved up 12 px and the
		// anchor becomes TOP.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= 12;
			anchor = (anchor & ~Graphics.VCENTER | Graphics.TOP);
		}
		// The four one-pixel offset copies form the outline, two in leftColor and two in
		// rightColor; the main colour is drawn last so it lies on top.
		graphics.setColor(leftColor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.setColor(rightColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(topColor);
		graphics.drawString(text, x, y, anchor);
	}
	
	static void drawShadowText(Graphics graphics, String text, int x, int y, int anchor, int color, int alpha) {
		// The main text uses alpha and the two outline colours use half and a quarter of it; for
		// example, 100 gives 100, 50 and 25 percent.
		drawOutlinedText(graphics, text, x, y, anchor, scaleColor(color, alpha), scaleColor(color, alpha >> 1), scaleColor(color, alpha >> 2));
	}

	public static void drawBackgroundBand(Graphics graphics, int scroll) {
		// スクロールする帯を描画する。
		if (GameMain.images[6] != null) {
			// The offset wraps to 0..63 and copies are tiled from -scroll across the view,
			// vertically centred; for example, scroll 70 starts the first copy at x -6.
			scroll &= 63;
			int bandY = (GameMain.viewHeight - GameMain.images[6].getHeight()) >> 1;
			int bandWidth = GameMain.images[6].getWidth();
			for (int x = -scroll; x <  GameMain.viewWidth; x += bandWidth) {
				graphics.drawImage(GameMain.images[6], x, bandY, 0);
			}
		}
	}

	static void drawBitmapText(Graphics graphics, String text, int x, int y, int anchor, int color) {
		int glyphW = 6;
		int glyphH = 12;
	
		byte[] chars = text.getBytes();
		// Width is counted per byte of the platform encoding at 6 px each; for example, "AB" with
		// HCENTER moves x left by 6.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= chars.length * glyphW;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= (chars.length * glyphW) >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= glyphH;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= 6;
		}

		String[] sets = {
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ()[]/.,'" + "\":;",
			"abcdefghijklmnopqrstuvwxyz",
			"0123456789"
		};
		byte[][] setBytes = new byte[3][];
		setBytes[0] = sets[0].getBytes();
		setBytes[1] = sets[1].getBytes();
		setBytes[2] = sets[2].getBytes();
		for (int c = 0; c < chars.length; c++) {
			// Characters found in no set fall back to the cell at row 2, column 12.
			int row = 2;
			int col = 12;
			for (int s = 0; s < sets.length; s++) {
				for (int k = 0; k < setBytes[s].length; k++) {
					if (setBytes[s][k] == chars[c]) {
						row = s;
						col = k;
						break;
					}
				}
			}
			// images[5] is a sheet of 6x12 cells: the row is the set the character was found in
			// and the column is its position in that set.
			drawImageRegion(graphics, images[5], x, y, col * glyphW, row * glyphH, glyphW, glyphH, 0);
			x += glyphW;
		}
	}
	
	static int scrollOffset = 0;
	static void drawScrollingList(Graphics graphics, String[] list, int x, int y, int width, int height) {
		graphics.setClip(x + 3, y + 3, width - 3, height - 6);
		int startY = 0;
		// scrollOffset counts 1024 per pixel and grows by 1024 per call, so the list moves one
		// pixel per call. Subtracting lineHeight holds it still for the first lineHeight calls.
		startY = (scrollOffset >> 10) - (lineHeight);
		if (startY < 0) {
			startY = 0;
		}
		int currentY = y + 3 - startY;
		int drawY = y + 3 - startY;
		// Once the end of the list would rise above the box bottom, drawY is pinned so the last
		// line stays at the bottom while currentY keeps moving.
		if (list.length * (lineHeight + 1) + 6 + currentY < y + height) {
			drawY = y + height - (list.length * (lineHeight + 1) + 6);
		}
		// A list shorter than the box is drawn top-aligned and does not scroll.
		if (list.length * (lineHeight + 1) + 6 < height - 6) {
			drawY = y + 3;
		}
		for (int i = 0; i < list.length; i++) {
			graphics.drawString(list[i], x + 4, drawY, Graphics.TOP | Graphics.LEFT);
			currentY += lineHeight + 1;
			drawY += lineHeight + 1;
		}
		scrollOffset += 1024;
		// When the unpinned end has risen lineHeight + 10 px above the bottom, scrolling restarts
		// from the top.
		if (currentY + (lineHeight) + 10 < y + height) {
			scrollOffset = 0;
		}
		graphics.setClip(0, 0, viewWidth, viewHeight);
	}
	
	/* ============================================ */
	/*   ローディング画像用変数の設定                */
	/* ============================================ */
	
	static int progressValue;
	static int progressMax;
	static boolean loadingPending;
	static boolean loadingActive;
	
	static void setProgress(int progress, int max) {
		// Progress is clamped to max, while GameMenu always gets a limit of 100, so drawLoading
		// reads progress as a percentage.
		if (progress > max) { progress = max; }
		GameMenu.loadingProgress = progress; // 現在の値をセット
		GameMenu.loadingLimit = 100; // 上限をセット
		
		progressValue = progress;
		progressMax = max;
		// ローディング描写用の変数をセット
		
		loadingActive = true;
		loadingPending = true;
		// At 100 the loading flags are cleared after a garbage collection request and a 100 ms
		// pause, so the wait below need not wait for a painted frame.
		if (progressValue == 100) {
			// 開放処理
			System.gc();
			sleep(100);
			loadingActive = false;
			loadingPending = false;
		}
		canvas.repaint();
		canvas.serviceRepaints();
		// Blocks until drawLoading has cleared loadingPending and the canvas reports no pause, so
		// each progress step is shown before loading continues.
		while (canvas.handlePause() || loadingPending) {
			try {
				Thread.sleep(10);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	static void drawLoading(Graphics graphics) {
		if (GameMenu.loadingLimit > 0) {
			graphics.setFont(currentFont); 
			drawBackgroundBand(graphics, 0);

			// Steps is progress in tenths and drives both the 0 to 3 trailing dots and the bar;
			// for example, 35 gives 3 dots and lights cells 0 to 3.
			int steps = GameMenu.loadingProgress / 10;
			drawSprite(graphics, 2, 6, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawSprite(graphics, 2, 7, 0, viewHeight, Graphics.LEFT | Graphics.BOTTOM);
			drawSprite(graphics, 2, 8, 10, viewHeight - 17, Graphics.LEFT | Graphics.BOTTOM);
			int barX = 106;
			int textY = 275;
			graphics.setColor(0xFFFFFF);
			String loadingText = "载入中 ";
			for (int i = 0; i < steps % 4; i++) {
				loadingText += ".";
			}
			graphics.drawString(loadingText, barX, textY, Graphics.LEFT | Graphics.BOTTOM);
			int barY = 280;
			for (int i = 0; i < 10; i++) {
				// The ten 11 px cells use frame 5 up to and including index steps, and frame 4
				// beyond it.
				if (i > steps) {
					drawSprite(graphics, 2, 4, barX + i * 11, barY, Graphics.TOP | Graphics.LEFT);
				} else {
					drawSprite(graphics, 2, 5, barX + i * 11, barY, Graphics.TOP | Graphics.LEFT);
				}
			}
		
			// メッセージ行の描画
			if (GameMenu.loadingTexts != null) 
			{
				// The message lines are left-aligned at halfWidth minus half the widest line, so
				// the block is centred as a whole; lines are 22 px apart, starting at y 30.
				int textIndex = GameMenu.loadingTextIndex;
				graphics.setColor(0xFFFFFF);
				// 一番長いセリフのサイズを取得し、ガイドラインにセット
				int maxHalf = 0;
				for (int line = 0; line < GameMenu.loadingTexts[textIndex].length; line++) {
					if (maxHalf < graphics.getFont().stringWidth(GameMenu.loadingTexts[textIndex][line]) / 2) {
						maxHalf = graphics.getFont().stringWidth(GameMenu.loadingTexts[textIndex][line]) / 2;
					}
				}
				for (int line = 0; line < GameMenu.loadingTexts[textIndex].length; line++) {
					graphics.drawString(GameMenu.loadingTexts[textIndex][line], halfWidth - maxHalf, 30 + line * 22, Graphics.TOP | Graphics.LEFT); 
				}
			}
		}
		// Cleared even when nothing was drawn, which releases the wait in setProgress.
		loadingPending = false;
	}

	/* ============================================ */
	/*   通信                                        */
	/* ============================================ */
	
	static int activeId = -1;
	static int[] tempBuffer = null;
	static HttpConnection connection = null;
	static InputStream inputStream = null;
	static OutputStream outputStream = null;
	static int netState = 0;
}
