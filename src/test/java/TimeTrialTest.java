import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A time trial driven to its record, the retry that brings the ghost of that run, and the pause
 * menu during the second run: help, settings, resume, the view key, retry and quit. The cases run
 * in order on one start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimeTrialTest {

	static Map<Integer, float[]>[] live;
	static int finishTime;

	@BeforeClass
	public static void start() {
		Menu.startToSplash();
		Menu.splashToList();
		Race.fast();
	}

	@Test
	public void a_aTimeTrialRunsAloneToItsRecord() {
		Menu.open(1);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 2 && Menu.menu().state == 1 && Menu.num("tick") > 3, 10000));
		// FIRE on the car row moves to the course row, FIRE there starts.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Race.waitState(5, 20000);
		assertNull("no rival", Race.car(1));
		Race.startSteering();
		live = Race.follow(() -> Race.state() == 5, 120000);
		Race.stopSteering();
		assertEquals(7, Race.state());
		assertEquals(2, Menu.num("raceResult"));
		finishTime = Race.clock();
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> Menu.num("resultFrames") > 20, 5000));
		Phone.press(Phone.FIRE);
		// The record of course 1 with car 1, and its replay.
		Race.waitState(12, 5000);
		assertEquals(finishTime, ((int[][]) Menu.get("courseRecords"))[0][2]);
		byte[] saved = StoreIo.readRecordBytes("SysData", 0, 4096);
		assertEquals(finishTime, GameMenu.readInt(saved, 4 + 5 * 12 * 4 + 2 * 4));
	}

	@Test
	public void b_retryRacesAgainstTheGhostOfTheRun() {
		// Right soft ends the replay, and again on the save screen skips saving.
		Phone.press(Phone.RIGHT_SOFT);
		Race.waitState(15, 5000);
		Phone.press(Phone.RIGHT_SOFT);
		Race.waitState(20, 5000);
		assertEquals("quit is offered first", 1, Menu.num("menuChoice"));
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Race.waitState(5, 10000);
		Car ghost = Race.car(1);
		assertTrue(ghost != null && ghost.carId == Race.car(0).carId);
		assertEquals(finishTime, Menu.num("ghostTime"));
		assertTrue(Phone.waitFor(() -> Race.clock() > 0, 5000));
		// Nobody steers: the ghost still retraces the first run.
		Race.assertSamePlaces(live[0], Race.follow(() -> Race.state() == 5, 2000)[1]);
	}

	@Test
	public void c_thePauseMenuStopsTheRaceAndRunsItsActions() {
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Menu.menu().pauseRequested);
		assertEquals(0, Menu.num("dialogSelected"));
		int clock = Race.clock();
		int segment = Race.car(1).segment;
		Phone.sleep(500);
		assertEquals("the clock stands", clock, Race.clock());
		assertEquals("the cars stand", segment, Race.car(1).segment);
		// Help: pages turn with right, right soft goes back to the actions.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, Menu.num("dialogType"));
		Phone.press(Phone.RIGHT);
		assertEquals(1, Menu.menu().infoIndex);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Menu.num("dialogType"));
		// Settings: volume and the wide view, saved on leaving.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(2, Menu.num("dialogType"));
		int volume = SoundPlayer.volumeIndex;
		Phone.press(Phone.RIGHT);
		assertEquals((volume + 1) % 5, SoundPlayer.volumeIndex);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Menu.num("viewMode"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Menu.num("dialogType"));
		assertEquals(1, StoreIo.readRecordBytes("SysData", 0, 4096)[2449]);
		// Resume, the first action.
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertFalse(Menu.menu().pauseRequested);
		assertTrue("the race goes on", Phone.waitFor(() -> Race.clock() > clock, 2000));
		// Left soft changes the view.
		int view = Menu.num("cameraView");
		Phone.press(Phone.LEFT_SOFT);
		assertEquals((view + 1) % 3, Menu.num("cameraView"));

		// Retry asks first; moving to yes and confirming starts over with the countdown.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(3, Menu.num("dialogSelected"));
		Phone.press(Phone.FIRE);
		assertEquals(3, Menu.num("dialogType"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertFalse(Menu.menu().pauseRequested);
		assertTrue("started over", Phone.waitFor(() -> Race.state() == 5 && Race.car(0).segment < 20, 5000));
		assertTrue(Race.clock() < clock);

		// Quit asks too, then goes back to the title list.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(4, Menu.num("dialogType"));
		Phone.press(Phone.FIRE);
		assertEquals("no on the question only closes it", 0, Menu.num("dialogType"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Menu.waitForList();
	}
}
