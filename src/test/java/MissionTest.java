import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first mission: its dialog, the tutorial that plays demo.dat and stops for its lessons, then
 * the mission itself driven to the finish and its rank saved. The cases run in order on one start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {

	@BeforeClass
	public static void start() {
		Menu.startToSplash();
		Menu.splashToList();
		Race.fast();
	}

	@Test
	public void a_theTutorialPlaysDemoDatAndStopsForEachLesson() {
		Menu.open(2);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 2 && Menu.menu().state == 1 && Menu.num("tick") > 3, 10000));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Race.waitState(3, 20000);
		assertEquals("the mission's dialog", 20, Menu.num("dialogId"));
		Race.fireThrough(3, 20000);
		Race.waitState(33, 20000);
		assertEquals("the recording of demo.dat", 5, Menu.num("mode"));
		assertEquals(9, Menu.num("courseIndex"));
		// The car stops past segments 36, 50, 74 and 100 and at the finish; FIRE turns the pages.
		int[] stops = { 37, 51, 75, 101 };
		for (int i = 0; i < stops.length; i++) {
			int step = i + 3;
			assertTrue("lesson " + i, Phone.waitFor(() -> !Race.car(0).running && Menu.num("stepCount") == step, 20000));
			assertEquals(stops[i], Race.car(0).segment);
			assertTrue(Menu.menu().pauseRequested);
			while (Menu.num("stepCount") == step) {
				Phone.press(Phone.FIRE);
			}
		}
		assertTrue("the finish", Phone.waitFor(() -> !Race.car(0).running && Menu.num("stepCount") == 7, 20000));
		assertTrue(Race.car(0).segment > Race.track().finishLine);
		while (Race.state() == 33) {
			Phone.press(Phone.FIRE);
		}
	}

	@Test
	public void b_theMissionIsDrivenToTheFinishAndRanked() {
		Race.waitState(5, 20000);
		assertEquals(2, Menu.num("mode"));
		assertEquals(9, Menu.num("courseIndex"));
		// The hint panel waits for FIRE; the car starts rolling.
		assertEquals(1, Menu.num("tutorialEndShown"));
		Phone.press(Phone.FIRE);
		assertEquals(0, Menu.num("tutorialEndShown"));
		Race.startSteering();
		Race.follow(() -> Race.state() == 5, 60000);
		Race.stopSteering();
		assertEquals(7, Race.state());
		assertTrue(Race.car(0).segment >= Race.track().finishLine);
		int time = Race.clock();
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> Menu.num("resultFrames") > 20, 5000));
		Phone.press(Phone.FIRE);
		Race.waitState(20, 5000);
		int rank = Menu.num("rankScore");
		assertEquals(rank + 1, ((byte[]) Menu.get("missionRanks"))[0]);
		int saved = 4 + 5 * 12 * 4 + 6 * 7 * 12 * 4;
		assertEquals(rank + 1, StoreIo.readRecordBytes("SysData", 0, 4096)[saved]);
		assertTrue(time > 0);
		// Quit, the second choice, goes back to the selection.
		assertEquals(1, Menu.num("menuChoice"));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 2, 10000));
		assertFalse(Menu.menu().pauseRequested);
	}
}
