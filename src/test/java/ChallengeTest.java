import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A challenge driven to its result, then the rules the race checks on the same challenge: the
 * time running out, the retry that starts it over, and the wrong way. The cases run in order on
 * one start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {

	static final int CHALLENGE = 17;
	static int best;

	@BeforeClass
	public static void start() {
		Menu.startToSplash();
		Menu.splashToList();
		Race.fast();
	}

	@Test
	public void a_aChallengeIsDrivenToItsResult() {
		Menu.open(3);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 2 && Menu.menu().state == 1 && Menu.num("tick") > 3, 10000));
		while (Menu.num("selIndex") != CHALLENGE) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Race.waitState(3, 20000);
		assertEquals(33 + CHALLENGE, Menu.num("dialogId"));
		Race.fireThrough(3, 20000);
		Race.waitState(5, 5000);
		assertEquals(1, Menu.num("timeRule"));
		Race.startSteering();
		Race.follow(() -> Race.state() == 5, 60000);
		Race.stopSteering();
		assertEquals(7, Race.state());
		assertEquals("finished in time", 6, Menu.num("raceResult"));
		int points = Menu.num("raceScore");
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> Menu.num("resultFrames") > 20, 5000));
		Phone.press(Phone.FIRE);
		Race.waitState(20, 5000);
		best = ((int[]) Menu.get("challengeRecords"))[CHALLENGE];
		assertEquals(points, best & 0xffffff);
		assertEquals(Menu.num("rankScore") + 1, best >>> 24);
		assertEquals(best, GameMenu.readInt(StoreIo.readRecordBytes("SysData", 0, 4096), 2273 + 4 * CHALLENGE));
	}

	@Test
	public void b_whenTheTimeRunsOutNothingIsRecordedAndRetryStartsOver() {
		// Retry, the first choice.
		Race.waitState(20, 5000);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Race.waitState(5, 10000);
		int limit = Menu.num("timeLimit");
		// Braking all the way: the clock passes the limit.
		GameMain.canvas.keyPressed(Phone.DOWN);
		assertTrue(Phone.waitFor(() -> Race.state() != 5, 60000));
		GameMain.canvas.keyReleased(Phone.DOWN);
		assertEquals("time out", 1, Menu.num("raceResult"));
		assertTrue(Race.clock() >= limit - 10);
		assertTrue(Race.car(0).segment < Race.track().finishLine);
		Race.waitState(20, 10000);
		assertEquals("nothing recorded", best, ((int[]) Menu.get("challengeRecords"))[CHALLENGE]);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Race.waitState(5, 10000);
		assertTrue("the clock starts over", Race.clock() < 1000);
		assertEquals(limit, Menu.num("timeLimit"));
		assertTrue(Race.car(0).segment < Race.track().startLine + 20);
		assertEquals(0, Menu.num("raceResult"));
		int clock = Race.clock();
		assertTrue("the clock runs", Phone.waitFor(() -> Race.clock() > clock + 200, 5000));
	}

	@Test
	public void c_theWrongWayIsShownAndTheAssistSteersBack() {
		Race.startSteering();
		assertTrue(Phone.waitFor(() -> Race.car(0).speed > 100, 5000));
		Race.stopSteering();
		// No key spins the car round at speed here (the wall straightens it first), so while the
		// race is paused the car is turned 135 degrees, as a spin would leave it.
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Menu.menu().pauseRequested);
		Car car = Race.car(0);
		Vec3 road = Race.track().getDirection(car.segment, 1);
		double angle = Math.atan2(road.x, road.z) + Math.PI * 3 / 4;
		car.heading = new Vec3((float) Math.sin(angle), 0.0F, (float) Math.cos(angle));
		car.place(3, Race.track(), car.segment);
		Phone.press(Phone.FIRE);
		assertTrue("wrong way", Phone.waitFor(() -> Menu.num("offTrackFrames") > 0, 5000));
		// With the assist on and no key held, the game steers right, back toward the course.
		assertEquals(1, Menu.num("replayMode"));
		assertEquals(0, KeyInput.heldKeys);
		assertTrue("the assist steers", Phone.waitFor(() -> Menu.num("steerDir") == 1, 2000));
	}
}
