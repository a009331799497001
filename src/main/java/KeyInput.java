/**
 * Turns key events into per-frame bitmasks. setKeyState records keys as events arrive, and
 * update(), run once per frame, derives held, newly pressed and released bits by comparing against
 * the previous frame. After pause(), the next update starts a lockout that keeps queries false
 * until a frame with no keys held, so a press carried across a pause does not act afterwards.
 */
public class KeyInput {

	static boolean restorePending;

	static boolean enabled = true;

	static byte pausePending;

	private static int rawKeys;
	static int pressedKeys;

	static int heldKeys;

	static int releasedKeys;

	private static int prevKeys;

	static void pause() {
		enabled = false;
		clearKeys();
		pausePending = 1;
	}

	static void clearKeys() {
		prevKeys = 0;
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		rawKeys = 0;
	}

	static boolean isPressed(int keyMask) {
		if ((pressedKeys & keyMask) != 0 && enabled) {
			return true;
		}
		return false;
	}

	static boolean isHeld(int keyMask) {
		if ((heldKeys & keyMask) != 0 && enabled) {
			return true;
		}
		return false;
	}

	static void update() {
		heldKeys = rawKeys;
		// A key counts as pressed only in its first held frame, e.g. prev 4096 and held 4096|65536
		// give pressed 65536.
		pressedKeys = ~prevKeys & heldKeys;
		releasedKeys = prevKeys & ~heldKeys;
		prevKeys = heldKeys;
		enabled = true;
		if (pausePending != 0) {
			pausePending = 0;
			restorePending = true;
			enabled = false;
			clearKeys();
		} else if (restorePending) {
			enabled = false;
			if (heldKeys == 0) {
				restorePending = false;
				clearKeys();
			}
		}
	}

	static void setKeyState(int keyCode, boolean pressed) {
		if (pressed) {
			rawKeys |= keyMask(keyCode);
		} else {
			rawKeys &= ~keyMask(keyCode);
		}
	}

	/**
	 * Each negative code shares one bit with a digit key (-1 with '2', -2 with '8', -3 with '4',
	 * -4 with '6', -5 with '5'); '1', '3', '7' and unknown codes map to 0 and never set a bit.
	 */
	private static final int keyMask(int keyCode) {
		switch (keyCode) {
			case -1:
				return 4096;
			case 50:
				return 4096;
			case -2:
				return 32768;
			case 56:
				return 32768;
			case -3:
				return 8192;
			case 52:
				return 8192;
			case -4:
				return 16384;
			case 54:
				return 16384;
			case 42:
				return 64;
			case 48:
				return 32;
			case 53:
				return 65536;
			case -5:
				return 65536;
			case -6:
				return 131072;
			case -7:
				return 262144;
			case 49:
			case 51:
			case 55:
				return 0;
			case 35:
				return 128;
			case 57:
				return 16;
			default:
				return 0;
		}
	}
}
