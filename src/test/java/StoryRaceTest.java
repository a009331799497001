import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A story stage raced against its rival from the selection screen to the result, the record it
 * leaves on the records screen, and its replay saved after the race and played back from the
 * replay picker; then a special battle against a chosen car. The cases run in order on one start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryRaceTest {

	static Map<Integer, float[]>[] live;
	static int finishTime;

	@BeforeClass
	public static void start() {
		Menu.startToSplash();
		Menu.splashToList();
		Race.fast();
	}

	@Test
	public void a_storyStageIsRacedAgainstTheRivalWithDialogsBeforeAndAfter() {
		Menu.open(0);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 2 && Menu.menu().state == 1 && Menu.num("tick") > 3, 10000));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		// The dialog of talk.txt before the race: id 4 for stage 2.
		Race.waitState(3, 20000);
		assertEquals(4, Menu.num("dialogId"));
		String[] parts = (String[]) Menu.get("dialogParts");
		assertNotNull(parts);
		assertTrue(parts[0].length() > 0 && parts[1].length() > 0);
		Race.fireThrough(3, 20000);
		// No record on this stage yet: the game offers the linked mission first; FIRE keeps the
		// race.
		Race.waitState(30, 5000);
		assertEquals(1, Menu.num("menuChoice"));
		// The countdown at the phone's own pace: the clock counts up to 0 with both cars held.
		GameMain.setFrameRate(8);
		Phone.press(Phone.FIRE);
		Race.waitState(5, 5000);
		assertTrue("countdown", Race.clock() < 0 && !Race.car(0).running && !Race.car(1).running);
		Race.fast();
		Race.startSteering();
		assertTrue("both cars start at 0", Phone.waitFor(() -> Race.clock() > 0 && Race.car(0).running && Race.car(1).running, 10000));
		live = Race.follow(() -> Race.state() == 5, 120000);
		assertTrue("the rival drives itself", live[1].size() > 100);
		Race.stopSteering();
		assertEquals("the finish", 7, Race.state());
		assertTrue(Race.car(0).segment >= Race.track().finishLine);
		assertEquals("won against the rival", 2, Menu.num("raceResult"));
		finishTime = Race.clock();
		// Every checkpoint before the finish was passed and added its time to the limit.
		int[][] checkpoints = TrackMap.getCheckpoints(Race.track());
		int limit = 0;
		for (int i = 0; i < checkpoints.length - 1; i++) {
			assertEquals(1, checkpoints[i][2]);
			limit += checkpoints[i][1];
		}
		assertEquals(limit, Menu.num("timeLimit"));
		assertTrue(finishTime > 0 && finishTime < limit);

		// FIRE ends the coast and shows the result rows, the next FIRE commits them.
		Phone.press(Phone.FIRE);
		assertEquals(1, Menu.num("endFlag"));
		assertTrue(Phone.waitFor(() -> Menu.num("resultFrames") > 20, 5000));
		Phone.press(Phone.FIRE);
		Race.waitState(9, 5000);
		int[] records = ((int[][]) Menu.get("trackRecords"))[1];
		assertEquals(finishTime, records[2]);
		byte[] saved = StoreIo.readRecordBytes("SysData", 0, 4096);
		assertEquals("written to SysData", finishTime, GameMenu.readInt(saved, 4 + (12 + 2) * 4));
		// The dialog after a won race: slot 1 of the stage.
		assertEquals(5, Menu.num("dialogId"));
		Race.fireThrough(9, 20000);
		Race.waitState(12, 5000);
	}

	@Test
	public void b_theReplayAfterTheRaceIsSavedInTheChosenSlot() {
		Map<Integer, float[]>[] replay = Race.follow(() -> Race.state() == 12, 3000);
		Race.assertSamePlaces(live[0], replay[0]);
		Race.assertSamePlaces(live[1], replay[1]);
		Phone.press(Phone.RIGHT_SOFT);
		Race.waitState(15, 5000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// A won story stage moves the selection on to the next stage.
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 2 && Menu.menu().state == 1, 10000));
		assertEquals(2, Menu.num("selIndex"));
		byte[] slot = StoreIo.readRecordBytes("RepData", 15360 * 2, 15360);
		assertEquals(0, slot[0]);
		assertEquals(1, slot[1]);
		assertEquals(finishTime, GameMenu.readInt(slot, 6));
		Phone.press(Phone.RIGHT_SOFT);
		Menu.waitForList();
	}

	@Test
	public void c_theRecordIsOnTheRecordsScreen() {
		Menu.waitForList();
		Menu.open(6);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 5 && Menu.menu().state == 1, 5000));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals("the page of story stage 2", 2, Menu.num("pageIndex"));
		assertEquals(finishTime, ((int[][]) Menu.get("trackRecords"))[1][2]);
		Phone.press(Phone.RIGHT_SOFT);
		Menu.waitForList();
	}

	@Test
	public void d_theSavedReplayPlaysTheSameRunAgain() {
		Menu.waitForList();
		Menu.open(5);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 4 && Menu.menu().state == 1, 5000));
		assertEquals("3", ((String[][]) Menu.get("archiveNames"))[3][0]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Race.waitState(12, 20000);
		assertEquals(5, Menu.num("mode"));
		Map<Integer, float[]>[] replay = Race.follow(() -> Race.state() == 12, 5000);
		Race.assertSamePlaces(live[0], replay[0]);
		Race.assertSamePlaces(live[1], replay[1]);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue("back to the picker", Phone.waitFor(() -> Menu.menu().subView == 4, 10000));
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void e_aSpecialBattleWonMarksTheOpponentAndCourse() {
		Menu.waitForList();
		Menu.open(4);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 2 && Menu.menu().state == 1 && Menu.num("tick") > 3, 10000));
		// Against car 2: FIRE moves through the three rows and starts.
		Phone.press(Phone.FIRE);
		while (Menu.num("selIndex") != 1) {
			Phone.press(Phone.LEFT);
		}
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Race.waitState(5, 20000);
		assertEquals(1, Menu.num("targetIndex"));
		Race.startSteering();
		Race.follow(() -> Race.state() == 5, 120000);
		Race.stopSteering();
		assertEquals(7, Race.state());
		assertEquals("won", 2, Menu.num("raceResult"));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> Menu.num("resultFrames") > 20, 5000));
		Phone.press(Phone.FIRE);
		Race.waitState(12, 5000);
		// One bit per opponent and course: opponent 2 takes bits 6 to 11, one per course.
		int car = Menu.num("playerIndex");
		int bit = 1 << 1 * 6 + Menu.num("stageIndex");
		assertEquals(bit, ((int[]) Menu.get("carFlags"))[car]);
		int saved = 4 + 5 * 12 * 4 + 6 * 7 * 12 * 4 + 13 + 24 * 4 + 4 * car;
		assertEquals(bit, GameMenu.readInt(StoreIo.readRecordBytes("SysData", 0, 4096), saved));
	}
}
