import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The selection screen of the five game modes: rows and values move, blocked moves do nothing,
 * right soft goes back to the list, and a confirmed story stage runs the countdown and the intro
 * and hands over to the race.
 */
public class SelectionTest {

	static void openMode(int mode) {
		Menu.open(mode);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 2 && Menu.menu().state == 1 && Menu.num("tick") > 3, 10000));
		assertEquals(mode, Menu.num("mode"));
	}

	static void back() {
		Phone.press(Phone.RIGHT_SOFT);
		Menu.waitForList();
	}

	@Test
	public void eachModeSelectsAndTheStoryHandsOverToTheRace() {
		Menu.startToSplash();
		Menu.splashToList();

		// Time trial: car row, then course row, the last one.
		openMode(1);
		assertEquals(0, Menu.num("cursorRow"));
		Phone.press(Phone.RIGHT);
		assertEquals(1, Menu.num("carSelect"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals("no row past the last", 1, Menu.num("cursorRow"));
		back();

		// Missions: confirm on the mission row moves on to the car row.
		openMode(2);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Menu.num("selIndex"));
		Phone.press(Phone.FIRE);
		assertEquals(2, Menu.num("cursorRow"));
		assertEquals(1, Menu.menu().state);
		back();

		// Challenges: left from the first wraps to the last.
		openMode(3);
		Phone.press(Phone.LEFT);
		assertEquals(23, Menu.num("selIndex"));
		back();

		// Special battle: three rows.
		openMode(4);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(2, Menu.num("cursorRow"));
		back();

		openMode(0);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Menu.num("selIndex"));
		Phone.press(Phone.FIRE);
		assertTrue("countdown", Phone.waitFor(() -> Menu.menu().state == 2, 2000));
		assertTrue("story intro", Phone.waitFor(() -> Menu.menu().state == 3, 5000));
		assertTrue("the race takes over", Phone.waitFor(() -> Menu.menu().subView == 3, 10000));
		short[] stage = ((short[][]) Menu.get("storyTable"))[1];
		assertEquals(1, Menu.num("stageIndex"));
		assertEquals(stage[0], Menu.num("courseIndex"));
		assertEquals(stage[1], Menu.num("playerIndex"));
		assertEquals(stage[2], Menu.num("targetIndex"));
	}
}
