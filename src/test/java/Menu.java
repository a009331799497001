import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/**
 * Walks the title list of the running game and reads the GameMenu fields that its screens change.
 */
class Menu {

	static GameMenu menu() {
		return (GameMenu) GameMain.canvas.scene;
	}

	/** A field of the current GameMenu, private ones included. */
	static Object get(String name) {
		try {
			Field field = GameMenu.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(menu());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int num(String name) {
		return ((Integer) get(name)).intValue();
	}

	static void startToSplash() {
		Phone.start();
		assertTrue(Phone.waitFor(() -> BaseCanvas.instance != null && BaseCanvas.instance.loadPhase == 2, 30000));
	}

	/** Answers the splash with music on and skips the opening animation with right soft. */
	static void splashToList() {
		Phone.press(Phone.LEFT_SOFT);
		waitForOpening();
		Phone.press(Phone.RIGHT_SOFT);
		waitForList();
	}

	/** The opening animation takes right soft once its tick has passed 5. */
	static void waitForOpening() {
		assertTrue("the opening animation runs", Phone.waitFor(() -> GameMain.canvas.scene instanceof GameMenu
				&& menu().subView == 1 && menu().state == 12 && num("tick") > 6, 30000));
	}

	/** The list takes every key once its tick has passed 20. */
	static void waitForList() {
		assertTrue("the title list is shown", Phone.waitFor(() -> GameMain.canvas.scene instanceof GameMenu
				&& menu().subView == 1 && menu().state == 1 && num("tick") > 21, 30000));
	}

	static int code() {
		return menu().entryCodes[menu().entryIndex];
	}

	/** Moves the list to the entry with this code, the short way round, and opens it. */
	static void open(int code) {
		int index = 0;
		while (menu().entryCodes[index] != code) {
			index++;
		}
		int steps = index - menu().entryIndex;
		int key = steps > 0 ? Phone.DOWN : Phone.UP;
		if (Math.abs(steps) > menu().entryCodes.length / 2) {
			key = steps > 0 ? Phone.UP : Phone.DOWN;
		}
		while (code() != code) {
			Phone.press(key);
		}
		Phone.press(Phone.FIRE);
	}
}
