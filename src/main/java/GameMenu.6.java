/*
 * Runs several menu screens that share one object: a replay picker, a records browser, a paged
 * help viewer and an options key handler. Each screen has an update method called once per frame
 * and a paint method. The update method uses `state` 255 to load its image and data, state 1 to
 * read `KeyInput.pressedKeys` and advance `tick`, and an exit state on which it stops `soundId`,
 * clears the soft keys and returns a different screen number. While it stays, it returns its own
 * number (4, 5 or 6). Cursor fields, `tick` and `state` are shared, so each screen's 255 step must
 * run before its paint method relies on them.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameMenu implements GameScreen {
	private final short[][] carTable;
	int alpha = 0xff;
	public static int bestScore;
	int alphaMin = 0;
	public static int viewHeight;
	public static int centerX;
	public static int clipX;
	public int difficulty2 = 2;
	final int[] levels2;
	private String[][] chapters;
	public static int viewWidth;
	private String[][] levelNames;
	String[] labels = null;

	private int[] choiceIndices;
	public static int screenHeight;
	private String[][] frameNames;
	public static int centerY;
	public static int bottomY;
	public static int screenWidth;
	public static int clipY;

	/**
	 * Screen state: 255 means load on the next update, 1 means take input, and the other values
	 * tell the current update method to leave.
	 */
	public int state;
	private int cellCount;
	private int targetIndex;
	private int mode;

	private int gearIndex;
	private int cellWidth;
	/**
	 * Set to 1 when only the cursor moved and to 2 after a confirm or an option change.
	 */
	private int redrawFlag;
	private int alertMode;
	private int playerIndex;
	private int messageTimer;
	private int selectedIndex;
	private int rowIndex;

	private int pageIndex;
	private int viewMode;
	private int[][] laneRows;
	private int[] colors;
	private int[][] stageBlocks;
	private int tick;
	public String[] replayInfo;
	/**
	 * One row of eight strings per list entry: number, mode, stage, player, rival, grade, time,
	 * and a selectable marker that is null for empty slots.
	 */
	private String[][] archiveNames;
	private int replayMode2;
	private byte[] demoBytes;
	private int archiveCursor;
	private String archiveTitle;
	public int mode2;
	/**
	 * Bit mask of the arrows to show and the moves allowed: 1 row up, 2 row down, 4 page left, 8
	 * page right.
	 */
	private int arrowFlags;
	public Random random;
	public int infoIndex;
	int levelIndex;
	public String[] helpLines;
	public int phase4;

	int soundId;
	/**
	 * Only acts in state 1, so keys that arrive during loading or leaving are ignored.
	 */
	private void handleMenuKey(int key) {
		if (state != 1)
			return;
		switch (key) {
		case 4096:

			// Steps back with wraparound: adding the length before the modulo keeps the value
			// non-negative, so with five entries cursor 0 becomes (-1 + 5) % 5 = 4.
			--archiveCursor;
			int wrapped = archiveCursor + archiveNames.length;
			archiveCursor = wrapped % archiveNames.length;
			redrawFlag = 1;

			break;
		case 32768:

			++archiveCursor;
			archiveCursor %= archiveNames.length;
			redrawFlag = 1;

			break;
		case 65536:
		case 131072:
			// Empty slots carry a null marker at index 7, so confirming on them does nothing.
			if (archiveNames[archiveCursor][7] != null) {
				state = 3;

				redrawFlag = 2;
			}
			break;
		case 262144:

			// Back key; the next update returns to screen 1.
			state = 2;
		}
	}

	public int updateScreen() {
		int nextScreen = 4;

		switch (state) {
		case 255:

			// Loads image slot 78, which paintMenu uses for the entry plates, before the list is
			// built.
			loadImageSlot(78, "/replay", true);
			this.archiveTitle = "\u9009\u62e9\u56de\u653e";
			this.archiveNames = new String[5][];
			this.archiveCursor = 0;
			// the first entry is the random demo, the others are the saved replay slots
			this.archiveNames[0] = new String[] { "-", null, "\u968f\u673a\u64ad\u653e", "\u81ea\u52a8\u6f14\u793a", null, "---", "---", "" };
			// Entry i shows replay slot i - 1, so cursor positions 1 to 4 map to stored slots 0 to
			// 3.
			for (int i = 1; i < this.archiveNames.length; ++i) {
				this.archiveNames[i] = this.loadMenuItems(i - 1);
			}
			this.tick = 0;
			GameMain.setSoftKeyIds(5, 0);
			System.gc();
			this.state = 1;

			break;
		case 1:
			this.handleMenuKey(KeyInput.pressedKeys);
			++this.tick;

			break;
		case 2:
			nextScreen = 1;
			SoundPlayer.stopSound(this.soundId, false);
			this.soundId = -1;
			GameMain.setSoftKeyIds(-1, -1);

			break;
		case 3:
			nextScreen = 3;
			SoundPlayer.stopSound(this.soundId, false);
			this.soundId = -1;
			GameMain.setSoftKeyIds(-1, -1);
		}
		// The message timer counts down once per frame in every state.
		++this.tick;
		if (this.messageTimer > 0) {
			--this.messageTimer;
		}
		// Replay data is prepared on the frame the confirm is seen, before control goes to screen
		// 3.
		if (nextScreen == 3) {

			if (this.archiveCursor > 0) {
				try {
					// each replay slot takes 15360 bytes of the RepData store
					this.demoBytes = StoreIo.readBytesAt("RepData", 15360 * (this.archiveCursor - 1), 15360);
					// Header bytes: 2 is the replay mode, 3 the player and 4 the target; mode 5
					// marks a stored replay.
					byte header0 = this.demoBytes[0];
					byte header1 = this.demoBytes[1];
					byte replayModeByte = this.demoBytes[2];
					byte playerByte = this.demoBytes[3];
					byte targetByte = this.demoBytes[4];
					this.replayMode2 = replayModeByte;
					this.playerIndex = playerByte;
					this.targetIndex = targetByte;
					this.mode = 5;
				} catch (Exception e) {

					// A failed read clears the buffer and sends control back to screen 1 instead
					// of starting playback.
					this.demoBytes = null;
					nextScreen = 1;
				}
			} else {
				// The random demo uses fixed player 0 and target 1 with mode 6.
				int seed = this.random.nextInt() & Integer.MAX_VALUE;
				this.replayMode2 = 0;
				this.playerIndex = 0;
				this.targetIndex = 1;
				this.mode = 6;
			}
			releaseUnusedImages();
		}
		return nextScreen;
	}

	public void paintScreen(Graphics graphics, int frame) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// The list is only drawn once loading has finished; during other states only the black
		// fill shows.
		if (this.state == 1) {
			this.paintMenu(graphics);
			GameMain.drawImageRegion(graphics, GameMain.images[7], 0, 10, 0, 25 * this.levels2[this.levelIndex], GameMain.images[7].getWidth(), 25, 0);
		}
	}

	private String[] loadMenuItems(int cellIdx) {
		byte[] dat;
		try {
			dat = StoreIo.readBytesAt("RepData", 15360 * cellIdx, 15360);
			// A positive play time at offset 6 marks the slot as used; a zero, a null read or any
			// exception gives the placeholder row.
			if (dat != null && readInt(dat, 6) > 0) {
				int playTime = readInt(dat, 6);
				// Byte 0 is the game type, 1 the stage, 3 the player, 4 the rival and 5 the rank.
				return this.buildMenuItem(cellIdx, dat[0], dat[1], dat[3], dat[4], dat[5], playTime);
			}
		} catch (Exception e) {
			// an unreadable slot is shown as empty
		}
		// The null in column 7 makes this row unselectable in handleMenuKey and grey in paintMenu.
		return new String[] { "", "---------", "----", "----", "----", "\u8bc4\u4ef7 --", "--'--\"--", null };
	}

	/**
	 * Builds the eight display strings for one used slot, so columns 0, 5, 6 and 7 are always
	 * filled. The player and rival bytes index `levelNames` and the stage byte indexes
	 * `frameNames`.
	 */
	private String[] buildMenuItem(int slot, int gameType, int stage, int player, int rival, int rank, int time) {
		String grade;
		String[] items = new String[8];
		// Slots are shown from 1, so slot 0 is listed as "1".
		items[0] = String.valueOf(slot + 1);
		switch (gameType) {
		case 0: {
			// Story stages are also shown from 1: stage byte 0 gives stage number 1.
			String stageNumber = new StringBuffer().append(stage + 1).toString();
			items[1] = "\u5bf9\u6218  \u5267\u60c5";
			items[2] = new StringBuffer().append("\u5173\u5361").append(stageNumber).toString();
			items[3] = this.levelNames[player][0];
			items[4] = this.levelNames[rival][0];
			break;
		}
		case 1: {
			// Type 1 leaves the rival column null, so paintMenu shows only the player name.
			items[1] = "\u65f6\u95f4\u6311\u6218";
			items[2] = this.frameNames[stage][1];
			items[3] = this.levelNames[player][0];
			break;
		}
		case 4: {
			items[1] = "\u5bf9\u6218  \u7279\u522b";
			items[2] = this.frameNames[stage][1];
			items[3] = this.levelNames[player][0];
			items[4] = this.levelNames[rival][0];
			break;
		}
		default:
			// Any other game type throws; loadMenuItems catches it and shows the slot as empty.
			throw new NullPointerException();
		}
		String note = "";
		// Ranks 2 to 6 map to B, A, A+, A++ and S; 0, 1 and any other value fall back to C.
		switch (rank) {
		case 2:
			grade = "B";
			break;
		case 3:
			grade = "A";
			break;
		case 4:
			grade = "A+";
			break;
		case 5:
			grade = "A++";
			break;
		case 6:
			grade = "S";
			break;
		default:
			grade = "C";
		}
		items[5] = new StringBuffer().append("\u8bc4\u4ef7 ").append(grade).toString();
		items[6] = this.formatTime(time);
		// An empty marker, unlike null, makes the row selectable.
		items[7] = "";
		return items;
	}

	private void paintMenu(Graphics graphics) {
		try {
			GameMain.drawBackgroundBand(graphics, this.tick);
			GameMain.drawSprite(graphics, 2, 6, 0, 0, 4 | 0x10);
			GameMain.drawSprite(graphics, 2, 7, 0, viewHeight, 4 | 0x20);
			// Anchors use the MIDP Graphics constants: 4 is LEFT, 8 RIGHT, 1 HCENTER, 0x10 TOP,
			// 0x20 BOTTOM and 2 VCENTER.
			int cursor = this.archiveCursor;
			int plateWidth = (GameMain.images[78].getWidth());
			int listHeight = 168;
			int left = (centerX - plateWidth / 2);
			int right = (centerX + plateWidth / 2);
			int top = centerY - 84;
			int currentMode = this.mode2;
			int y = centerY - 94;
			if (this.archiveTitle != null) {
				drawShadowedText(graphics, this.archiveTitle, centerX, y, 1 | 0x10, 16777215, 8421504, 4210752);
			}
			y += 32;
			if (this.archiveNames == null) {
				return;
			}
			for (int i = 0; i < this.archiveNames.length; ++i) {
				// The selected row draws the 56-pixel-tall plate from source row 40; the others
				// draw the 20-pixel plate from source row 20.
				if (i == cursor) {
					GameMain.drawImageRegion(graphics, GameMain.images[78], left, y, 0, 40, GameMain.images[78].getWidth(), 56, 0);
				} else {
					GameMain.drawImageRegion(graphics, GameMain.images[78], left, y, 0, 20, GameMain.images[78].getWidth(), 20, 0);
				}
				String[] item = this.archiveNames[i];
				y += 0;
				// Selectable rows are drawn in black and empty slots in grey.
				if (item[7] != null) {
					graphics.setColor(0);
				} else {
					graphics.setColor(5263440);
				}
				graphics.drawString(item[0], left + 3, y, 4 | 0x10);
				// With a rival the row reads "player X rival"; without one only the player is
				// shown, shifted slightly left.
				if (item[4] != null) {
					graphics.drawString(new StringBuffer().append(item[3]).append(" ").append("\u5bf9").append(" ").append(item[4]).toString(), left + 20, y, 4 | 0x10);
				} else if (item[3] != null) {
					graphics.drawString(item[3], left + 18, y, 4 | 0x10);
				}
				// Only the selected row shows its stage, time and right-aligned grade, and it
				// takes 58 pixels instead of 22. With five entries the list is 58 + 4 * 22 = 146
				// pixels tall.
				if (i == cursor) {
					graphics.drawString(item[6], left + 10, y + 36, 4 | 0x10);
					graphics.drawString(item[2], left + 10, y + 17, 4 | 0x10);
					graphics.drawString(item[5], left + 215, y + 36, 8 | 0x10);
					y += 58;
					continue;
				}
				y += 22;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the records cursor when the arrow for that direction is set, then recomputes all four
	 * arrow bits from the new row and page. Direction 0 only recomputes and returns false; a move
	 * returns true.
	 */
	public boolean moveCursor2(int direction) {
		// a direction whose arrow is not shown cannot be taken
		if (direction != 0 && (this.arrowFlags & direction) == 0) {
			return false;
		}
		switch (direction) {
		case 1:
			--this.rowIndex;
			break;
		case 2:
			++this.rowIndex;
			break;
		case 4:
			--this.pageIndex;
			break;
		case 8:
			++this.pageIndex;
		}
		// Left is allowed on every page above 0.
		if (this.pageIndex <= 0) {
			this.arrowFlags &= ~4;
		} else {
			this.arrowFlags |= 4;
		}
		// Row 0 allows only down and has pages 0 to 5. Entering row 0 on a higher page clamps the
		// page to 5.
		if (this.rowIndex == 0) {
			this.arrowFlags &= ~1;
			this.arrowFlags |= 2;
			if (this.pageIndex > 5) {
				this.pageIndex = 5;
			}
			if (this.pageIndex < 5) {
				this.arrowFlags |= 8;
			} else {
				this.arrowFlags &= ~8;
			}
		} else if (this.rowIndex == 7) {
			this.arrowFlags |= 1;
			this.arrowFlags &= ~2;
			if (this.pageIndex < 3) {
				this.arrowFlags |= 8;
			} else {
				this.arrowFlags &= ~8;
				this.pageIndex = 3;
			}
		} else {
			// Rows 1 to 6 allow both vertical moves and pages 0 to 5.
			int page = this.pageIndex;
			int cellIndex = (this.rowIndex - 1) * 7 + page;
			this.arrowFlags |= 1;
			this.arrowFlags |= 2;
			if (page < 5) {
				this.arrowFlags |= 8;
			} else {
				this.arrowFlags &= ~8;
			}
		}
		GameMain.setSoftKeyIds(-1, 0);
		if (direction == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Draws the records plate for the current row and page. It translates the origin to centre the
	 * plate and undoes the translation at the end, so every path must reach the last line.
	 */
	public void paintDetail(Graphics graphics) {
		int plateWidth = GameMain.images[13].getWidth();
		int plateHeight = GameMain.images[13].getHeight();
		int left = 0;
		int right = plateWidth;
		int top = 0;
		int lineHeight = GameMain.lineHeight;
		graphics.translate((viewWidth - plateWidth) >> 1, (viewHeight - plateHeight) >> 1);
		graphics.drawImage(GameMain.images[13], 0, 0, 0x10 | 4);
		// Row 0 is section 0, rows 1 to 6 are section 1 and row 7 is section 3. In section 0, page
		// 0 gives entry -1, the summary view.
		int section = this.rowIndex == 0 ? 0 : 1;
		int page = this.pageIndex;
		int entry = section == 0 ? this.pageIndex - 1 : this.rowIndex - 1;
		if (this.rowIndex == 7) {
			section = 3;
		}
		int titleHeight = 20;
		// The summary lists every stage block with its time in column 2 and its points in column
		// 3.
		if (section == 0 && entry == -1) {
			drawShadowedText(graphics, this.labels[0], 16, 12 + (titleHeight - lineHeight >> 1), 4 | 0x10, 16777215, 8421504, 4210752);
			int x = 80;
			int columns = 2;
			int totalPoints = 0;
			int y = 40;
			for (int i = 0; i < this.stageBlocks.length; ++i) {
				GameMain.drawSprite(graphics, 1, 7, x - 20, y, 8 | 0x10);
				GameMain.drawSpriteFrame(graphics, 0, 5, x - 19, y, 4 | 0x10, 1 + i);
				int[] record = this.stageBlocks[i];
				totalPoints += record[3];
				this.drawTime(graphics, x, y, record[2]);
				this.drawPoints(graphics, x + 60, y, record[3], 8);
				y += 20;
			}
			y += 8;
			int spacing = 10;
		} else if (section == 3) {

			drawShadowedText(graphics, "\u4efb\u52a1\u6a21\u5f0f ", 16, 12 + (titleHeight - lineHeight >> 1), 4 | 0x10, 16777215, 8421504, 4210752);
			int x = 80;
			// Each page shows six consecutive `colors` entries, so page 3 shows entries 18 to 23.
			// Only the low 24 bits are drawn as points.
			int first = 6 * this.pageIndex;
			int totalPoints = 0;
			int y = 40;
			for (int i = 0; i < 6; ++i) {
				GameMain.drawSprite(graphics, 1, 45, x - 20, y, 8 | 0x10);
				drawPaddedNumber(graphics, 5, 12, first + i + 1, x - 19, y, 2, 4 | 0x10);
				this.drawPoints(graphics, x + 60, y, this.colors[first + i] & 0xffffff, 8);
				y += 20;
			}
			y += 8;
		} else {
			int[] unusedRecords = null;
			String title;
			String stageName;
			int[] records;
			if (section == 0) {
				// In section 0, page p shows stage block p - 1, and the name row comes from column
				// 2 of `carTable` rather than from the page.
				page = this.carTable[entry][2];
				title = this.labels[0];
				stageName = null;
				records = this.stageBlocks[entry];
			} else {
				title = this.labels[1];
				stageName = this.frameNames[entry][0];
				// In section 1 the records are laid out seven per row: row 2, page 3 gives entry 1
				// and index 1 * 7 + 3 = 10.
				records = this.laneRows[entry * 7 + page];
			}
			int textX = 16;
			int textY = 12 + (titleHeight - lineHeight >> 1);
			graphics.setColor(16777215);
			drawShadowedText(graphics, title, textX, textY, 4 | 0x10, 16777215, 8421504, 4210752);
			int y = 32;
			textX -= 4;
			drawShadowedText(graphics, this.levelNames[page][1], textX, y, 4 | 0x10, 16777215, 8421504, 4210752);
			y += lineHeight;
			drawShadowedText(graphics, this.levelNames[page][0], textX, y, 4 | 0x10, 16777215, 8421504, 4210752);
			if (stageName != null) {
				// the stage name is split in two lines at its opening bracket
				y += lineHeight;
				graphics.setColor(16711680);
				// The stage name must contain "(", since indexOf returns -1 otherwise and
				// substring would throw.
				drawShadowedText(graphics, stageName.substring(0, stageName.indexOf("(")), right - 12, y, 8 | 0x10, 16711680, 8388608, 4194304);
				y += lineHeight;
				drawShadowedText(graphics, stageName.substring(stageName.indexOf("(")), right - 12, y, 8 | 0x10, 16711680, 8388608, 4194304);
			}
			int x = 80;
			y += (lineHeight + 0);
			if (records != null) {
				// The five ranked results are pairs starting at index 2: the time at 2 + 2i and
				// the points at 3 + 2i, so a record needs at least 12 values.
				for (int i = 0; i < 5; ++i) {
					graphics.setColor(8421504);
					GameMain.drawSprite(graphics, 0, 10 + i, x, y, 8 | 0x10);
					int column = 2 + 2 * i;
					this.drawTime(graphics, x + 4, y, records[column + 0]);
					this.drawPoints(graphics, x + 60, y, records[column + 1], 8);
					y += 20;
				}
			}
		}
		graphics.translate(-((viewWidth - plateWidth) >> 1), -((viewHeight - plateHeight) >> 1));
	}

	/**
	 * Key 4096 pages left, 8192 goes up a row, 16384 down a row and 32768 pages right. The redraw
	 * flag is set only when the move was allowed.
	 */
	public void handleKey2(int key) {
		switch (this.state) {
		case 1:
			switch (key) {
			case 4096:

				if (this.moveCursor2(4)) {
					this.redrawFlag = 1;
				}
				break;
			case 8192:
				if (this.moveCursor2(1)) {
					this.redrawFlag = 1;
				}
				break;
			case 16384:
				if (this.moveCursor2(2)) {
					this.redrawFlag = 1;
				}
				break;
			case 32768:
				if (this.moveCursor2(8)) {
					this.redrawFlag = 1;
				}
				break;
			case 262144:
				this.state = 5;
			}
			break;
		case 3:
		case 4:
			// Confirming in a detail state returns to the browser and recomputes the arrows for
			// the current position.
			if (key == 131072 || key == 65536) {
				this.state = 1;
				this.replayInfo = null;
				this.moveCursor2(0);
			}
		}
	}

	public int updateMode() {
		int nextScreen = 5;

		switch (this.state) {
		case 255:

			this.rowIndex = 0;
			this.pageIndex = 0;
			// The start value allows down and right; the moveCursor2(0) call below recomputes it
			// for row 0, page 0.
			this.arrowFlags = 10;
			loadImageSlot(13, "/plate00", true);
			this.moveCursor2(0);
			this.tick = 0;
			this.state = 1;

			break;
		case 1:
			this.handleKey2(KeyInput.pressedKeys);
			++this.tick;
		}
		if (this.state == 5) {
			GameMain.setSoftKeyIds(-1, -1);
			nextScreen = 1;
			SoundPlayer.stopSound(this.soundId, false);
			this.soundId = -1;
		}
		return nextScreen;
	}

	public void paintOverlay(Graphics graphics, int frame) {
		int section = this.rowIndex == 0 ? 0 : 1;
		int page = this.pageIndex;
		int entry = section == 0 ? page - 1 : this.rowIndex - 1;

		GameMain.drawBackgroundBand(graphics, this.tick);
		GameMain.drawSprite(graphics, 2, 6, 0, 0, 4 | 0x10);
		GameMain.drawSprite(graphics, 2, 7, 0, viewHeight, 4 | 0x20);
		GameMain.drawImageRegion(graphics, GameMain.images[7], 0, 10, 0, 25 * this.levels2[this.levelIndex], GameMain.images[7].getWidth(), 25, 0);
		GameMain.images[13].getWidth();
		int plateHeight = GameMain.images[13].getHeight();
		this.paintDetail(graphics);
		// the arrows blink every other tick
		if (this.tick % 2 != 0) {
			if ((this.arrowFlags & 1) != 0) {
				GameMain.drawSprite(graphics, 1, 18, clipX + 2, centerY + 20, 4 | 2);
			}
			if ((this.arrowFlags & 2) != 0) {
				GameMain.drawSprite(graphics, 1, 19, bestScore - 2, centerY + 20, 8 | 2);
			}
			if ((this.arrowFlags & 4) != 0) {
				GameMain.drawSprite(graphics, 1, 20, centerX, (GameMain.viewHeight - plateHeight >> 1) - 2, 1 | 0x20);
			}
			if ((this.arrowFlags & 8) != 0) {
				GameMain.drawSprite(graphics, 1, 21, centerX, (GameMain.viewHeight + plateHeight >> 1) + 2, 1 | 0x10);
			}
		}
	}

	// time is given in hundredths of a second
	public void drawTime(Graphics graphics, int x, int y, int time) {
		// Worked example: 12345 gives 12345 / 6000 = 2 minutes, 345 / 100 = 3 seconds and 45
		// hundredths, drawn as 02'03"45. Minutes of 100 or more print with three digits.
		int part = time / 6000;
		String pad = part < 10 ? "0" : "";
		String minutes = new StringBuffer().append(pad).append(part).toString();
		part = time % 6000 / 100;
		pad = part < 10 ? "0" : "";
		String seconds = new StringBuffer().append(pad).append(part).toString();
		part = time % 100;
		pad = part < 10 ? "0" : "";
		String hundredths = new StringBuffer().append(pad).append(part).toString();
		GameMain.drawBitmapText(graphics, new StringBuffer().append(minutes).append("'").append(seconds).append("\"").append(hundredths).toString(), x, y, 0, 0);
	}

	public void drawPoints(Graphics graphics, int x, int y, int points, int digits) {
		// Pads with ten zeros and keeps the last `digits` characters. 123 with 8 digits gives
		// 00000123pt, and 123456789 with 8 digits keeps only 23456789.
		String text = new StringBuffer().append("0000000000").append(points).toString();
		text = text.substring(text.length() - digits, text.length());
		String label = new StringBuffer().append(text).append("pt").toString();
		GameMain.drawBitmapText(graphics, label, x, y, 0, 0);
	}

	public void handleNav(int key) {
		if (this.state != 1) {
			return;
		}
		switch (key) {
		case 8192:
		case 4096:

			// Both up and left step back with wraparound: with four pages, index 0 goes to 3.
			this.infoIndex = this.infoIndex - 1 < 0 ? this.helpLines.length - 1 : --this.infoIndex;
			break;
		case 16384:
		case 32768:

			this.infoIndex = this.infoIndex + 1 >= this.helpLines.length ? 0 : ++this.infoIndex;
			break;
		case 262144:
			// Leaving resets the page, so the next visit starts at the first help entry.
			this.infoIndex = 0;
			this.state = 2;
		}
	}

	public int updatePlate() {
		// Screen 6 is returned while the help pages stay open.
		int nextScreen = 6;

		switch (this.state) {
		case 255:

			GameMain.setSoftKeyIds(-1, 0);
			this.tick = 0;
			loadImageSlot(15, "/plate02", true);
			this.state = 1;

			break;
		case 1:
			this.handleNav(KeyInput.pressedKeys);
			++this.tick;
		}
		if (this.state == 2) {
			GameMain.setSoftKeyIds(-1, -1);
			nextScreen = 1;
			SoundPlayer.stopSound(this.soundId, false);
			this.soundId = -1;
		}
		return nextScreen;
	}

	public void paintInfo(Graphics graphics, int frame) {
		if (this.state != 1) {
			return;
		}
		// The plate is 218 by 248 pixels, centred on the view, so half-sizes 109 and 124 give its
		// edges.
		int plateWidth = 218;
		int plateHeight = 248;
		int left = centerX - 109;
		int right = centerX + 109;
		int top = centerY - 124;
		int lineHeight = GameMain.lineHeight;
		GameMain.drawBackgroundBand(graphics, this.tick);
		GameMain.drawSprite(graphics, 2, 6, 0, 0, 4 | 0x10);
		GameMain.drawSprite(graphics, 2, 7, 0, viewHeight, 4 | 0x20);
		GameMain.drawImageRegion(graphics, GameMain.images[7], 0, 10, 0, 200, GameMain.images[7].getWidth(), 25, 0);
		GameMain.drawImageRegion(graphics, GameMain.images[15], left, top, 0, 0, 218, 10, 0);
		int y = top + 10;
		// The body is four 62-pixel tiles cut from the middle of the image, which fill the
		// 248-pixel height under the 10-pixel top cap.
		for (int i = 0; i < 4; ++i) {
			GameMain.drawImageRegion(graphics, GameMain.images[15], left, y, 0, 10, 218, 62, 0);
			y += 62;
		}
		GameMain.drawImageRegion(graphics, GameMain.images[15], left, top + 248 + 8, 0, GameMain.images[15].getHeight() - 10, 218, 10, 0);
		int textY = top + 3;

		int index = this.infoIndex;
		// Each help entry is one '|'-separated string: the first part is the heading and each
		// later part is one white body line.
		String[] lines = splitString(this.helpLines[index], '|');
		graphics.setColor(16711680);
		textY += 3;
		// The page counter is shown from 1, for example (2/5), and is right-aligned inside the
		// plate.
		graphics.drawString(new StringBuffer().append("(").append(index + 1).append("/").append(this.helpLines.length).append(")").toString(), right - 8, textY, 8 | 0x10);
		drawShadowedText(graphics, lines[0], left + 12, textY, 4 | 0x10, 16776960, 8421504, 4210752);
		int lineY = textY + lineHeight;
		graphics.setColor(16777215);
		for (int i = 1; i < lines.length; ++i) {
			graphics.drawString(lines[i], left + 12, lineY, 4 | 0x10);
			lineY += lineHeight;
		}
		if (this.tick % 2 != 0) {
			GameMain.drawSprite(graphics, 1, 18, left - 10, centerY, 4 | 2);
			GameMain.drawSprite(graphics, 1, 19, right + 10, centerY, 8 | 2);
		}
		String[] released = null;
	}

	private void handleOption(int key) {
		if (this.state != 1) {
			return;
		}
		switch (key) {
		case 4096:
		case 32768: {
			int optionCount = 5;
			// Adding 5 before the modulo wraps five options both ways: from 0, key 4096 gives (0 -
			// 1 + 5) % 5 = 4.
			this.selectedIndex = (this.selectedIndex + (key == 4096 ? -1 : 1) + 5) % 5;
			this.redrawFlag = 1;
			break;
		}
		case 8192:
		case 16384:
		case 65536:
		case 131072:
			if (this.selectedIndex < 5) {
				// the last entry of each choice list is not selectable
				if (key == 8192) {
					// Steps back by adding length - 2 modulo length - 1. With four strings, three
					// choices are selectable: back from 0 gives (0 + 2) % 3 = 2, and forward from
					// 2 gives 0.
					this.choiceIndices[this.selectedIndex] = (this.choiceIndices[this.selectedIndex] + this.chapters[this.selectedIndex].length - 2) % (this.chapters[this.selectedIndex].length - 1);
				} else {
					this.choiceIndices[this.selectedIndex] = (this.choiceIndices[this.selectedIndex] + 1) % (this.chapters[this.selectedIndex].length - 1);
				}
				switch (this.selectedIndex) {
				case 0:
					// Option 0 is applied at once by passing the new value to the sound volume.
					this.difficulty2 = this.choiceIndices[this.selectedIndex];
					SoundPlayer.setVolume(this.difficulty2);
					break;
				case 1:
					this.gearIndex = this.choiceIndices[this.selectedIndex];
					break;
				case 2:
					this.alertMode = this.choiceIndices[this.selectedIndex];
					break;
				case 3:
					this.viewMode = this.choiceIndices[this.selectedIndex];
					break;
				case 4:
					this.cellWidth = this.choiceIndices[this.selectedIndex];
					// Option 4 leaves `cellCount` unchanged on choice 0 and resets it to 0 on any
					// other choice.
					if (this.cellWidth == 0) {
						break;
					}
					this.cellCount = 0;
					break;
				}
			}
			// Any confirm or left-right key on an option asks for a full redraw.
			this.redrawFlag = 2;
			break;
		case 262144:
			this.state = 2;
		}
	}

}
