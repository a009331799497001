import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Drives the splash and the closing screen that a subclass draws. getSoundSetting shows the splash
 * over the parent screen, runs one updateLoading step per frame until it returns 1 (music on) or
 * 2 (off), then hands the display back. shutdown runs the closing screen through runLoop.
 */
public abstract class BaseCanvas extends Canvas {

	static BaseCanvas instance;
	static String[] imagePaths;

	Image[] images;
	int loadPhase;
	int timeout;
	int screenState;
	int volumeLevel = 100;
	int width;
	int height;
	MIDlet midlet;
	Displayable parent;
	int soundSetting;

	// Key codes handed to init: the first sets leftSoftPressed, the second rightSoftPressed, the third
	// firePressed.
	int[] keyCodes = new int[3];

	boolean openLink;
	boolean paused;
	boolean hidden;
	boolean finished;
	boolean leftSoftPressed;
	boolean rightSoftPressed;
	boolean firePressed;
	boolean flagU;
	boolean flagV;
	boolean flagW;
	boolean flagX;
	boolean showWarning;
	boolean landscape;

	abstract int updateLoading();

	abstract void paintLogo(Graphics gw);

	abstract void runLoop();

	abstract void paintLastScreen(Graphics gw);

	abstract void finish();

	void init(MIDlet app, Displayable parentScreen, int leftSoftKey, int rightSoftKey, int fireKey,
			boolean warning, boolean isLandscape, int stepTimeout) {
		setFullScreenMode(true);
		midlet = app;
		parent = parentScreen;
		keyCodes[0] = leftSoftKey;
		keyCodes[1] = rightSoftKey;
		keyCodes[2] = fireKey;
		showWarning = warning;
		landscape = isLandscape;
		timeout = stepTimeout;
		width = getWidth();
		height = getHeight();
	}

	/**
	 * Runs the splash on the first call, blocking the caller, and returns the choice made there.
	 */
	static int getSoundSetting() {
		if (instance.soundSetting == 0) {
			Display.getDisplay(instance.midlet).setCurrent(instance);
			while (!instance.finished) {
				try {
					Thread.sleep(instance.timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!instance.paused && !instance.hidden) {
					instance.width = instance.getWidth();
					instance.height = instance.getHeight();
					instance.soundSetting = instance.updateLoading();
					instance.repaint();
					instance.serviceRepaints();
				}
			}
			// Cleared as runLoop clears it, so the closing screen waits for its own keys.
			instance.finished = false;
			Display.getDisplay(instance.midlet).setCurrent(instance.parent);
		}
		return instance.soundSetting;
	}

	static void finishApp() {
		instance.finish();
	}

	static void shutdown() {
		instance.runLoop();
	}

	/**
	 * The game then ends straight into the link request, without the closing screen.
	 */
	static void prepareExit() {
		instance.finish();
	}

	protected void paint(Graphics gw) {
		if (screenState == 3) {
			paintLastScreen(gw);
		} else {
			paintLogo(gw);
		}
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == keyCodes[0]) {
			leftSoftPressed = true;
		} else if (keyCode == keyCodes[1]) {
			rightSoftPressed = true;
		} else if (keyCode == keyCodes[2]) {
			firePressed = true;
		}
	}

	protected void hideNotify() {
		hidden = true;
	}

	protected void showNotify() {
		hidden = false;
	}
}
