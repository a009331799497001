import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator's headless mode in this JVM and presses keys on the screen
 * that is shown, as the emulator's key handling would.
 */
class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds();
	}

	static void start() {
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory",
				"--appclassloader", "system", "IniD_3D_SIGN" });
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Holds the key for a few frames, then lets it go. */
	static void press(int keyCode) {
		Displayable screen = current();
		if (screen instanceof GameCanvas) {
			((GameCanvas) screen).keyPressed(keyCode);
			sleep(300);
			((GameCanvas) screen).keyReleased(keyCode);
		} else {
			((BaseCanvas) screen).keyPressed(keyCode);
		}
		sleep(300);
	}

	static boolean waitFor(Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(50);
		}
		return true;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
