/*
 * One game start seeds the SysData record before the menu first reads it, then plays the opening
 * and skips it partway. After that, each test opens one title-list entry through Menu.open, drives
 * it by key presses and leaves it with right soft. The counts taken during the skip are kept in
 * static fields for the first test to check. All tests share this one menu, so each must end back
 * on the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The title list and the screens it opens that come back to it: about, help, options, records
 * and the replay picker. One start for all; each test leaves the list as it found it.
 */
public class TitleMenuTest {

	/**
	 * Number of animFrames sequences the opening held when it was shown.
	 */
	static int openingSequences;
	/**
	 * The openingFrame reached at the moment right soft skipped the opening.
	 */
	static int extentAtSkip;

	@BeforeClass
	public static void start() {
		// The record has to be written after the game starts but before left soft enters the menu,
		// which reads SysData when it starts.
		Menu.startToSplash();
		// What the menu reads from SysData when it starts: a best time on story stage 1, a
		// challenge result and the options (guide off, overtaking hint off, wide view, assist on).
		byte[] data = new byte[4096];
		// The four header bytes; the options test finds 'S' still at byte 0 after its save.
		data[0] = 'S';
		data[1] = 'y';
		data[2] = 's';
		data[3] = 'D';
		// An int at offset 12; the records test reads it back as trackRecords[0][2].
		GameMenu.writeInt(data, 4 + 2 * 4, 12345);
		// Packs 3 in the top byte and 777 in the low bits; challengeRecords[0] must return the
		// same int unchanged.
		GameMenu.writeInt(data, 2273, 3 << 24 | 777);
		// Six ints at offsets 2421 to 2441, the last ending at byte 2444, just before the byte
		// 2445 that the options test reads.
		int[] keys = { 8192, 16384, 0, 65536, 4096, 32768 };
		for (int i = 0; i < keys.length; i++) {
			GameMenu.writeInt(data, 2421 + 4 * i, keys[i]);
		}
		// Bytes 2446 to 2450 come back in order as the options screen's five choiceIndices: 2, 0,
		// 0, 1, 1.
		data[2446] = 2;
		data[2447] = 0;
		data[2448] = 0;
		data[2449] = 1;
		data[2450] = 1;
		StoreIo.writeRecord("SysData", 0, data);

		// Left soft turns music on and enters the menu, which plays the opening.
		Phone.press(Phone.LEFT_SOFT);
		Menu.waitForOpening();
		openingSequences = Menu.menu().animFrames.length;
		extentAtSkip = Menu.menu().openingFrame;
		Phone.press(Phone.RIGHT_SOFT);
		Menu.waitForList();
	}

	@After
	public void backOnTheList() {
		Menu.waitForList();
	}

	@Test
	public void textTablesLoadAndTheOpeningRunsOnceUntilSkipped() {
		// Eleven labels, one per list entry; index 10 is the last entry, help.
		assertEquals(11, Menu.menu().labels.length);
		assertEquals("\u66f4\u591a\u6e38\u620f", Menu.menu().labels[10]);
		assertEquals(3, Menu.menu().helpLines.length);
		assertTrue(openingSequences > 2);
		// openingFrame below the last sequence index shows the skip came before the end.
		assertTrue("right soft skipped it before its end", extentAtSkip < openingSequences - 1);
		assertFalse("only the first entry loads it", GameMain.openingPending);
	}

	@Test
	public void aboutPageScrollsAndReturns() {
		Menu.open(8);
		assertTrue(Phone.waitFor(() -> Menu.menu().state == 9, 2000));
		Phone.press(Phone.UP);
		assertEquals("no scrolling above the first line", 0, Menu.menu().listScroll);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		// The scroll moves one line per DOWN, starting from 0.
		assertEquals(2, Menu.menu().listScroll);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Menu.menu().state);
		// Leaving resets the scroll, so the next visit opens at the top.
		assertEquals(0, Menu.menu().listScroll);
	}

	@Test
	public void helpPagesAndTheListWrapAtTheirEnds() {
		Menu.open(9);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 6 && Menu.menu().state == 1, 5000));
		Phone.press(Phone.LEFT);
		// The help text has three pages (helpLines has length 3), so LEFT from page 0 wraps to
		// page 2.
		assertEquals(2, Menu.menu().infoIndex);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		// RIGHT wraps page 2 back to page 0, and DOWN then moves on one page, as RIGHT does.
		assertEquals(1, Menu.menu().infoIndex);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 1, 5000));
		assertEquals(0, Menu.menu().infoIndex);
		// Help is the last entry of the list, which wraps both ways.
		Menu.waitForList();
		// Leaving help returns the cursor to its own entry, index 10.
		assertEquals(10, Menu.menu().entryIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, Menu.menu().entryIndex);
		Phone.press(Phone.UP);
		assertEquals(10, Menu.menu().entryIndex);
	}

	@Test
	public void optionsShowTheSavedChoicesApplyTheVolumeAndSaveOnLeaving() {
		Menu.open(7);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 7 && Menu.menu().state == 1, 5000));
		int[] shown = (int[]) Menu.get("choiceIndices");
		assertEquals(2, shown[0]);
		assertEquals(0, shown[1]);
		assertEquals(0, shown[2]);
		assertEquals(1, shown[3]);
		assertEquals(1, shown[4]);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		// Two presses on the first row take the volume to 4 at once, before any save.
		assertEquals("the volume is applied at once", 4, SoundPlayer.volumeIndex);
		// Up from the first row goes to the last one.
		Phone.press(Phone.UP);
		assertEquals(4, Menu.num("selectedIndex"));
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 1, 5000));
		// The test expects byte 2445 to hold the volume, row 1's byte 2447 to go from 0 to 1, and
		// row 4's byte 2450 to go from 1 to 0.
		byte[] saved = StoreIo.readRecordBytes("SysData", 0, 4096);
		assertEquals('S', saved[0]);
		assertEquals(4, saved[2445]);
		assertEquals(1, saved[2447]);
		assertEquals(0, saved[2450]);
	}

	@Test
	public void recordsShowSysDataAndStopAtTheFirstRow() {
		// These tables were filled from SysData when the menu started, before the records screen
		// opens.
		assertEquals(12345, ((int[][]) Menu.get("trackRecords"))[0][2]);
		assertEquals(3 << 24 | 777, ((int[]) Menu.get("challengeRecords"))[0]);
		Menu.open(6);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 5 && Menu.menu().state == 1, 5000));
		Phone.press(Phone.DOWN);
		assertEquals(1, Menu.num("pageIndex"));
		Phone.press(Phone.LEFT);
		assertEquals("no row above the first", 0, Menu.num("rowIndex"));
		Phone.press(Phone.RIGHT);
		assertEquals(1, Menu.num("rowIndex"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 1, 5000));
	}

	@Test
	public void replayPickerListsTheFourSlotsAndIgnoresAnEmptyOne() {
		// Slot 2 holds a time trial on course 3 with rank A.
		byte[] replay = new byte[15360];
		replay[0] = 1;
		replay[1] = 3;
		replay[3] = 2;
		replay[5] = 3;
		GameMenu.writeInt(replay, 6, 12345);
		StoreIo.writeRecord("RepData", 15360, replay);
		Menu.open(5);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 4 && Menu.menu().state == 1, 5000));
		String[][] rows = (String[][]) Menu.get("archiveNames");
		// Row 0 plus one row for each of the four slots.
		assertEquals(5, rows.length);
		assertEquals("2", rows[2][0]);
		assertEquals(((String[][]) Menu.get("courseNames"))[3][1], rows[2][2]);
		assertEquals("\u8bc4\u4ef7 A", rows[2][5]);
		assertTrue(rows[2][7] != null);
		// A null in column 7 is what marks a slot as empty.
		assertTrue("slots 1, 3 and 4 are empty", rows[1][7] == null && rows[3][7] == null && rows[4][7] == null);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(4, Menu.menu().subView);
		assertEquals("fire on an empty slot does nothing", 1, Menu.menu().state);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals("up from the first row wraps to the last", 4, Menu.num("archiveCursor"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> Menu.menu().subView == 1, 5000));
	}
}
