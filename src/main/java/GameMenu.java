/*
 * The game's menus and races in one GameScreen. GameCanvas calls update() once (setup, then topMode
 * 255) and getState() every frame; subView picks the sub-view: 0 text tables, 1 title, 2 selection,
 * 3 race with results, replay and tutorial, 4 replay picker, 5 records, 6 help, 7 options.
 * The state lives in the fields below: counters, timers, flags, lookup
 * tables, text arrays, and references to Car, TrackMap, HeadingTracker and Vec3 objects, plus an M3G
 * Background and Transform and LCDUI Images. Static fields keep values that every instance shares,
 * such as view and screen sizes and edges, a loading text index and cached images, while instance
 * fields belong to one screen.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public class GameMenu implements GameScreen {

	/**
	 * Starts at 255, with alphaMin at 0; both are plain ints, and nothing reads alphaMin, so it
	 * is no lower bound of topMode.
	 */

	/**
	 * Top-level mode read by getState and render: 255 runs the setup branch once, 2 runs the
	 * sub-view machine, and 1 cycles cameraView on a key press.
	 */
	int topMode = 255;
	int alphaMin = 0;

	/**
	 * Static, so one copy is shared by every GameMenu and can be read as GameMenu.viewWidth
	 * without an instance; like all int fields they hold 0 until some code assigns them.
	 */
	public static int viewWidth;

	/**
	 * Subtracted from scrollPos when deciding whether the scrolling text in a replay has finished.
	 */
	public static int viewHeight;
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Static, so it is one value shared by every instance, and a write through any instance is
	 * seen by all of them.
	 */
	public static int centerX = 0;
	public static int centerY;
	/**
	 * clipX and screenRight bound the background tile loop in renderScene, and both edges are
	 * used by the fill bars in drawFillBar.
	 */
	public static int clipX;
	public static int clipY;
	public static int bottomY;
	public static int screenRight;

	/**
	 * Per-line height used with a 2-pixel gap to measure how far the replay text must scroll.
	 */
	public int textLineHeight;
	/**
	 * drawShadowedText subtracts halfTextLineHeight from y when asked for VCENTER, drawing TOP-anchored text
	 * half a font height higher; textLineHeight plus 2 pixels is the row step in drawMenu.
	 */
	public int halfTextLineHeight;
	public Random random;
	public int infoIndex;

	/**
	 * Index of the current sub-view, 0 to 7, read by both switchSubView and paintPage; any other
	 * value makes switchSubView move to 99.
	 */
	public int subView;
	/**
	 * Given explicit starting values: dirty2 and gameOver begin false, soundVolume begins at 2 and
	 * active2 begins true.
	 */
	public boolean dirty2 = false;
	public boolean gameOver = false;

	/**
	 * First settings row; each change is passed straight to SoundPlayer.setVolume.
	 */
	public int soundVolume = 2;
	public boolean active2 = true;

	/**
	 * Label text indexed by entry code rather than by list position; handleKey also bounds
	 * entryIndex by its length.
	 */
	String[] labels = null;

	/**
	 * Holds 0 to 10 once each but not in order, because 10 sits between 5 and 6. Position 6 yields
	 * 10, and positions 7 to 10 yield 6 to 9.
	 */

	/**
	 * Maps each list position to an entry code; handleKey dispatches on the code (0 to 4 choose a
	 * mode, 10 opens the exit dialog) and paint uses it as an index into labels.
	 */

	/**
	 * Final and assigned once; its contents are not touched by updateState.
	 */
	final int[] entryCodes = {
		0,
		1,
		2,
		3,
		4,
		5,
		10,
		6,
		7,
		8,
		9
	};

	/**
	 * Drawn as the drawMenu items, and its length is the modulus that wraps menuChoice in states 20
	 * and 30, so it must be non-empty or the modulo throws ArithmeticException.
	 */
	String[] menuItems = null;
	String[] okItems = null;
	String[] labelsB = null;

	/**
	 * Position in entryCodes of the highlighted entry; paint draws this entry in the middle and its
	 * neighbours above and below, wrapping at both ends.
	 */
	int entryIndex = 0;

	/**
	 * Index of the first of five visible list entries; handleKey keeps entryIndex between topEntry and
	 * topEntry + 4 while scrolling one step at a time.
	 */
	int topEntry = 0;
	private String names[] = null;

	/**
	 * Five rows of four consecutive numbers, so row r, column c holds 4*r + c; for example, row 3,
	 * column 2 is 14. Every value stays far below the byte limit of 127.
	 */

	/**
	 * Dialog ids indexed as [stageIndex][slot]: slot 0 is read before a mode 0 race, and slots 1 to
	 * 3 after it, chosen by race outcome.
	 */
	private final byte[][] scriptTable =
	{
		{
			0, 1, 2, 3
		}, {
			4, 5, 6, 7
		}, {
			8, 9, 10, 11
		}, {
			12, 13, 14, 15
		}, {
			16, 17, 18, 19
		}
	};

	private String[][] courseNames = null;
	/**
	 * Static, so the loading text index and the message and loading text tables are shared by
	 * all instances and survive when a new GameMenu is created.
	 */
	static int loadingTextIndex = 0;

	/**
	 * Lead-change banner texts, indexed as carId * 3 plus an offset from GameMain.randomInt(3), so
	 * each car id owns a run of consecutive entries.
	 */
	static String[] messages = null;
	static String[][] loadingTexts = null;
	/**
	 * Loading bar state: GameMain.setProgress writes it and GameMain.drawLoading reads it.
	 */
	static int loadingProgress;
	static int loadingLimit;

	/**
	 * Text lines shown in state 9, eight at a time starting at listScroll.
	 */
	private String[] listItems = null;
	private String[][] rules = null;
	private String[][] missionTexts = null;
	private String[][] challengeTexts = null;

	/**
	 * Its thirteen values run 20 to 32, picking up where scriptTable ends at 19.
	 */

	/**
	 * Pre-race dialog id for each stageIndex in mode 2; a negative entry skips the dialog.
	 */
	private final byte missionDialogs[] =
	{
		20, 21, 22, 23, 24, 25, 26, 
		27, 28, 29, 30, 31, 32
	};

	/**
	 * Its twenty-four values run 33 to 56, continuing from missionDialogs, so element i is 33 + i.
	 */

	/**
	 * Pre-race dialog id for each stageIndex in mode 3; a negative entry skips the dialog.
	 */
	private final byte challengeDialogs[] =
	{
		33, 34, 35, 36, 37, 38, 39, 
		40, 41, 42, 43, 44, 45, 46, 
		47, 48, 49, 50, 51, 52, 53, 
		54, 55, 56
	};

	/**
	 * Row 0 is a fresh short[4] and so holds four zeros. Rows 1 to 5 follow the form {0, k, k, 0}
	 * with k equal to the row number. Row 6 breaks the form, with -1 in column 1 and 6 in column
	 * 2.
	 */
	private final short rivalTable[][] =
	{
		new short[4], {
			0, 1, 1, 0
		}, {
			0, 2, 2, 0
		}, {
			0, 3, 3, 0
		}, {
			0, 4, 4, 0
		}, {
			0, 5, 5, 0
		}, {
			0, -1, 6, 0
		}
	};

	/**
	 * Starts at Java's default of 0.
	 */
	private int selectedIndex;

	/**
	 * Holds the five settings while the settings page is open; it is loaded from soundVolume,
	 * guideMode, alertMode, viewMode and assistMode on entry, so it needs at least five slots.
	 */
	private int[] choiceIndices;
	private int subState;
	private boolean confirmed;

	/**
	 * One row per setting; the row length minus one is the number of selectable values, so a row
	 * of length 4 cycles the index through 0 to 2.
	 */
	private String[][] optionLabels = null;
	static int tickCounter = 0;
	static int subTick = 0;

	/**
	 * Frames left before pending combo points are banked; reloaded to 15 on each continued drift
	 * frame.
	 */
	int comboTimer = 0;
	/**
	 * Frames during which another collision cannot halve the pending combo again.
	 */
	int hitCooldown;
	/**
	 * Consecutive drift frames; above 10 each frame adds a flat 5 extra points.
	 */
	int comboChain;
	/**
	 * Frames left to display bonusShown; bonusShown is cleared when it reaches zero.
	 */
	int bonusTimer;
	int bonusShown;

	int shownScore;

	/**
	 * Score value drawn on the previous frame; the HUD redraws the score box only when shownScore
	 * differs from it, and a full redraw sets it to -1 to force that.
	 */
	int lastShownScore;
	/**
	 * Whether the last frame had a drift with slip above 100, so new drift starts and continued
	 * drifts can be told apart.
	 */
	boolean wasDrifting;
	int hintIndex;

	/**
	 * Each entry has exactly one bit set. The first five are 2^16, 2^12, 2^15, 2^14 and 2^13,
	 * followed by 2^0 up to 2^9 in ascending order. Since all fifteen bits differ, any of them can
	 * be ORed together without overlap, and the result fits well inside an int.
	 */
	private final int bitMasks[] =
	{
		65536, 4096, 32768, 
		16384, 8192, 1, 
		2, 4, 8, 
		16, 32, 64, 
		128, 256, 512
	};

	/**
	 * Seven slots that start as null.
	 */

	/**
	 * Indexed by the player's meshId to pick the model copied into the ghost car for time trials.
	 */

	/**
	 * One template per car index, built and loaded once on first use; race cars copy their state
	 * from these instead of reloading models.
	 */
	private Car[] carTemplates = new Car[7];

	/**
	 * Three values rebuilt on every update in state 1 from the active mode's current and previous
	 * selection; -1 marks an unused slot.
	 */

	/**
	 * Icon offsets added to 39 to pick an image: entry 0 is for the selection row, 1 for the side
	 * row, and 2 for the incoming item while sliding; -1 in entry 0 or 1 hides that icon.
	 */
	private int carIcons[] = new int[3];
	private HeadingTracker loader = null;

	/**
	 * Signed timer set to +4 or -4 by moveCursor on a value change and to 0 on a row change; updateSelection
	 * moves it one step toward zero per tick, so its sign records the last direction for four ticks.
	 */

	/**
	 * Drives the sideways slide: (slideTimer << 6) modulo the strip width gives the current
	 * panel's x offset, and its sign decides on which side the next panel appears; zero means no
	 * slide.
	 */
	private int slideTimer;
	private int pauseTimer;

	/**
	 * Set to 3 on confirm; updateSelection leaves state 2 once it drops below -5, which takes nine updates
	 * (3 down to -6).
	 */
	private int countdown;
	private int introStep;
	private int idleTimer;
	private int cursorRow;
	private int carSelect;
	private int selIndex;
	private int modeSelect;

	/**
	 * carSelect value shown on the incoming panel while sliding; paintSelection itself overwrites
	 * it with prevModeSelect in modes 2 and 3.
	 */
	private int prevCarSelect;
	private int prevSelIndex;
	private int prevModeSelect;
	public String[] optionTexts;

	/**
	 * Bits telling moveCursor which moves are allowed: 1 decrease, 2 increase, 4 previous row, 8
	 * next row; the action codes passed to moveCursor use the same bits.
	 */

	/**
	 * Bit 1 shows the left arrow and bit 2 the right arrow; bits 4 and 8 pick the two vertical
	 * arrow sprites and are tested together and separately.
	 */

	/**
	 * Bit mask of the arrows to show and the moves allowed: 1 row up, 2 row down, 4 page left, 8
	 * page right.
	 */
	private int arrowFlags;
	private int pageIndex;
	private int rowIndex;

	/**
	 * Index 0 gives "0" and index 1 gives "1", so an int known to be 0 or 1 maps straight to its
	 * digit text.
	 */
	private final String binaryLabels[] = 
	{
		"0", "1"
	};

	String[] hints = null;
	int openingFrame = 0;
	private String archiveTitle;

	/**
	 * One row of eight strings per list entry: number, mode, stage, player, rival, grade, time,
	 * and a selectable marker that is null for empty slots.
	 */

	/**
	 * Four save slot descriptions filled from loadMenuItems; entry 7 of each is blanked before the
	 * slot screen is shown.
	 */
	private String[][] archiveNames;
	private int archiveCursor;

	/**
	 * Its first five bytes are read as mode, stage, course, player and target of the demo.
	 */

	/**
	 * Only read in mode 5: from byte 10 on it holds one length-prefixed replay block for each car
	 * present, player block first.
	 */
	private byte[] demoBytes;
	/**
	 * Banked drift combo points for the current run; it becomes the score half of a ranking entry
	 * and of challengeRecords.
	 */
	int raceScore;
	/**
	 * Combo points still pending; they are banked into raceScore once comboTimer runs out, or at
	 * the finish line.
	 */
	int comboPoints;
	int prevComboPoints;
	int comboGain;
	/**
	 * Static counters shared across instances; they start at 0 when the class is initialized.
	 */
	static int globalTimer;
	static int globalState;
	int menuX;
	int menuY;
	int menuWidth;
	int menuHeight;
	int lineHeight;
	int itemCount;
	int firstVisible;
	int visibleCount;
	int scrollDelay;
	boolean menuOpen;
	int textX;
	int textY;
	String[] textLines;
	int textLineCount;

	/**
	 * These four constants hold 0 to 3 in sequence, not measured sizes.
	 */

	/**
	 * The four box bounds are final constants; nothing reads them, and they do not follow the
	 * static screen sizes.
	 */
	final int boxLeft = 0;
	final int boxTop = 1;
	final int boxWidth = 2;
	final int boxHeight = 3;

	int[] frameCounts = null;

	/**
	 * Opening animation records parsed from op.dat: one array per sequence and four ints per
	 * frame. They are dropped when the menu images load.
	 */

	/**
	 * Frames indexed by openingFrame; each entry holds a draw flag, an image number offset by 10 into
	 * GameMain.images, and the x and y of the image centre.
	 */
	int[][][] animFrames = null;
	int listScroll = 0;
	/**
	 * Selected choice in states 5 and 6: true selects choices[0], false selects choices[1]; both
	 * dialogs open with false.
	 */

	/**
	 * Reset to false whenever a confirm dialog opens, so the confirming action needs a focus
	 * toggle before the accept key does anything.
	 */
	boolean confirmFocus;
	int introDone = 0;
	public String[] helpLines;
	int repeatCount = 0;
	int phase2 = 0;

	/**
	 * Steering rate restored whenever no steering flag is active.
	 */
	int baseSteerRate = 120;
	int steerStep = 20;

	/**
	 * Side of the current steering ramp: -1 for the 0x2000 flag, 1 for 0x4000, 0 for none.
	 */
	int steerDir = 0;

	/**
	 * When 1, turns on the automatic steering used while off track, and enables the time-limit
	 * check that ends a race.
	 */
	int replayMode = 1;
	String statusText;
	int replayTick;

	int animFrame = 1;
	int phaseCounter = 0;

	/**
	 * Set to 3 on a time-out, or when mode 3 picks variant 7, so the finish coast ends early; when
	 * set to 1 the finish camera is held and resultFrames counts.
	 */
	int endFlag = 0;

	/**
	 * In states 6 and 7 with endFlag 1, this is compared with 20: a key below 20 forces it to 20,
	 * and a key at 20 or more moves endFlag to 2.
	 */
	int resultFrames = 0;

	/**
	 * When 1, a race setup keeps raceScore instead of zeroing it.
	 */
	int resumeFlag = 0;

	int hudY2 = 0;
	int hudAlpha = 0;
	int[] rowValues;
	int[][][] layoutTable;
	int layoutRow;
	int layoutCol;
	boolean layoutReady;
	int confirmIndex;
	/**
	 * Two dialog choices; index 0 is the one that confirms.
	 */

	// "Yes" / "No" choice labels
	static String[] choices = { "\u662f", "\u5426" };
	/**
	 * Nothing writes or reads it; it starts at 0 like any int field.
	 */
	int confirmResult;
	public int gameState;
	public String[] promptLines;
	int promptX;
	int promptY;
	int promptWidth;
	int promptHeight;
	int promptLine;
	String promptTitle;
	int keyCode;
	int keyRepeat;
	int keyDelay;
	int lastKey;
	int heldKey;
	int pressedKey;

	/**
	 * An M3G Background, created with the instance.
	 */
	Background background = new Background();

	/**
	 * Step within the current sub-view. 255 marks a sub-view just entered: paintPage shows it as a
	 * black screen, and updateMenu treats it as its setup step.
	 */

	/**
	 * Screen mode read by updateSelection, paint and both key handlers; 255 triggers loading, which ends in
	 * 1, and states 0 and 255 paint only a black screen.
	 */

	/**
	 * 255 makes paintSelection draw nothing; 2 and 3 add the fade, and 3 also adds the intro
	 * overlay.
	 */

	/**
	 * Screen state: 255 means load on the next update, 1 means take input, and the other values
	 * tell the current update method to leave.
	 */

	// 1: option screen shown, 2: leaving the option screen, 255: option screen being set up
	public int state = 0;

	/**
	 * Per-stage record blocks: entries 2 to 11 hold five (time, score) pairs, best time first,
	 * with 0 marking an empty time.
	 */
	private int[][] trackRecords;

	/**
	 * Loss count per opponent, capped at 15; it raises that opponent's engine power in later
	 * races.
	 */
	private byte[] carUpgradeLevels;

	/**
	 * Time trial rankings indexed by stageIndex * 7 + playerIndex, in the same layout as
	 * trackRecords.
	 */
	private int[][] courseRecords;

	/**
	 * One int per carSelect value; a set bit at stage * courseTable.length + course marks that
	 * combination, so the index must stay below 32.
	 */

	/**
	 * Bit set per driver for mode 4 clears, one bit for each (target, course) pair.
	 */
	private int[] carFlags;

	/**
	 * Rank per mission index, turned into a medal sprite in mode 2; values outside 1 to 7 show no
	 * medal.
	 */

	/**
	 * Best stored rank per stage for mode 2, kept as rank + 1 so that 0 means none.
	 */
	private byte[] missionRanks;

	/**
	 * One entry per challenge; only the top byte is read here, as the rank.
	 */

	/**
	 * Mode 3 result per stage: score in the low 24 bits and rank + 1 in the bits above.
	 */
	private int[] challengeRecords;
	/**
	 * Accumulated by bonusStep / 1000 at each committed race end.
	 */
	private int odometer;
	private int[] progress;
	private int money;
	private int menuCursor;
	private int[] keyBindings;
	private int menuPage;
	private int checkpoint;
	public int phase3;
	private int scoreCursor;
	private int[] scores;
	private int cellCount;

	/**
	 * Two runs of constants that each restart at 0: slotLimit and maxSlots hold 0 and 1,
	 * while startSlot through slotBase2 hold 0 to 3.
	 */

	/**
	 * The slot limits, bounds and step are final, so each is set once per instance during
	 * construction and stays constant for that instance's lifetime.
	 */
	private final int slotLimit = 0;
	private final int maxSlots = 1;

	/**
	 * Value 1 clears the player's flag Q, the same flag used to hide cars that are far away.
	 */
	private int cameraView = 0;
	private final int startSlot = 0;
	private final int endSlot = 1;
	private final int slotStep = 2;
	private final int slotBase2 = 3;
	private int guideMode;
	private int assistMode;
	private int alertMode;

	/**
	 * Chooses between the two viewport and perspective setups applied when a stage loads.
	 */
	private int viewMode;

	/**
	 * Has 43 rows of differing lengths, so any reader must use the length of the row it is
	 * reading. Each row begins with a value from 0 to 2 and a flag of 0 or 1, then runs in pairs
	 * whose last second member is 0. When the flag is 1, the first members of the pairs descend,
	 * as in row 1 going from 704 down to 13. When the flag is 0, they ascend. Rows 9 to 18 carry
	 * -1 in their middle pair. Unlike its neighbours, this table is not final.
	 */

	/**
	 * Rows are read as pairs that form an image index: 26 + (row[0] << 1) + row[1].
	 */
	private short[][] courseLayouts =
	{

		{
			0, 0, 13, 67, 156, 37, 280, 36, 430, 34, 582, 36, 704, 0
		}, {
			0, 1, 704, 67, 582, 36, 430, 35, 280, 32, 156, 36, 13, 0
		}, {
			1, 1, 510, 50, 405, 50, 247, 34, 145, 40, 9, 0
		}, {
			2, 0, 6, 56, 145, 36, 247, 12, 295, 0
		}, {
			2, 0, 229, 56, 247, 7, 405, 36, 510, 0
		}, {
			1, 0, 6, 78, 145, 50, 247, 39, 405, 45, 510, 0
		}, {
			1, 1, 510, 67, 405, 45, 247, 56, 145, 56, 9, 0
		}, {
			2, 0, 6, 78, 145, 50, 247, 39, 405, 45, 510, 0
		}, {
			2, 1, 510, 67, 405, 45, 247, 56, 145, 56, 9, 0
		}, {
			0, 0, 13, -1, 156, 0
		}, {
			0, 0, 156, -1, 280, 0
		}, {
			0, 0, 275, -1, 430, 0
		}, {
			0, 0, 430, -1, 582, 0
		}, {
			1, 1, 510, -1, 405, 0
		}, {
			1, 1, 405, -1, 247, 0
		}, {
			2, 0, 7, -1, 145, 0
		}, {
			2, 0, 145, -1, 247, 0
		}, {
			2, 0, 247, -1, 405, 0
		}, {
			2, 0, 405, -1, 510, 0
		}, {
			0, 0, 13, 67, 156, 0
		}, {
			1, 1, 510, 67, 405, 0
		}, {
			0, 0, 156, 62, 280, 0
		}, {
			1, 1, 405, 84, 247, 0
		}, {
			2, 0, 145, 50, 247, 0
		}, {
			0, 0, 275, 62, 430, 0
		}, {
			2, 0, 6, 73, 145, 45, 247, 12, 295, 0
		}, {
			0, 0, 13, 67, 156, 39, 280, 34, 430, 34, 582, 31, 704, 0
		}, {
			1, 1, 510, 84, 405, 56, 247, 34, 145, 40, 9, 0
		}, {
			2, 1, 510, 99, 405, 45, 247, 56, 145, 56, 9, 0
		}, {
			0, 1, 704, 90, 582, 56, 430, 45, 280, 37, 156, 36, 13, 0
		}, {
			1, 0, 6, 90, 145, 62, 247, 39, 405, 45, 510, 0
		}, {
			2, 0, 405, 22, 510, 0
		}, {
			0, 0, 430, 25, 582, 0
		}, {
			2, 0, 247, 37, 405, 0
		}, {
			0, 0, 275, 22, 430, 0
		}, {
			2, 0, 145, 24, 247, 0
		}, {
			0, 0, 156, 29, 280, 0
		}, {
			2, 1, 510, 62, 405, 1, 247, 1, 145, 1, 9, 0
		}, {
			1, 1, 510, 90, 405, 1, 247, 1, 145, 1, 9, 0
		}, {
			0, 0, 13, 99, 156, 1, 280, 1, 430, 1, 582, 1, 704, 0
		}, {
			1, 0, 6, 78, 145, 1, 247, 1, 405, 1, 510, 0
		}, {
			0, 1, 704, 78, 582, 1, 430, 1, 280, 1, 156, 1, 13, 0
		}, {
			2, 0, 6, 62, 145, 1, 247, 1, 405, 1, 510, 0
		}
	};

	/**
	 * Five rows of seven. In every row, column 4 is larger than column 3. All values stay below
	 * Short.MAX_VALUE of 32767, so the literals need no casts.
	 */

	/**
	 * Rows used when mode is 0: column 0 feeds courseIndex, column 1 feeds playerIndex and
	 * carSelect, and column 2 feeds targetIndex and carIcons.
	 */

	/**
	 * Rows are read as [courseIndex, playerIndex, targetIndex] per stage; the last row is the
	 * final stage.
	 */
	private final short storyTable[][] =
	{

		{
			0, 0, 1, 15674, 16954, 1000, 500
		}, {
			0, 0, 2, 15674, 16954, 1200, 500
		}, {
			2, 3, 4, 13019, 14309, 800, 400
		}, {
			3, 0, 5, 7615, 9434, 800, 400
		}, {
			4, 0, 6, 7844, 9020, 800, 400
		}
	};

	/**
	 * In every row, column 6 is exactly half of column 5; for example, 1500 gives 750.
	 */
	private final short courseTable[][] =
	{

		{
			0, 0, 0, 16480, 17412, 2000, 1000
		}, {
			1, 0, 0, 15799, 16584, 2000, 1000
		}, {
			5, 0, 0, 14139, 14768, 1500, 750
		}, {
			6, 0, 0, 13331, 14041, 2000, 1000
		}, {
			7, 0, 0, 14139, 14768, 1500, 750
		}, {
			8, 0, 0, 13331, 14041, 2000, 1000
		}
	};

	/**
	 * Column 0 numbers 9 to 18 are interleaved with rows that start 0, 2 or 3. Column 6 is always
	 * half of column 5.
	 */

	/**
	 * Column 0 gives the course index when the tutorial hands over to mode 2.
	 */

	/**
	 * Row chosen by the remapped stageIndex; its first element becomes courseIndex.
	 */

	/**
	 * Rows are indexed by stageIndex; column 2 holds the steering key read in mode 2 of
	 * setupGrid.
	 */
	private final short missionTable[][] =
	{

		{
			9, 0, 145, 2968, 3183, 550, 275
		}, {
			10, 0, 154, 2638, 2853, 500, 250
		}, {
			11, 0, 154, 2887, 3102, 400, 200
		}, {
			12, 0, 160, 2654, 2869, 200, 100
		}, {
			0, 0, 0, 15674, 16211, 2000, 1000
		}, {
			13, 0, 163, 3072, 3287, 500, 250
		}, {
			14, 0, 140, 3714, 3929, 500, 250
		}, {
			2, 0, 0, 15098, 15958, 1800, 900
		}, {
			15, 0, 110, 3392, 3607, 600, 300
		}, {
			16, 0, 130, 2314, 2529, 500, 250
		}, {
			3, 0, 0, 7615, 7830, 1400, 700
		}, {
			17, 0, 133, 3606, 3821, 750, 375
		}, {
			18, 0, 153, 2728, 2943, 600, 300
		}
	};

	/**
	 * Column 0 runs 19 to 42, continuing from missionTable. Column 1 is 0 in the first twelve rows
	 * and 1 in the last twelve, and column 2 is nonzero only where column 1 is 0. The largest
	 * value, 22360, still fits in a short.
	 */
	private final short challengeTable[][] =
	{

		{
			19, 0, 600, 4408, 4730, 1200, 800
		}, {
			20, 0, 400, 4730, 5053, 800, 500
		}, {
			21, 0, 600, 4408, 4730, 1200, 800
		}, {
			22, 0, 500, 6450, 6880, 1000, 700
		}, {
			23, 0, 600, 3548, 3763, 1200, 800
		}, {
			24, 0, 500, 4838, 5160, 1000, 650
		}, {
			25, 0, 2000, 10750, 11610, 3000, 2400
		}, {
			26, 0, 2500, 21500, 22360, 4000, 3000
		}, {
			27, 0, 2000, 17845, 18705, 3500, 2500
		}, {
			28, 0, 2500, 19565, 20425, 4000, 3000
		}, {
			29, 0, 2000, 21285, 22145, 3500, 2500
		}, {
			30, 0, 2000, 17630, 18490, 3500, 2500
		}, {
			31, 1, 0, 4085, 4408, 1000, 500
		}, {
			32, 1, 0, 4408, 4730, 1200, 600
		}, {
			33, 1, 0, 5053, 5483, 1100, 550
		}, {
			34, 1, 0, 4838, 5160, 1200, 600
		}, {
			35, 1, 0, 3655, 3978, 800, 400
		}, {
			36, 1, 0, 4838, 5160, 1000, 500
		}, {
			37, 1, 0, 17523, 18383, 4000, 3000
		}, {
			38, 1, 0, 19350, 20210, 4000, 3000
		}, {
			39, 1, 0, 20963, 21823, 3800, 2800
		}, {
			40, 1, 0, 17415, 18275, 3400, 2400
		}, {
			41, 1, 0, 20963, 21823, 3500, 2500
		}, {
			42, 1, 0, 17308, 18168, 3000, 2000
		}
	};

	/**
	 * Update count since loading finished; it drives the intro animation in paint, the input delay
	 * in updateSelection and the pulse in drawMessage.
	 */
	private int tick = 0;
	public String[] replayInfo;

	/**
	 * Holds bit values also found in bitMasks, plus a 0 at index 2 and 32768 at both indices 3 and
	 * 5. The 0 entry adds nothing when ORed, and ANDing any value with it always gives 0.
	 */

	/**
	 * Entry 3 is an action flag that is added to or removed from actionFlags for automatic
	 * steering and passed to both cars while they coast after the finish.
	 */
	private int[] keyMap = {8192, 16384, 0, 32768, 4096, 32768, 65536};

	/**
	 * Index into cars of the side the banner last announced as leading; painting updates it when
	 * the lead changes.
	 */
	int currentSide = -1;

	/**
	 * Frame counter for the lead banner: it rises by one per race frame, the banner shows while it
	 * is negative, and a new lead change is accepted only once it is above 20.
	 */
	int leadBannerTimer = 0;

	int messageIndex;
	private int targetIndex;

	/**
	 * Selects portraits, the time-trial record row, the carFlags word, and whether the speed
	 * hint is shown.
	 */
	private int playerIndex = 0;

	/**
	 * Selects the grid layout in setupGrid; in modes 1 and 2, applyCarFlags clears the
	 * second car's flags.
	 */
	private int mode = 0;
	private int courseIndex;
	private int stageIndex = 0;
	private int introState;
	int overlayX;
	int overlayY;
	private int carClass;
	int timeRule;
	private int linkedMissionState = 0;
	private int stepCount = 0;

	/**
	 * While 1 in state 5, the pause dialog cannot be opened; key 65536 clears it, and the last
	 * step of state 33 sets it.
	 */
	private int tutorialEndShown = 0;
	private int countdownTimer = 0;
	private int countdownActive = 0;
	private int tutorialPage = 0;
	private int holdTimer;
	private int waitTicks;
	private int scrollStep;

	/**
	 * Indexed by stepCount minus 3 while stepCount runs 3 to 7, and the closing panel reads row 5,
	 * so it needs at least six rows.
	 */
	private String[][] tutorialLines = null;

	/**
	 * Ascends, with consecutive entries differing by 1, 4, 3 and 3.
	 */

	/**
	 * Maps a stage index to a linked stage; a reverse search of this array turns a linked stage
	 * back into a mode 0 stage.
	 */

	/**
	 * Remaps stageIndex before the missionTable lookup in states 30 and 31.
	 */
	private int[] linkedMissions = new int[] {0, 1, 5, 8, 11};
	private String[] missionPrompt = null;
	private String[] tutorialPrompt = null;
	private int tableCount = 1;
	private String[][] carNames;

	/**
	 * Also used to test whether the rival's position is visible, for culling.
	 */

	/**
	 * Rig that every shot aims through setView, setViewRolled and setZoom; it is reset whenever
	 * the cars are placed again or a new camera segment starts.
	 */
	private HeadingTracker cameraRef = null;
	private TrackMap track = null;

	/**
	 * Indexed by the clamped map type, 0 or 1, so all map types above 0 share one TrackMap.
	 */
	private TrackMap[] trackCache = null;

	/**
	 * The live race cars: index 0 is the player and must exist; index 1 is the rival and may be
	 * null.
	 */

	/**
	 * Active racers: index 0 is the player, and index 1 is the opponent or null when targetIndex
	 * is -1.
	 */

	/**
	 * cars[0] is dereferenced everywhere and must be non-null; cars[1] is optional, and the camera
	 * loops only touch slots 0 and 1.
	 */
	private Car[] cars = new Car[2];

	/**
	 * Spare car instances; index 1 is copied from carTemplates to become the time-trial ghost.
	 */

	/**
	 * Persistent Car objects that are reused across races by copying from carTemplates, so cars[]
	 * never needs fresh allocations.
	 */
	private Car[] carSlots = null;

	/**
	 * Input bitmask built each race frame; 0x2000 and 0x4000 are the two steering directions. It
	 * is cleared after control so nothing carries over.
	 */
	private int actionFlags;
	private int fadeLevel;

	/**
	 * Frame delay used before dialog input and as the post-finish coast length; it is reused by
	 * several states.
	 */
	private int delayFrames;
	private String[] dialogLines;
	private int[][] dialogInfo;
	private String[] dialogParts;
	private int dialogId;
	private int dialogLine;
	private int dialogPos;
	private boolean isFirstTalk;
	private boolean raceFinished;
	private boolean racePaused;
	private boolean showIntro;
	boolean raceOver;

	/**
	 * Consecutive frames for which sideOf reported the player's heading as negative; nonzero
	 * enables assisted steering.
	 */
	private int offTrackFrames;
	private boolean timerRunning;
	private boolean hitFlag;
	private int driftFrames;
	private boolean dialogOpen;
	private boolean showHud;

	/**
	 * Raised on most dialog transitions and on a view mode change.
	 */

	/**
	 * When true, the next paint clears the whole screen and redraws the static HUD; the end of
	 * paintRace leaves it true only while fadeLevel is above zero.
	 */
	public boolean dirty = false;

	/**
	 * Smoothed look-ahead point in 4096-scaled units, halved toward the new target each frame.
	 */

	/**
	 * Reference point for the minimap window and car markers, in the same units as track.bounds
	 * (car positions are multiplied by 4096 before being compared with it).
	 */
	private int mapCenterX;
	private int mapCenterZ;

	boolean pauseRequested = false;
	int dialogType = 0;
	int flashCount = 0;
	private int dialogSelected;

	private String[] actionLabels = null;
	private boolean replayPlaying;

	/**
	 * Best qualifying time from earlier time-trial runs; a run at or under it replaces the ghost.
	 */
	private int ghostTime;
	private int camera_X0;
	private int camera_Y0;

	/**
	 * Chosen exit path (0 or 1) handed to the later states 21, 30 and 31.
	 */
	private int menuChoice;
	private String[] retryPrompt = null;
	/**
	 * An M3G Transform, which wraps a 4x4 matrix; the field stays null until an object is
	 * assigned.
	 */

	/**
	 * Y-axis rotation built when a type 2 camera segment starts; later frames of that segment
	 * reuse it to turn the car's heading.
	 */
	private Transform rotation;

	/**
	 * Camera point kept between frames; it is created on first use and then rebuilt or eased by
	 * updateFollowCamera.
	 */
	private Vec3 focusPoint;

	/**
	 * The constants in the groups below repeat values across groups: spriteHeight and atlasHeight
	 * both hold 3, and hitboxBottom, gridStep and reflectionSize all hold 0.
	 */

	/**
	 * Tile, atlas, frame, sprite, hitbox and grid sizes are all final ints set once per instance
	 * during construction.
	 */
	private final int tileCols = 0;
	private final int tileRows = 1;
	private final int atlasWidth = 2;
	private final int atlasHeight = 3;

	private final int frameWidth = 4;
	private final int frameHeight = 5;
	private final int originX = 6;
	private final int originY = 7;
	private final int spriteWidth = 8;
	private final int spriteHeight = 3;

	private final int hitboxLeft = 4;
	private final int hitboxTop = 5;
	private final int hitboxRight = 6;
	private final int hitboxBottom = 0;

	private final int gridCols = 1;
	private final int gridRows = 2;

	private final int gridStep = 0;
	private final int gridPad = 1;

	/**
	 * Camera segment used by updateFollowCamera; a negative value means none is chosen yet, so the
	 * next call takes segment 1 and treats it as a new zone.
	 */
	private int segmentIndex;

	/**
	 * Read by updateFollowCamera: 1 pins segment 0, 2 to 4 switch to shots 0 to 2 of
	 * updateCameraShot, and any other value follows the track's camera segments.
	 */
	private int cameraPreset;
	private String[] scrollLines;

	/**
	 * Advances one per replay frame while text lines are set, and is checked against viewHeight
	 * and the row height.
	 */

	/**
	 * Scroll offset in pixels for the name list in state 12; a negative value shows the time and
	 * record rows instead.
	 */
	private int scrollPos;
	private int[] scrollLineStyles;

	/**
	 * Segment around which replay and tutorial cars stay visible, and the segment the track is
	 * rendered from.
	 */

	/**
	 * Track position recorded by the last camera update; a type 0/1 camera segment whose column 8
	 * is 1 replaces it with the segment's anchor position.
	 */
	private int segmentRef;
	private boolean animating;
	private int skidSound;

	/**
	 * Skid sound to use this frame (10), or -1 when no skid applies.
	 */
	private int skidCandidate;

	/**
	 * Consecutive skid-candidate frames; reset to -1, so a skid sound starts only after several
	 * frames in a row.
	 */
	private int skidFrames;

	/**
	 * Frames since the skid loop started, counting down from 30; the loop cannot be stopped until
	 * this falls below 25.
	 */
	private int skidCooldown;
	private boolean skidPlaying;
	private int finishTime;

	/**
	 * Collision slide total during the race; at the end it is turned into a score from the slide
	 * and the time saved.
	 */
	private int bonusTotal;
	private int bonusStep;
	private int isNew;

	/**
	 * Used as the race clock: it rises by 10 or 12 per frame, launches the cars when it steps onto
	 * 0, and is stored as the finish time.
	 */
	private int raceClock;
	private int camera_angle;

	/**
	 * Time limit compared with the clock; checkpoints and combo banking can raise it.
	 */
	private int timeLimit;

	/**
	 * Race outcome: 1 for a time-out, 2 when the player wins or finishes alone, 3 for the other
	 * side of the line test, and 7 for the mode 3 variant.
	 */
	private int raceResult;

	/**
	 * Rank index from the finish time; added to scoreGrade to give rankScore.
	 */
	private int timeGrade;
	private int scoreGrade;
	private int rankScore;

	private String[] modeNames = null;

	/**
	 * A single row holding the same six values as keyMap less one of its two 32768 entries,
	 * with the order changed after index 2.
	 */
	private final int[][] defaultKeys = new int[][] {
		{8192, 16384, 0, 65536, 4096, 32768}
	};

	int tileSize = 0;
	int flashCountUnused;
	/**
	 * Equals 1/4096, so multiplying by it is the same as dividing by 4096; for example, 8192
	 * becomes 2.0F.
	 */
	float scaleFactor = 0.00024414062F;

	Image skyImage = null;
	/**
	 * Two images per sky type: even index for normal direction, odd for a reversed track; six
	 * entries cover sky types 0 to 2.
	 */
	static Image[] skyImages = null;
	/**
	 * Static and explicitly null, so one Image array is shared by every instance and must be
	 * created before any element is read.
	 */
	static Image[] images = null;
	int imageIndex = 0;

	/**
	 * Every instance allocates 1560 + 768 + 384 + 1560 = 4272 zeroed shorts here, which comes to
	 * 8544 bytes. overlayBuffer is exactly twice the length of extraBuffer.
	 */

	/**
	 * Each short buffer is allocated with the instance, so none is null.
	 */
	/**
	 * Each staging buffer is overwritten on every updateTrackMeshes call and must hold its limit
	 * times 12 shorts (4 vertices times XYZ), for example 130 * 12 = 1560 for stripBuffer.
	 */
	short[] stripBuffer = new short[1560];
	short[] overlayBuffer = new short[768];
	short[] extraBuffer = new short[384];
	/**
	 * Must be at least as long as the largest padding copy: 1560 shorts when the strip has no
	 * quads, and the full length of overlayVertices or extraVertices when those have none.
	 */
	short[] zeroBuffer = new short[1560];
	/**
	 * renderScene reads only the low four bits, and adds the sprite 8 overlay when they equal 1.
	 */
	public int modeFlags;

	/**
	 * Starts at -1, while loadedId starts at 0, so the two begin unequal.
	 */

	/**
	 * Sound started by updateMenu; -1 means none is marked as playing. In that case state 0 starts
	 * sound 2, and leaving for phase 2 stops the sound and sets this back to -1.
	 */

	/**
	 * A negative value means no sound.
	 */
	int soundId = -1;
	int loadedId = 0;

	/**
	 * The mesh slots are final, while meshCount and meshIndex below stay mutable.
	 */
	private final int meshSlotA = 8;
	/**
	 * 255 is the largest value an unsigned byte can hold.
	 */
	private final int meshSlotB = 255;
	int meshCount = 0;
	int meshIndex = 0;

	/**
	 * Set to 1 after a value change, 2 after a row or state change, and -1 after loading.
	 */

	/**
	 * Set to 1 when only the cursor moved and to 2 after a confirm or an option change.
	 */
	private int redrawFlag;
	public int meshSize = 0;

	/**
	 * The camera, light, fog, shadow, reflection, blur and glow settings are final ints fixed per
	 * instance during construction.
	 */
	private final int cameraFov = 4;
	private final int cameraNear = 0;
	private final int cameraFar = 16;
	private final int cameraAspect = 32;

	private final int lightCount = 96;
	private final int lightIndex = 48;

	private final int ambientLevel = 0;
	private final int fogStart = 1;
	private final int fogEnd = 2;
	private final int fogDensity = 3;
	private final int shadowLevel = 4;
	private final int shadowSize = 5;

	private final int reflectionLevel = 0;
	private final int reflectionSize = 0;

	private final int blurLevel = 1;
	private final int blurSize = 2;

	private final int glowLevel = 3;
	private final int glowSize = 4;

	/**
	 * These start at -1, a value no array index can take, whereas speedBadgeTime starts at 0.
	 */

	/**
	 * Effect handles below are -1 when no effect is shown and are passed to removeEffect before
	 * they are replaced.
	 */
	int speedBadgeEffect = -1;
	int speedBadgeLevel = -1;
	int driftEffect = -1;
	int crashEffect = -1;
	int boostEffect = -1;

	int airEffect = -1;
	int crashFrames = -1;
	int lastHintTime = -1;
	int iconBTimer;
	int speedBadgeTime = 0;
	int lastIconDist;
	int lastIconDist2;

	/**
	 * All five byte buffers and the six cell arrays below have length 6, so one index from 0 to 5
	 * reaches matching entries in each.
	 */

	/**
	 * Each byte buffer is allocated with the instance, so none is null.
	 */

	/**
	 * Parallel per-cell arrays: cellState is the state (0 means free), cellMode the render
	 * mode, cellRow the row index into GameMain.parsedRecords, cellTicks a step counter and
	 * cellRevealed a reveal index.
	 */
	byte[] cellState = new byte[6];
	byte[] cellMode = new byte[6];
	byte[] cellRow = new byte[6];
	byte[] cellTicks = new byte[6];
	byte[] cellRevealed = new byte[6];

	/**
	 * These int arrays start zeroed; before indexing, each must hold at least as many
	 * entries as the largest index used.
	 */

	/**
	 * cellSizes holds one 4-bit size per tile and is read by drawCellRow as sizes. cellSpacing is passed
	 * there as the tile spacing and cellAngle as the direction argument. cellParam holds jitter ranges
	 * or a reveal counter, depending on the mode.
	 */
	int[] cellSizes = new int[6];
	int[] cellX = new int[6];
	int[] cellY = new int[6];
	int[] cellSpacing = new int[6];
	int[] cellParam = new int[6];
	int[] cellAngle = new int[6];

	/**
	 * Row i of cellOffX and of cellOffY each holds six further ints, all starting at 0.
	 */

	/**
	 * Arrays of int arrays; in Java each row can have its own length, and here each row is
	 * allocated with the array.
	 */

	/**
	 * Per-cell, per-tile pixel jitter added to each tile's draw position; indexed as [cell][tile],
	 * and cleared for six tiles.
	 */
	int[][] cellOffX = new int[6][6];
	int[][] cellOffY = new int[6][6];

	/*
	 * The field initializers above give the fixed lookup tables of
	 * bytes, shorts and ints, string arrays that start as null, counters, cursor and HUD values, short
	 * scratch buffers and an M3G Background; they run each time an instance is created.
	 * Several numeric tables continue one another's numbering, as noted on each table. The mask tables
	 * share the same single-bit values.
	 */

	/**
	 * The body is empty, so construction consists only of the field initializers, which run in
	 * textual order before this body. Each new instance therefore rebuilds every table, buffer and
	 * Background, while the static centerX stays shared.
	 */
	public GameMenu()
	{
	}

	/*
	 * Drives a front-end menu as a two-level state machine. topMode selects the top-level mode, and in
	 * mode 2, subView selects one of eight sub-views; each sub-view has an update handler called from
	 * switchSubView and a painter called from paintPage. update() computes shared screen geometry and
	 * puts topMode at 255, after which getState runs a one-time setup and moves to mode 2. Each sub-view
	 * handler returns the phase to run next. A change of phase resets the shared tick counters and
	 * sets state to 255, so the next handler starts at its setup step. loadConfig parses the text
	 * tables and loads the core images that later phases use, and updateMenu can play an opening
	 * animation before showing the menu.
	 */

	public void update() {
		// Renderer is set up for the current view size before the geometry fields are derived from
		// the same GameMain values.
		Renderer.initialize(GameMain.viewWidth, GameMain.viewHeight);
		viewWidth = GameMain.viewWidth;
		viewHeight = GameMain.viewHeight;
		screenWidth = GameMain.viewWidth;
		screenHeight = GameMain.viewHeight;
		// Screen size equals view size here, so the edges reduce to 0 and the full extent. For
		// example, a 176 by 208 view gives centerX 88, clipX 0, 176 stored in screenRight, centerY
		// 104, clipY 0 and bottomY 208.
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		clipX = centerX - viewWidth / 2;
		screenRight = centerX + viewWidth / 2;
		clipY = centerY - viewHeight / 2;
		bottomY = centerY + viewHeight / 2;
		this.random = new Random();
		this.textLineHeight = GameMain.lineHeight;
		// Half the line height, rounded down by integer division; a height of 15 gives 7.
		this.halfTextLineHeight = (this.textLineHeight / 2);
		GameMain.setFont(GameMain.smallFont);
		// Resetting to 255 makes the next getState call run the setup branch again, and makes
		// render skip drawing until it has.
		this.topMode = 255;
	}

	public void reset() {
	}

	public int getState() {
		// The switch is on the top-level mode. The method always returns 0, so callers get no
		// information from the result.
		switch (this.topMode) {
			case 1:
				if (KeyInput.isPressed(2)) {
					// Cycles 0, 1, 2 and back to 0 on each press of key 2.
					this.cameraView = ((this.cameraView + 1) % 3);
					System.out.println("gSvLastView " + this.cameraView);
				}
				break;
			case 2:
				switchSubView();
				break;
			case 255:
				// mesh data that is built here but not used
				int[] outerPositions = new int[12];
				outerPositions[0] = -50;
				outerPositions[1] = 100;
				outerPositions[3] = 50;
				outerPositions[4] = 100;
				outerPositions[6] = 50;
				outerPositions[9] = -50;
				short[] stripIndices = new short[6];
				stripIndices[0] = 1;
				stripIndices[1] = 4;
				stripIndices[3] = 1;
				stripIndices[4] = 2;
				stripIndices[5] = 3;
				short[] outerTexCoords = new short[8];
				outerTexCoords[2] = 63;
				outerTexCoords[4] = 63;
				outerTexCoords[5] = 63;
				outerTexCoords[7] = 63;
				int[] innerPositions = new int[12];
				innerPositions[0] = -30;
				innerPositions[1] = 100;
				innerPositions[3] = 30;
				innerPositions[4] = 100;
				innerPositions[6] = 30;
				innerPositions[9] = -30;
				short[] innerTexCoords = new short[8];
				innerTexCoords[2] = 77;
				innerTexCoords[4] = 77;
				innerTexCoords[5] = 127;
				innerTexCoords[7] = 127;
				// Fog is configured and loadSaveData is run only when Renderer reports ready; the
				// transition and the move to mode 2 happen either way.
				if (Renderer.ready) {
					Renderer.fog.setLinear(1.5F, 20000.0F);
					Renderer.fog.setColor(16777215);
					this.loadSaveData();
				}

				GameMain.startTransition(1, 0, 100);
				this.topMode = 0;
				this.topMode = 2;
				// Leaving with state 255 means the first sub-view paints black until a handler
				// sets another state.
				this.state = 255;
		}

		return 0;
	}

	public void render(Graphics screen) {
		// The mask matches every topMode from 240 to 255, so nothing is drawn while the setup in
		// mode 255 is pending.
		if ((this.topMode & 240) == 240) return;
		switch (this.topMode) {
			case 2:
				int page = 0;
				// Any positive GameMain.redrawFrames selects page 1; zero or a negative value
				// selects page 0.
				if (GameMain.redrawFrames > 0) {
					page = 1;
				}

				paintPage(screen, page);
		}
	}

	public void switchSubView() {
		// 99 is the result for an unknown subView, since no case assigns it.
		int nextPhase = 99;
		switch (this.subView) {
			case 0:
				nextPhase = loadConfig();
				break;
			case 1:
				nextPhase = updateMenu();
				break;
			case 2:
				nextPhase = updateSelection();
				break;
			case 3:
				nextPhase = updateState();
				break;
			case 4:
				nextPhase = updateReplayPicker();
				break;
			case 5:
				nextPhase = updateRecords();
				break;
			case 6:
				nextPhase = updateHelp();
				break;
			case 7:
				nextPhase = updateOptions();
		}

		// Only a real phase change resets the shared counters, sets state 255 so the new handler
		// starts with its setup step, and requests garbage collection. A handler that returns its
		// own phase keeps running with its counters intact.
		if (this.subView != nextPhase) {
			subTick = 0;
			tickCounter = 0;
			this.state = 255;
			this.subView = nextPhase;
			System.gc();
		}
	}

	public void paintPage(Graphics screen, int page) {
		try {
			if (this.state != 255) {
				switch (this.subView) {
					case 0:
						paintIntro(screen, page);
						break;
					case 1:
						paint(screen, page);
						break;
					case 2:
						paintSelection(screen, page);
						break;
					case 3:
						paintRace(screen, page);
						break;
					case 4:
						paintReplayPicker(screen, page);
						break;
					case 5:
						paintRecords(screen, page);
						break;
					case 6:
						paintInfo(screen, page);
						break;
					case 7:
						drawMenu(screen, page);
				}

			} else {
				// While a sub-view is still in state 255, the whole view is cleared to black
				// instead of calling its painter.
				screen.setClip(0, 0, GameMain.viewWidth, GameMain.viewHeight);
				screen.setColor(0);
				screen.fillRect(0, 0, GameMain.viewWidth, GameMain.viewHeight);
			}

			// The flag passed to drawSoftKeys is true only in phase 3 at states 5, 6 or 7.
			GameMain.drawSoftKeys(screen, (this.subView == 3 && (this.state == 5 || this.state == 6 || this.state == 7)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int loadConfig() {
		// Returns 1 when every section and image has loaded, which moves switchSubView to phase 1.
		// On any exception it returns 0, phase 0 is kept, and the whole load is repeated on the
		// next call.
		int result = 0;
		this.state = 255;

		try {
			byte[] data = StoreIo.readResource("init.txt");
			// The file is split on '^' into sections that are read strictly in order. Flat lists
			// split on '|'; nested tables split into groups on '~' and then each group on '|'. A
			// missing section throws an index exception that lands in the catch below.
			String[] sections = splitString(new String(data, "UTF-8"), '^');
			// 从第 2 段开始读取
			int index = 1;
			// index is raised to 2 before the first read, so sections 0 and 1 are skipped and
			// menuItems comes from sections[2].
			index++;
			this.menuItems = splitString(sections[index], '|');
			index++;
			this.okItems = splitString(sections[index], '|');
			index++;
			this.modeNames = splitString(sections[index], '|');
			index++;
			String[] groups = splitString(sections[index], '~');
			index++;
			this.optionLabels = new String[groups.length][];
			for (int i = 0; i < groups.length; ++i) {
				this.optionLabels[i] = splitString(groups[i], '|');
			}

			groups = null;
			this.labels = splitString(sections[index], '|');
			index++;
			// 末尾追加"更多游戏"一项
			String[] withMore = new String[this.labels.length + 1];
			for (int i = 0; i < this.labels.length; i++) {
				withMore[i] = this.labels[i];
			}
			withMore[withMore.length - 1] = "更多游戏";
			this.labels = withMore;

			groups = splitString(sections[index], '~');
			index++;
			this.carNames = new String[groups.length][];
			for (int i = 0; i < groups.length; ++i) {
				this.carNames[i] = splitString(groups[i], '|');
			}

			this.names = splitString(sections[index], '|');
			index++;
			groups = splitString(sections[index], '~');
			index++;
			this.courseNames = new String[groups.length][];
			for (int i = 0; i < groups.length; ++i) {
				this.courseNames[i] = splitString(groups[i], '|');
			}

			groups = null;
			groups = splitString(sections[index], '~');
			index++;
			this.missionTexts = new String[groups.length][];
			for (int i = 0; i < groups.length; ++i) {
				this.missionTexts[i] = splitString(groups[i], '|');
			}

			groups = null;
			groups = splitString(sections[index], '~');
			index++;
			this.challengeTexts = new String[groups.length][];
			for (int i = 0; i < groups.length; ++i) {
				this.challengeTexts[i] = splitString(groups[i], '|');
			}

			groups = null;
			this.actionLabels = splitString(sections[index], '|');
			index++;
			this.retryPrompt = splitString(sections[index], '|');
			index++;
			this.missionPrompt = splitString(sections[index], '|');
			index++;
			this.tutorialPrompt = splitString(sections[index], '|');
			index++;
			this.listItems = splitString(sections[index], '~');
			index++;
			if ("示例头文字D~疾风骤雨~ ~版本:1.0.0~ ~©EXAMPLE~©SAMPLESOFT~ ~发行商:~示例移动中国~地区独家发行~示例移动是示~例网旗下知名~手机游戏品牌~   示例网~(Nasdaq: XMPL)~是中国手机娱乐~先锋门户和中国~领先的2.5G无线~增值服务提供商~ ~www.~games.example~ ~客服电话:~000-~00000000~service@~games.example~ ~开发商:~株式会社示例~非常感谢~您的使用！~ ~版权许可：~马自达汽车公司~日产汽车公司~丰田汽车公司~ ~改编自漫画~《头文字D》~作者~山田太郎~连载于~讲谈社~《周刊少年》~©山田太郎~/讲谈社~ ~本软件使用~DynaFont。~DynaFont是~DynaComware~Taiwan Inc.~的注册商标。~"
					!= null) {
				this.listItems = splitString("示例头文字D~疾风骤雨~ ~版本:1.0.0~ ~©EXAMPLE~©SAMPLESOFT~ ~发行商:~示例移动中国~地区独家发行~示例移动是示~例网旗下知名~手机游戏品牌~   示例网~(Nasdaq: XMPL)~是中国手机娱乐~先锋门户和中国~领先的2.5G无线~增值服务提供商~ ~www.~games.example~ ~客服电话:~000-~00000000~service@~games.example~ ~开发商:~株式会社示例~非常感谢~您的使用！~ ~版权许可：~马自达汽车公司~日产汽车公司~丰田汽车公司~ ~改编自漫画~《头文字D》~作者~山田太郎~连载于~讲谈社~《周刊少年》~©山田太郎~/讲谈社~ ~本软件使用~DynaFont。~DynaFont是~DynaComware~Taiwan Inc.~的注册商标。~",
						'~');
			}

			groups = splitString(sections[index], '~');
			index++;
			this.tutorialLines = new String[groups.length][];
			for (int i = 0; i < groups.length; ++i) {
				this.tutorialLines[i] = splitString(groups[i], '|');
			}

			groups = null;
			groups = splitString(sections[index], '~');
			index++;
			loadingTexts = new String[groups.length][];
			for (int i = 0; i < groups.length; ++i) {
				loadingTexts[i] = splitString(groups[i], '|');
			}

			groups = null;
			messages = splitString(sections[index], '|');
			index++;
			this.hints = splitString(sections[index], '|');
			index++;
			groups = splitString(sections[index], '~');
			index++;
			this.rules = new String[groups.length][];
			for (int i = 0; i < groups.length; ++i) {
				this.rules[i] = splitString(groups[i], '|');
			}

			groups = null;
			// Core image slots 0, 1, 2, 3 and 6 are loaded here; releaseUnusedImages keeps these
			// along with 5 and 7.
			this.loadImageSlot(0, "/if0", true);
			this.loadImageSlot(1, "/if1", true);
			this.loadImageSlot(2, "/if2", true);
			this.loadImageSlot(3, "/soft", true);
			this.loadImageSlot(6, "/kabegami", true);
			this.helpLines = splitString(new String(StoreIo.readResource("/help.txt"), "UTF-8"), '^');

			// One choice index per optionLabels group, all starting at 0.
			this.choiceIndices = new int[this.optionLabels.length];
			result = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public void paintIntro(Graphics screen, int page) {
	}

	public void releaseUnusedImages() {
		for (int slot = 0; slot < GameMain.images.length; ++slot) {
			// Slots 0, 1, 2, 3, 5, 6 and 7 keep their images; every other slot is cleared so its
			// image can be collected.
			if ((slot != 0) && (slot != 1) && (slot != 2) && (slot != 3) && (slot != 6) && (slot != 5) && (slot != 7)) {
				GameMain.images[slot] = null;
			}
		}

		System.gc();
	}

	public int updateMenu() {
		// next stays 1 to keep this phase; any other value is returned to switchSubView as the
		// phase to enter.
		int next = 1;
		int keys = KeyInput.pressedKeys;
		// Keys are ignored after tick is reset until tick reaches 6.
		if (this.tick > 5) {
			handleKey(keys);
		}

		switch (this.state) {
			case 0:
				// loadingTexts must hold at least one group, which loadConfig provides; with an empty
				// table this modulo would throw an ArithmeticException.
				loadingTextIndex = (loadingTextIndex + 1) % loadingTexts.length;
				if (this.animFrames != null) {
					for (int i = 0; i < this.animFrames.length; ++i) {
						for (int j = 0; j < this.animFrames[i].length; ++j) {
							this.animFrames[i][j] = null;
						}

						this.animFrames[i] = null;
					}

					this.animFrames = null;
				}

				this.loadImageSlot(2, "/if2", true);
				this.loadImageSlot(3, "/soft", true);
				this.loadImageSlot(6, "/kabegami", true);
				GameMain.setProgress(10, 100);
				this.loadImageSlot(0, "/if0", true);
				this.loadImageSlot(1, "/if1", true);
				this.loadImageSlot(5, "/font", true);
				GameMain.setProgress(30, 100);
				this.loadImageSlot(7, "/modetitle", true);
				this.loadImageSlot(8, "/bg", true);
				GameMain.setProgress(40, 100);
				this.loadImageSlot(9, "/t", true);
				this.loadImageSlot(10, "/tlogo", true);
				this.loadImageSlot(11, "/c", true);
				GameMain.setProgress(70, 100);
				this.loadImageSlot(14, "/plate01", true);
				this.loadImageSlot(78, "/replay", true);
				GameMain.setProgress(100, 100);
				GameMain.setSoftKeyIds(-1, -1);
				this.tick = 0;
				// On every entry after the first, tick starts at 20, so the soft key in state 1
				// appears on the next frame instead of after tick counts past 20 from 0.
				if (this.introDone == 1) this.tick = 20;
				this.introDone = 1;
				this.state = 1;
				// Sound 2 is started only if no sound is marked as playing.
				if (this.soundId == -1) {
					this.soundId = 2;
					SoundPlayer.play(this.soundId, 0);
					this.loadedId = 0;
				}

				break;
			case 1:
				if (this.tick > 20) {
					GameMain.setSoftKeyIds(-1, 4);
				}

				if (this.redrawFlag >= 0) this.redrawFlag = -1;

				break;
			// States 2, 3, 4, 7 and 8 leave the menu for phases 6, 5, 2, 7 and 4 respectively.
			// State 4 also clears the selection fields and marks no target with -1.
			case 2:
				GameMain.setSoftKeyIds(-1, -1);
				next = 6;
				break;
			case 3:
				GameMain.setSoftKeyIds(-1, -1);
				next = 5;
				break;
			case 4:
				next = 2;
				this.stageIndex = 0;
				this.playerIndex = 0;
				this.targetIndex = -1;
				GameMain.setSoftKeyIds(-1, -1);
				break;
			case 5:
				GameMain.setSoftKeyIds(5, 0);
				break;
			case 7:
				GameMain.setSoftKeyIds(-1, -1);
				next = 7;
				break;
			case 8:
				next = 4;
				GameMain.setSoftKeyIds(-1, -1);
				break;
			case 9:
				GameMain.setSoftKeyIds(-1, 0);
				break;
			case 12:
				this.openingFrame += 1;
				// openingFrame advances one step per call. Once it reaches the last sequence index, for
				// example 9 with ten sequences, every image slot is emptied and state 0 reloads
				// the menu images.
				if (this.openingFrame >= this.animFrames.length - 1) {
					this.state = 0;
					for (int slot = 0; slot < GameMain.images.length; ++slot) {
						GameMain.images[slot] = null;
					}

					System.gc();
				}
				break;
			case 255:
				// The opening animation is loaded only while GameMain.openingPending is set. That
				// flag is cleared below, so a later return to this setup step goes straight to
				// state 0.
				if (GameMain.openingPending) {
					// op.dat: total length, sequence count, per-sequence values, then the frame records
					byte[] data = StoreIo.readResource("/op/op.dat");
					int offset = 0;
					// The first four bytes give the data length that bounds the sequence loop.
					// They are followed by an unsigned sequence count and one signed byte per
					// sequence for frameCounts.
					int length = readInt(data, 0);
					offset += 4;
					int sequenceCount = data[offset++] & 255;
					this.frameCounts = new int[sequenceCount];
					int seq;
					for (seq = 0; seq < sequenceCount; ++seq) {
						this.frameCounts[seq] = data[offset++];
					}

					this.animFrames = new int[sequenceCount][][];
					// Each sequence is a two-byte frame count followed by six-byte frame records:
					// two signed bytes and two shorts. With 2 sequences the first header starts at
					// offset 7, and a sequence of 3 frames ends 2 + 18 bytes later, at offset 27.
					for (seq = 0; seq < sequenceCount && offset <= length - 1; ++seq) {
						short frameCount = readShort(data, offset);
						offset += 2;
						this.animFrames[seq] = new int[frameCount][4];
						for (int frame = 0; frame < frameCount; ++frame) {
							this.animFrames[seq][frame][0] = data[offset];
							++offset;
							this.animFrames[seq][frame][1] = data[offset];
							++offset;
							this.animFrames[seq][frame][2] = readShort(data, offset);
							offset += 2;
							this.animFrames[seq][frame][3] = readShort(data, offset);
							offset += 2;
						}
					}

					this.loadImageSlot(2, "/if2", true);
					this.loadImageSlot(3, "/soft", true);
					this.loadImageSlot(6, "/kabegami", true);
					loadingTextIndex = (loadingTextIndex + 1) % loadingTexts.length;
					GameMain.setProgress(0, 100);
					// Files op00 to op06 and op15 to op58 are loaded, with numbers below 10 padded
					// by a zero, into image slot n + 10. So op05 goes to slot 15 and op15 to slot
					// 25, while progress shows 2n.
					for (int n = 0; n < 59; ++n) {
						if ((n < 7) || (n > 14)) {
							GameMain.setProgress(n << 1, 100);
							String fileName = "";
							if (n < 10) {
								fileName = "op0" + n;
							} else {
								fileName = "op" + n;
							}

							fileName += ".png";
							GameMain.images[(n + 10)] = loadImage("/op/" + fileName);
						}
					}

					GameMain.setProgress(100, 100);
					GameMain.setSoftKeyIds(-1, 3);
				}
				// These resets run whether or not the animation was loaded.
				this.redrawFlag = -1;
				this.tick = 0;
				this.mode = 0;
				this.stageIndex = 0;
				this.stepCount = 0;
				this.linkedMissionState = 0;
				if (GameMain.openingPending) {
					GameMain.openingPending = false;
					this.state = 12;
					this.soundId = 2;
					SoundPlayer.play(this.soundId, 0);
					this.loadedId = 0;
				} else {
					this.state = 0;
				}
				break;
		}
		// tick advances only while staying in this phase. Leaving for phase 2 also stops the
		// current sound and marks none as playing.
		if (next != 1) {
			if (next == 2) {
				SoundPlayer.stopSound(this.soundId, false);
				this.soundId = -1;
			}
		} else {
			this.tick += 1;
		}
		return next;
	}

	/*
	 * Runs a menu screen through a per-tick update and a paint pass that share one integer state.
	 * State 255 loads images and restores the last selection, and state 1 is the selection menu.
	 * States 2 and 3 count down before leaving, 5 and 6 are yes/no dialogs, 9 is a scrolling text page
	 * and 12 plays a frame animation. In state 1, handleKey moves through the entry list, and
	 * handleAction (called by updateSelection) drives a cursor grid that moveCursor clamps and wraps per mode.
	 * updateSelection returns 2 to keep running and 1 or 3 to leave, and the chosen values stay in fields such
	 * as stageIndex, playerIndex and targetIndex.
	 */

	/**
	 * Handles one key code: in state 1 it moves entryIndex with a five-row window and dispatches the
	 * entry, in state 9 it scrolls text, and in states 5 and 6 it toggles and answers the yes/no
	 * prompt.
	 */
	public void handleKey(int key) {
		if (state == 1) {
			int entryCode = entryCodes[entryIndex];
			switch (key) {
				case 32768:// 下翻
					// Moving down past the last entry wraps to the top and resets the window; otherwise the
					// window follows once entryIndex reaches topEntry + 5, so topEntry 0 with entryIndex going
					// from 4 to 5 sets topEntry to 1.
					if (entryIndex < labels.length - 1) {
						++entryIndex;
						if (topEntry + 5 <= entryIndex) {
							++topEntry;
						}
						redrawFlag = 1;
					} else {
						entryIndex = 0;
						topEntry = 0;
					}
					break;
				case 4096:// 上翻
					if (entryIndex > 0) {
						--entryIndex;
						if (topEntry > entryIndex) {
							--topEntry;
						}
						redrawFlag = 1;
					} else {
						// Wrapping upward shows the last five entries; with 11 labels, topEntry becomes 6 and
						// entryIndex 10.
						entryIndex = labels.length - 1;
						topEntry = labels.length - 5;
					}
					break;
				case 262144:
					// The key is ignored during the first 20 ticks, before paint has drawn the menu text.
					if (tick <= 20) {
						return;
					}
					state = 5;
					confirmFocus = false;

					break;
				case 65536:
					int oldstate = state;
					// Entry codes 0 to 4 set mode and go to state 4, which updateMenu turns into a return of 2;
					// code 8 resets the text scroll before opening state 9, and code 10 opens the second
					// dialog, whose yes prepares the exit to the web page.
					switch (entryCode) {
						case 5:
							state = 8;
							break;
						case 6:
							state = 3;
							break;
						case 0:
							mode = 0;
							state = 4;
							break;
						case 1:
							mode = 1;
							state = 4;
							break;
						case 2:
							mode = 2;
							state = 4;
							break;
						case 3:
							mode = 3;
							state = 4;
							break;
						case 4:
							mode = 4;
							state = 4;
							break;
						case 7:
							state = 7;
							break;
						case 8:
							state = 9;
							listScroll = 0;
							break;
						case 9:
							state = 2;
							break;
						case 10:
							GameMain.setSoftKeyIds(5, 0);
							state = 6;
							confirmFocus = false;
							break;
						default:
							break;
					}
					// redrawFlag is raised only when the entry actually changed state; unknown codes leave
					// everything unchanged.
					if (oldstate != state) {
						redrawFlag = 2;
					}
					break;
				default:
					break;
			}
		} else if (state == 12) {
			// The animation exits only on key 262144, polled through KeyInput rather than taken from the
			// passed code; every image slot is dropped and System.gc is requested before state 0.
			if (KeyInput.isPressed(262144)) {
				this.state = 0;
				for (int i = 0; i < GameMain.images.length; i++) {
					GameMain.images[i] = null;
				}

				System.gc();
				return;
			}
			return;
		} else if (state == 9) {
			switch (key) {
				case 32768:
					// listScroll stays between 0 and listItems.length - 9, the same limit paint uses to
					// decide whether to show the down arrow.
					if (listScroll < listItems.length - 9) {
						listScroll++;
					}
					break;
				case 4096:
					if (listScroll > 0) {
						listScroll--;
					}
					break;
				case 262144:
					listScroll = 0;
					state = 1;
					GameMain.setSoftKeyIds(-1, 4);

					break;
			}
		} else if (state == 5 || state == 6) {
			switch (key) {
				case 4096:
				case 32768:
					this.confirmFocus = !this.confirmFocus;
					break;
				case 65536:
				case 131072:
					// With focus on the first choice, confirming sets GameMain.requestedScene to 255 and keeps the
					// dialog state; with focus on the second, control falls through to the cancel branch and
					// returns to the menu.
					if (this.confirmFocus) {
						if (this.state == 6) {
							BaseCanvas.prepareExit();
						}
						GameMain.requestedScene = 255;
						break;
					}
					// not confirmed: same as cancel
				case 262144:
					this.state = 1;
					GameMain.setSoftKeyIds(-1, 4);
					break;
			}
		}
		return;
	}

	/**
	 * Clears the whole screen to black, then draws only what the state needs: one animation frame in
	 * state 12, the text page in 9, a dialog in 5 or 6, and otherwise the intro and the three-entry
	 * menu.
	 */
	public void paint(Graphics g, int page) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (this.state == 255 || this.state == 0) {
			return;
		}
		if (this.state == 12) {
			g.setClip(0, 0, GameMain.designWidth, GameMain.designHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameMain.designWidth, GameMain.designHeight);
			// Frame 30 jumps straight to 48, and frameIndex is clamped so that a counter running past the
			// table keeps showing the last frame.
			if (this.openingFrame == 30) {
				this.openingFrame = 48;
			}
			int frameIndex = this.openingFrame;
			if (frameIndex > animFrames.length - 1) {
				frameIndex = animFrames.length - 1;
			}
			// Frame 82 is drawn on a white background instead of black.
			if (frameIndex == 82) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, GameMain.designWidth, GameMain.designHeight);
			}
			int[][] frame = animFrames[frameIndex];
			for (int i = 0; i < frame.length; i++) {
				if (frame[i][0] == 1) {
					int image = frame[i][1];
					int x = frame[i][2];
					int y = frame[i][3];
					if (GameMain.images[image + 10] != null) {
						g.drawImage(GameMain.images[image + 10], x, y, Graphics.HCENTER | Graphics.VCENTER);
					} else {
						// A frame whose image slot is empty is logged with its frame number and not drawn.
						System.out.println(new StringBuffer("time ").append(frameIndex).toString());
					}
				}
			}

			if (frameIndex > this.frameCounts.length - 1) {
				frameIndex = this.frameCounts.length - 1;
			}
			return;
		}
		// After tick 5 the slot 8 background is drawn and image 9 is revealed from the centre outward,
		// the clip widening by viewWidth/5 per tick. With viewWidth 240, tick 7 gives revealWidth = 96 and a
		// clip from x 72 to 168; from tick 10, revealWidth reaches 240 and no narrowing clip is set.
		if (tick > 5) {
			drawImageSlot(g, 8, 0, 0, Graphics.LEFT | Graphics.TOP);
			int revealWidth = (tick - 5) * (GameMain.viewWidth / 5);
			if (revealWidth < GameMain.viewWidth) {
				g.setClip((GameMain.viewWidth >> 1) - (revealWidth >> 1), 0, revealWidth, GameMain.viewHeight);
			}
			g.drawImage(GameMain.images[9], GameMain.viewWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
			g.setClip(0, 0, GameMain.viewWidth, GameMain.viewHeight);
		}
		if (tick > 10) {
			// Image 10 slides in from the right edge to the centre over five ticks; with viewWidth 240
			// it moves 24 pixels per tick, so tick 13 puts it at 168 and from tick 15 it stays at 120.
			int x = GameMain.viewWidth - (tick - 10) * ((GameMain.viewWidth >> 1) / 5);
			if (x < GameMain.viewWidth >> 1) {
				x = GameMain.viewWidth >> 1;
			}

			g.drawImage(GameMain.images[10], x, 144, Graphics.HCENTER | Graphics.TOP);
		}
		if (this.state == 9) {// 解说
			// Eight 25-pixel rows plus 20 pixels of padding give a 220-pixel panel, inset 10 pixels from
			// each side; the shift binds after the subtraction, so y is (viewHeight - h) / 2.
			int char_lines = 8; // lines per page
			int margin = 10;
			int height = 25;

			int textHeight = char_lines * height;
			int w = GameMain.viewWidth - margin * 2;
			int h = textHeight + 20;
			int y = GameMain.viewHeight - h >> 1;

			drawGradientPanel(g, margin, y, w, h, 0x202495);
			g.setColor(0xffffff);

			// The first line starts where the eight rows are vertically centred, moved down by half the
			// difference between the 20-pixel padding and the font height.
			int text_y = ((GameMain.viewHeight - textHeight) >> 1)
					+ ((20 - GameMain.lineHeight) >> 1);
			int startLine = this.listScroll;
			for (int j = 0; j < char_lines; j++) {
				g.drawString(this.listItems[j + startLine], GameMain.viewWidth >> 1,
						text_y, Graphics.HCENTER | Graphics.TOP);
				text_y += height;
			}

			int inflateXY = 7;
			// Scroll arrows are drawn only on every fourth tick, so they blink; inflateXY / 2 is 3 in
			// integer division.
			if (this.tick % 4 == 0) {
				int ay = (GameMain.viewHeight - h) >> 1;
				if (this.listScroll > 0) {
					GameMain.drawSprite(g, 2, 9, GameMain.viewWidth >> 1, ay - inflateXY / 2,
							Graphics.HCENTER | Graphics.BOTTOM);
				}
				ay = (GameMain.viewHeight + h) >> 1;
				if (this.listScroll < this.listItems.length - 9) {
					GameMain.drawSprite(g, 2, 10, GameMain.viewWidth >> 1, ay + inflateXY / 2,
							Graphics.HCENTER | Graphics.TOP);
				}
			}
		} else if (this.state == 5) {
			drawMessage(g, "\u7ed3\u675f\u6e38\u620f?");
		} else if (this.state == 6) {
			drawMessage(g, "\u9000\u51fa\u6e38\u620f\u6253\u5f00\u7f51\u9875?");
		} else {
			// The menu appears only after tick 20; the highlighted entry sits in a banner at row 256,
			// with its neighbours drawn just outside the banner's height.
			if (tick > 20) {
				int bannerY = 256;
				int bannerHeight = GameMain.spriteFrames[2][12][3];
				// The gap uses the banner frame height from spriteFrames[2][12][3], but never less than
				// one text line.
				bannerHeight = Math.max(bannerHeight, GameMain.lineHeight);

				GameMain.drawSprite(g, 2, 12, (GameMain.viewWidth >> 1), bannerY, Graphics.HCENTER | Graphics.VCENTER);
				g.setColor(0);
				// Entry code 10 gets its own colour: dark red in the banner and red as a neighbour.
				if (this.entryCodes[this.entryIndex] == 10) {
					g.setColor(0x940026);
				}
				g.drawString(this.labels[this.entryCodes[this.entryIndex]], (GameMain.viewWidth >> 1),
						bannerY + (GameMain.lineHeight >> 1), Graphics.HCENTER | Graphics.BOTTOM);
				g.setColor(0xFFFFFF);
				int lastIndex = entryCodes.length - 1;
				// Adding length - 1 before the modulo steps back one entry without going negative; with 11
				// entries and entryIndex 0 this gives 10.
				int index = (entryIndex + lastIndex) % entryCodes.length;
				int neighbourY = bannerY - (bannerHeight >> 1) - 2;
				if (this.entryCodes[index] == 10) {
					g.setColor(0xFF0000);
				}
				g.drawString(this.labels[this.entryCodes[index]], (GameMain.viewWidth >> 1),
						neighbourY, Graphics.HCENTER | Graphics.BOTTOM);
				g.setColor(0xFFFFFF);
				neighbourY = bannerY + (bannerHeight >> 1) + 2;
				index = (entryIndex + 1) % entryCodes.length;
				if (this.entryCodes[index] == 10) {
					g.setColor(0xFF0000);
				}
				g.drawString(this.labels[this.entryCodes[index]], (GameMain.viewWidth >> 1),
						neighbourY, Graphics.HCENTER | Graphics.TOP);
				g.setClip(0, 0, GameMain.viewWidth, GameMain.viewHeight);
				drawImageSlot(g, 11, centerX, GameMain.viewHeight, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
	}

	/**
	 * Draws a 95-pixel panel (three 25-pixel rows plus 20 pixels of padding) with the prompt on the
	 * first row and the two choices below it, the selected one in brackets.
	 */
	public void drawMessage(Graphics g, String message) {
		int boxHeight = 25 * 3 + 20;
		int y = GameMain.viewHeight - boxHeight >> 1;
		drawGradientPanel(g, 10, y, GameMain.viewWidth - 20, boxHeight, 0x202495);
		y += 10;
		drawShadowedText(g, message, centerX, y, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x800000, 0x400000);
		y += 25;
		for (int i = 0; i < 2; i++) {
			// the selected choice is bracketed and pulses
			if (confirmFocus && i == 0 || !confirmFocus && i == 1) {
				// The pulse value is a triangle wave over ten ticks: tick 0 gives 100, tick 5 gives 50,
				// and tick 10 is back at 100.
				drawFadedText(g, new StringBuffer("[").append(choices[i]).append("]").toString(), centerX, y + i * 25,
						Graphics.HCENTER | Graphics.TOP, 0xFF0000, Math.abs(tick * 10 % 100 - 50) + 50);
			} else {
				drawShadowedText(g, choices[i], centerX, y + i * 25, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x800000,
						0x400000);
			}
		}
	}

	/**
	 * Advances the menu by one tick and returns 2 to stay, 3 to start the chosen stage, or 1 after
	 * state 4; both leaving results clear the soft keys and stop the menu sound. Keys are handled
	 * only once tick exceeds 2.
	 */
	public int updateSelection() {
		int nextPhase = 2;
		if (tick > 2) {
			handleAction(KeyInput.pressedKeys);
		}
		switch (state) {
			case 1:
				try {
					// Each mode fills carIcons from its own selection: carIcons[0] holds the main choice and
					// carIcons[1] a table value or -1. carIcons[2] holds the value saved before the last
					// move; in modes 1 to 4 it is refreshed only while the cursor is on that move's row.
					switch (mode) {
						case 0:
							carIcons[0] = storyTable[selIndex][1];
							carIcons[1] = storyTable[selIndex][2];
							carIcons[2] = storyTable[prevSelIndex][2];
							carSelect = storyTable[selIndex][1];
							prevCarSelect = storyTable[prevSelIndex][1];
							break;
						case 1:
							carIcons[1] = -1;
							carIcons[0] = carSelect;
							if (cursorRow == 0) {
								carIcons[2] = prevCarSelect;
							}
							break;
						case 2:
							carIcons[1] = -1;
							carIcons[0] = modeSelect;
							if (cursorRow == 2) {
								carIcons[2] = prevModeSelect;
							}
							break;
						case 3:
							carIcons[1] = -1;
							carIcons[0] = modeSelect;
							if (cursorRow == 2) {
								carIcons[2] = prevModeSelect;
							}
							break;
						case 4:
							carIcons[1] = rivalTable[selIndex][2];
							carIcons[0] = carSelect;
							if (cursorRow == 0) {
								carIcons[2] = prevCarSelect;
							}
							if (cursorRow == 1) {
								carIcons[2] = rivalTable[prevSelIndex][2];
							}
							break;
					}

				} catch (Exception t) {
					t.printStackTrace();
				}

				break;
			case 2:
				GameMain.setSoftKeyIds(-1, -1);
				countdown--;
				// The selection is resolved only after the countdown passes -5; until then the state stays
				// 2 with no soft keys.
				if (countdown < -5) {
					stepCount = 0;
					linkedMissionState = 0;
					resumeFlag = 0;
					timeRule = 0;

					// Copies the chosen table row into stageIndex, courseIndex, targetIndex and playerIndex.
					// Modes without a target use -1, mode 2 marks its first row with stepCount 1, and mode 3
					// also reads timeRule from the table.
					switch (mode) {
						case 0:
							stageIndex = selIndex;
							courseIndex = (storyTable[stageIndex][0]);
							targetIndex = (storyTable[stageIndex][2]);
							playerIndex = (storyTable[stageIndex][1]);
							break;
						case 1:
							stageIndex = selIndex;
							courseIndex = (courseTable[stageIndex][0]);
							targetIndex = (-1);
							playerIndex = (carSelect);
							break;
						case 2:
							stageIndex = selIndex;
							courseIndex = (missionTable[stageIndex][0]);
							targetIndex = (-1);
							playerIndex = (modeSelect);
							if (stageIndex == 0) {
								stepCount = (1);
							}
							break;
						case 3:
							stageIndex = (selIndex);
							courseIndex = (challengeTable[stageIndex][0]);
							targetIndex = (-1);
							playerIndex = (modeSelect);
							timeRule = (challengeTable[stageIndex][1]);
							break;
						case 4:
							stageIndex = modeSelect;
							courseIndex = (courseTable[modeSelect][0]);

							targetIndex = (rivalTable[selIndex][2]);
							playerIndex = (carSelect);
							break;
					}

					// Mode 0 does not leave yet: it moves to state 3, stops the menu sound and loads the
					// stage images, picking the enemy image by stageIndex + 1 and one of two player images by
					// playerIndex. The break skips nextPhase = 3.
					if (mode == 0) {
						state = 3;
						introStep = 0;
						SoundPlayer.stopSound(soundId, false);
						soundId = -1;
						loadImageSlot(47, "/btlenm0" + (stageIndex + 1), true);
						loadImageSlot(48, "/btlttlbg00", true);
						loadImageSlot(49, "/stage", true);
						if (playerIndex == 0) {
							loadImageSlot(51, "/takumi", true);
						} else {
							loadImageSlot(52, "/keisuke", true);
						}

						loadImageSlot(50, "/tirebg", true);
						break;
					}
					nextPhase = 3;
				}
				break;
			case 3:
				introStep++;
				// State 3 lasts 21 updates before returning 3.
				if (introStep > 20) {
					nextPhase = 3;
				}
				break;
			case 4:
				nextPhase = 1;
				break;
			case 255:
				// Loading advances the shared loadingTextIndex, creates the tracker only once and loads images
				// while reporting progress. It then restores the cursor from the fields left by the last
				// selection.
				loadingTextIndex = (loadingTextIndex + 1) % loadingTexts.length;
				GameMain.setProgress(0, 100);
				Renderer.setViewVectors(new Vec3(0.0F, 60.0F, 150.0F), null);
				if (loader == null) {
					loader = new HeadingTracker();
					loader.initialize();
				}
				GameMain.setProgress(10, 100);
				GameMain.setProgress(20, 100);

				// Each of the seven cars loads two images: /fN into slots 17 to 23 and /carN into slots 39
				// to 45.
				int CarCount = 7; // amount of car images
				carIcons[0] = -1;
				carIcons[1] = -1;
				carIcons[2] = 0;
				for (int i = 0; i < CarCount; ++i) {
					loadImageSlot(17 + i, new StringBuffer("/f").append(i).toString(), true);
					loadImageSlot(39 + i, new StringBuffer("/car").append(i).toString(), true);
				}
				loadImageSlot(24, "/f9", true);

				GameMain.setProgress(86, 100);
				switch (mode) {
					case 2:
					case 3:
						for (int i = 0; i < 3; i++) {
							String mapNumber = new StringBuffer().append(i).toString();
							loadImageSlot(26 + (i << 1), new StringBuffer("/map/").append(mapNumber).append("/ci0").toString(),
									true);
							loadImageSlot(26 + (i << 1) + 1, new StringBuffer("/map/").append(mapNumber).append("/ci1").toString(),
									true);
						}
						loadImageSlot(46, "/setumei", true);
						loadImageSlot(25, "/f7", true);
						break;
					case 1:
					case 4:
						// One image per courseTable row: row i uses map i/2 and image i%2 in slot 26 + i, so row
						// 3 loads /map/1/ci1 into slot 29.
						for (int i = 0; i < this.courseTable.length; i++) {
							String mapNumber = new StringBuffer().append(i / 2).toString(); // two images per map

							loadImageSlot(26 + i, new StringBuffer("/map/").append(mapNumber).append("/ci").append((i % 2)).toString(), true);
						}
						break;
				}

				GameMain.setProgress(95, 100);
				switch (mode) {
					// Mode 0 caps the restored row at 3 before using it as selIndex.
					case 0:
						if (stageIndex >= 3) {
							stageIndex = 3;
						}
						cursorRow = 1;
						selIndex = stageIndex;
						carSelect = storyTable[stageIndex][1];
						break;
					case 1:
						cursorRow = 0;
						carSelect = playerIndex;
						selIndex = stageIndex;
						break;
					case 2:
						cursorRow = 1;
						carSelect = 0;
						selIndex = stageIndex;
						modeSelect = playerIndex;
						break;
					case 3:
						cursorRow = 1;
						carSelect = 0;
						selIndex = stageIndex;
						modeSelect = playerIndex;
						break;
					case 4:
						cursorRow = 0;
						carSelect = playerIndex;
						selIndex = 1;
						modeSelect = stageIndex;
						// Mode 4 searches for the rivalTable row whose column 2 matches the last
						// targetIndex, falling back to row 1 when none matches.
						for (int i = 0; i < rivalTable.length; i++) {
							if (rivalTable[i][2] == targetIndex) {
								selIndex = i;
								break;
							}
						}
						break;
				}
				// Action 0 only clamps the restored values and sets the arrow bits, without moving the
				// cursor.
				moveCursor(0);
				loadImageSlot(7, "/modetitle", true);
				loadImageSlot(32, "/selwaku", true);
				loadImageSlot(33, "/stagelwaku", true);
				loadImageSlot(34, "/blue", true);
				loadImageSlot(35, "/red", true);
				GameMain.images[34].getHeight();

				loadImageSlot(4, "/midashi", true);
				// The previous values start equal to the current ones, so carIcons[2] matches the current
				// choice until the first move.
				prevCarSelect = carSelect;
				prevSelIndex = selIndex;
				prevModeSelect = modeSelect;
				GameMain.setProgress(100, 100);
				tick = 0;
				slideTimer = 0;
				idleTimer = 0;
				pauseTimer = 0;
				GameMain.setSoftKeyIds(5, 0);
				soundId = 3;
				SoundPlayer.play(soundId, 0);
				loadedId = 0;
				stepCount = 0;
				linkedMissionState = 0;
				// The camera gets a 70-degree field of view and the screen's aspect ratio, and depth
				// testing is turned on.
				Renderer.camera.setPerspective(70.0F,
						(float) GameMain.viewWidth / GameMain.viewHeight,
						0.012207031f, 4.8828125f);
				Renderer.compositing.setDepthTestEnable(true);
				// Loading ends in state 1 with every timer reset, so the intro animation in paint starts
				// over from tick 0.
				state = 1;
				redrawFlag = -1;
				carClass = 0;
				phase2 = 0;
				break;
		}
		++tick;
		// slideTimer decays toward zero from either side, for example +4 → 3, 2, 1, 0.
		if (slideTimer > 0) {
			--slideTimer;
		}
		if (slideTimer < 0) {
			++slideTimer;
		}
		if ((nextPhase == 3) || (nextPhase == 1)) {
			GameMain.setSoftKeyIds(-1, -1);
			SoundPlayer.stopSound(soundId, false);
			soundId = -1;
		}
		return nextPhase;
	}

	/**
	 * Applies one cursor action (2 increase, 1 decrease, 8 next row, 4 previous row, 0 only
	 * normalise), then clamps or wraps the values for the active mode and sets which arrows are
	 * allowed. Returns true only when a non-zero action was allowed.
	 */
	public boolean moveCursor(int action) {
		// An action runs only if its bit is set in arrowFlags, so a blocked move changes nothing and
		// returns false.
		if (action == 0 || (arrowFlags & action) != 0) {
			switch (action) {
				case 2:
					switch (cursorRow) {
						case 0:
							slideTimer = +4;
							// The old value is saved in prevCarSelect, prevSelIndex or prevModeSelect before each step,
							// and updateSelection copies it into carIcons[2].
							prevCarSelect = carSelect;
							++carSelect;
							break;
						case 1:
							slideTimer = +4;
							prevSelIndex = selIndex;
							++selIndex;
							break;
						case 2:
							slideTimer = +4;
							prevModeSelect = modeSelect;
							++modeSelect;
							break;
					}
					break;
				case 1:
					switch (cursorRow) {
						case 0:
							slideTimer = -4;
							prevCarSelect = carSelect;
							--carSelect;
							break;
						case 1:
							slideTimer = -4;
							prevSelIndex = selIndex;
							--selIndex;
							break;
						case 2:
							slideTimer = -4;
							prevModeSelect = modeSelect;
							--modeSelect;
							break;
					}
					break;
				case 8:
					slideTimer = 0;
					++cursorRow;
					break;
				case 4:
					slideTimer = 0;
					--cursorRow;
					break;
			}
			// Bit 1 is cleared when the current row's value is 0; the mode branches below can set it
			// again.
			if ((cursorRow == 0 && carSelect == 0) ||
					(cursorRow == 1 && selIndex == 0) ||
					(cursorRow == 2 && modeSelect == 0)) {
				// 只有是0的时候才会左箭头消失
				arrowFlags &= ~1;
			} else {
				arrowFlags |= (1);
			}
			switch (mode) {
				case 0:
					arrowFlags &= ~4;
					arrowFlags &= ~8;
					cursorRow = 1;
					arrowFlags |= (2);
					arrowFlags |= (1);
					// Mode 0 has only row 1 and wraps selIndex over 0 to storyTable.length - 2: stepping past
					// length - 2 gives 0 and stepping below 0 gives length - 2, so with 5 rows the range is
					// 0 to 3.
					if (selIndex + 1 > storyTable.length - 1) {
						selIndex = 0;
					}
					if (selIndex < 0) {
						selIndex = storyTable.length - 2;
					}
					break;
				case 1:
					// Mode 1 has row 0 for carSelect, wrapping over 0 to 5, and row 1 for selIndex over
					// courseTable; each row allows moving only toward the other, and any other row is forced
					// back to 1.
					switch (cursorRow) {
						case 1:
							arrowFlags &= ~8;
							arrowFlags |= (4);
							arrowFlags |= (2);
							arrowFlags |= (1);
							if (selIndex + 1 > courseTable.length) {
								selIndex = 0;
							}
							if (selIndex < 0) {
								selIndex = courseTable.length - 1;
							}
							break;
						case 0:
							arrowFlags &= ~4;
							arrowFlags |= (8);
							arrowFlags |= (2);
							arrowFlags |= (1);
							if (carSelect + 1 > 6) {
								carSelect = 0;
							}
							if (carSelect < 0) {
								carSelect = 5;
							}
							break;
						default:
							cursorRow = 1;
							break;
					}
					break;
				case 2:
					// Mode 2 uses row 1 for selIndex over missionTable, resetting GameMain.scrollOffset, and
					// row 2 for modeSelect wrapping over 0 to 5.
					switch (cursorRow) {
						case 1:
							arrowFlags |= (8);
							arrowFlags &= ~4;
							arrowFlags |= (2);
							arrowFlags |= (1);
							if (selIndex < 0) {
								selIndex = missionTable.length - 1;
							}
							if (selIndex > missionTable.length - 1) {
								selIndex = 0;
							}
							GameMain.scrollOffset = 0;
							break;
						case 2:
							arrowFlags &= ~8;
							arrowFlags |= (4);
							arrowFlags |= (2);
							arrowFlags |= (1);
							if (modeSelect + 1 > 6) {
								modeSelect = 0;
							}
							if (modeSelect < 0) {
								modeSelect = 5;
							}
							break;
					}
					break;
				case 3:
					// Mode 3 works like mode 2 but walks challengeTable and resets GameMain.scrollOffset on any
					// row.
					switch (cursorRow) {
						case 1:
							arrowFlags &= ~4;
							arrowFlags |= (8);
							arrowFlags |= (2);
							arrowFlags |= (1);
							if (selIndex < 0) {
								selIndex = challengeTable.length - 1;
							}
							if (selIndex > challengeTable.length - 1) {
								selIndex = 0;
							}
							break;
						case 2:
							arrowFlags |= (4);
							arrowFlags &= ~8;
							arrowFlags |= (2);
							arrowFlags |= (1);
							if (modeSelect + 1 > 6) {
								modeSelect = 0;
							}
							if (modeSelect < 0) {
								modeSelect = 5;
							}
							break;
					}
					GameMain.scrollOffset = 0;
					break;
				case 4:
					// Mode 4 has three rows: carSelect over 0 to 5, selIndex over rivalTable, and
					// modeSelect over courseTable; only the middle row allows moving both up and down.
					switch (cursorRow) {
						case 0:
							arrowFlags &= ~4;
							arrowFlags |= (8);
							arrowFlags |= (2);
							arrowFlags |= (1);
							if (carSelect + 1 > 6) {
								carSelect = 0;
							}
							if (carSelect < 0) {
								carSelect = 5;
							}
							break;
						case 1:
							arrowFlags |= (8);
							arrowFlags |= (4);
							arrowFlags |= (2);
							arrowFlags |= (1);
							if (selIndex < 0) {
								selIndex = rivalTable.length - 1;
							}
							if (selIndex > rivalTable.length - 1) {
								selIndex = 0;
							}
							break;
						case 2:
							arrowFlags &= ~8;
							arrowFlags |= (4);
							arrowFlags |= (2);
							arrowFlags |= (1);
							if (modeSelect + 1 > courseTable.length) {
								modeSelect = 0;
							}
							if (modeSelect < 0) {
								modeSelect = courseTable.length - 1;
							}
							break;
					}
					break;
			}
			if (action != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns a pressed key into cursor actions while state is 1; key 32768 and confirm moves set
	 * redrawFlag 2, and the other moves set 1.
	 */
	public void handleAction(int pressedKey) {
		if (state == 1) {
			switch (pressedKey) {
				case 16384:
					if (moveCursor(2)) {
						redrawFlag = 1;
					}
					break;
				case 32768:
					if (moveCursor(8)) {
						redrawFlag = 2;
					}
					break;
				case 8192:
				{
					if (moveCursor(1)) {
						redrawFlag = 1;
					}
				}
				break;

				case 4096:
				{
					if (moveCursor(4)) {
						redrawFlag = 1;
					}
				}
				break;

				case 65536:
				case 131072:
				{
					// Confirm first tries to move to the next row; only when that is blocked does it require
					// the mode's last row: any row in mode 0, row 2 in modes 2 to 4, and row 1 otherwise.
					if (moveCursor(8)) {
						redrawFlag = 2;
						break;
					}
					// only confirm from the last row of the current mode
					switch (mode) {
						case 0:
							break;
						case 2:
						case 3:
							if (cursorRow != 2) {
								return;
							}
							break;
						case 4:
							if (cursorRow != 2) {
								return;
							}
							break;
						default:
							if (cursorRow != 1) {
								return;
							}
							break;
					}
					// Entering state 2 with the countdown at 3 hands the choice to updateSelection, which resolves
					// it after nine updates.
					redrawFlag = 2;
					state = 2;
					countdown = 3;
				}

				break;
				case 262144:
				{
					// State 4 makes the next updateSelection call return 1.
					state = 4;
				}
				break;
			}
		}
	}

	/*
	 * Paints a menu screen made of three stacked horizontal rows, each showing one panel chosen by
	 * mode: a sliding item strip, a side strip, a titled image card, or a framed text list.
	 * paintSelection reads the selection fields (cursorRow, carSelect, selIndex, modeSelect and the
	 * incoming prevSelIndex, prevModeSelect, prevCarSelect) and the data tables, and draws through
	 * GameMain's static sprite and image helpers. While slideTimer is nonzero, the highlighted row
	 * is drawn twice: the current item and the next one, 240 pixels apart, so a change of selection
	 * slides sideways. Arrow sprites follow arrowFlags. In states 2 and 3, a fade and a step-by-step
	 * intro overlay are painted on top. The only field the method writes is prevCarSelect, which it
	 * overwrites in modes 2 and 3.
	 */
	/**
	 * Holds the menu's selection state and lookup tables; clipX, clipY, viewWidth and viewHeight form
	 * the clip that is restored after a list panel is drawn.
	 */

	/**
	 * Draws one frame in this order: background, selection row, list panel, side row, title card,
	 * arrows, then any fade or intro, so later parts paint over earlier ones. The Graphics clip is
	 * narrowed for the list panel and reset to clipX, clipY, viewWidth, viewHeight afterwards.
	 */
	public void paintSelection(Graphics g, int page) {
		// Local copies, so modes 2, 3 and 4 can redirect which row counts as highlighted and which
		// carSelect is shown for this frame without changing the fields.
		int cursorRow = this.cursorRow;
		int carSelect = this.carSelect;
		int selIndex = this.selIndex;
		int modeSelect = this.modeSelect;
		// State 255 paints nothing at all, not even the background.
		if (state == 255) {
			return;
		}
		GameMain.drawBackgroundBand(g, tick);
		GameMain.drawSprite(g, 2, 6, 0, 0, Graphics.LEFT | Graphics.TOP);
		GameMain.drawSprite(g, 2, 7, 0, viewHeight, Graphics.LEFT | Graphics.BOTTOM);
		// Copies a 25-pixel-high band of image 7 to y 10; the band row comes from
		// entryCodes[entryIndex], so a value of 3 reads source rows 75 to 99.
		GameMain.drawImageRegion(g, GameMain.images[7], 0, 10, 0, 25 * entryCodes[entryIndex], GameMain.images[7].getWidth(), 25, 0);

		// Three stacked rows: top and bottom are taller than the middle one
		int outerRowHeight = 84;
		// rowCenterY holds each row's vertical center. With GameMain.viewHeight 320,
		// the middle row spans 140 to 200 with center 170, the top row 56 to 140 with center 98,
		// and the bottom row 200 to 284 with center 242.
		int[] rowTop = new int[3];
		int[] rowBottom = new int[3];
		int[] rowCenterY = new int[3];
		int itemH = 60;
		rowCenterY[1] = (GameMain.viewHeight >> 1) + 10;
		rowTop[1] = rowCenterY[1] - (itemH >> 1);
		rowBottom[1] = rowCenterY[1] + (itemH >> 1);
		rowTop[0] = rowTop[1] - outerRowHeight;
		rowBottom[0] = rowTop[1];
		rowCenterY[0] = rowTop[0] + (outerRowHeight >> 1);
		rowTop[2] = rowBottom[1];
		rowBottom[2] = rowTop[2] + outerRowHeight;
		rowCenterY[2] = rowTop[2] + (outerRowHeight >> 1);

		// Which row shows which panel; -1 hides the panel
		int selItem = 0;
		int rivalRow = 1;
		int cardRow = 2;
		int panelItem = -1;
		// Mode 0 puts the selection on top and the side strip at the bottom; mode 1 puts the
		// selection on top and the title card at the bottom; other values keep the defaults 0, 1,
		// 2.
		switch (mode) {
			case 0:
				selItem = 0;
				rivalRow = 2;
				cardRow = -1;
				break;
			case 1:
				selItem = 0;
				rivalRow = -1;
				cardRow = 2;
				break;
			case 2:
				// With cursorRow 1, the top row becomes the text list and the bottom row the title
				// card. Otherwise the selection strip moves to the bottom row and the card to the
				// top, and the local cursorRow is forced to 1 so the bottom strip is drawn
				// highlighted and shows modeSelect.
				if (this.cursorRow == 1) {
					selItem = -1;
					rivalRow = -1;
					cardRow = 2;
					panelItem = 0;
					break;
				}
				selItem = 2;
				rivalRow = -1;
				cardRow = 0;
				panelItem = -1;
				cursorRow = 1;
				carSelect = this.modeSelect;
				// Writes the field, not a local, so later frames also show prevModeSelect on the
				// incoming panel.
				this.prevCarSelect = prevModeSelect;
				break;
			case 3:
				if (this.cursorRow == 1) {
					selItem = -1;
					rivalRow = -1;
					cardRow = 2;
					panelItem = 0;
					break;
				}
				selItem = 2;
				rivalRow = -1;
				cardRow = 0;
				panelItem = -1;
				cursorRow = 1;
				carSelect = this.modeSelect;
				this.prevCarSelect = prevModeSelect;
				break;
			case 4:
				// cursorRow 0 or 1 keeps the selection on top and the side strip at the bottom;
				// cursorRow 2 puts the side strip on top and is drawn as if cursorRow were 1.
				if (this.cursorRow < 2) {
					selItem = 0;
					rivalRow = 2;
					cardRow = -1;
					break;
				}
				cursorRow = 1;
				selItem = -1;
				rivalRow = 0;
				cardRow = 2;
				break;
			default:
				break;
		}

		if (selItem != -1) {
			int stripY = rowTop[selItem];
			int scrollX = 0;
			int nextScrollX = 0;
			// The strip slides only when highlighted, that is with cursorRow 0, or cursorRow 1
			// while the strip sits in the bottom row; any other case draws the fixed image 34.
			if (cursorRow != 0 && (cursorRow != 1 || selItem != 2)) {
				g.drawImage(GameMain.images[34], 0, stripY, 0);
			} else {
				// Java's remainder keeps the dividend's sign. slideTimer 2 gives 128, with the
				// incoming copy at 128 - 240 = -112; slideTimer -1 gives -64, with the incoming
				// copy at 176. The two copies always stay 240 pixels apart.
				scrollX = (slideTimer << 6) % 240;
				if (slideTimer > 0) {
					nextScrollX = scrollX - 240;
				}
				if (slideTimer < 0) {
					nextScrollX = scrollX + 240;
				}
				if (scrollX == 0) {
					g.drawImage(GameMain.images[32], 0, stripY, 0);
				} else {
					g.drawImage(GameMain.images[32], scrollX, stripY, 0);
				}
				if (nextScrollX != 0) {
					g.drawImage(GameMain.images[32], nextScrollX, stripY, 0);
				}
			}
			// Icons sit 25 pixels above the row's vertical center and move with the same offsets
			// as the strip.
			int iconY = rowCenterY[selItem] - 25;
			int iconX = 40;
			if (carIcons[0] != -1) {
				g.drawImage(GameMain.images[39 + carIcons[0]], iconX + scrollX, iconY, Graphics.LEFT | Graphics.TOP);
			}
			if (nextScrollX != 0) {
				g.drawImage(GameMain.images[39 + carIcons[2]], iconX + nextScrollX, iconY, Graphics.LEFT | Graphics.TOP);
			}

			// shows car name
			int nameY = rowTop[selItem] + GameMain.images[32].getHeight();
			// carSelect may hold modeSelect here when mode 2 or 3 moved the strip to the bottom row;
			// the incoming panel reads prevCarSelect.
			drawImageSlot(g, 17 + carSelect, 212 + scrollX, nameY, Graphics.RIGHT | Graphics.BOTTOM);
			if (nextScrollX != 0) {
				drawImageSlot(g, 17 + this.prevCarSelect, 212 + nextScrollX, nameY, Graphics.RIGHT | Graphics.BOTTOM);
			}
			g.setColor(16776960);
			// Shows column 1, a dash, then column 0 of the carNames row, right-anchored 30
			// pixels in from viewWidth and offset with the slide.
			g.drawString(carNames[carSelect][1] + "-" + carNames[carSelect][0],
					GameMain.viewWidth - 30 + scrollX, nameY + 2, Graphics.RIGHT | Graphics.TOP);
			if (nextScrollX != 0) {
				g.drawString(carNames[this.prevCarSelect][1] + "-" + carNames[this.prevCarSelect][0],
						GameMain.viewWidth - 30 + nextScrollX, nameY + 2, Graphics.RIGHT | Graphics.TOP);
			}
			GameMain.drawSprite(g, 4, 1, 0, rowTop[selItem], Graphics.LEFT | Graphics.BOTTOM);
		}

		// Reached only in modes 2 and 3 with cursorRow 1, where panelItem is always the top row.
		if (panelItem != -1) {
			int panelY = rowTop[panelItem];
			g.drawImage(GameMain.images[34], 0, panelY, 0);
			if (mode == 2) {
				drawImageSlot(g, 17, 0, rowTop[panelItem] + GameMain.images[32].getHeight(), Graphics.LEFT | Graphics.BOTTOM);
				int textBoxWidth = GameMain.images[46].getWidth();
				int textBoxHeight = GameMain.images[46].getHeight();
				int textBoxX = 80;
				int textBoxY = rowTop[0] + 6;
				g.drawImage(GameMain.images[46], textBoxX, textBoxY, Graphics.LEFT | Graphics.TOP);
				// Clips to the framed box so the scrolling list cannot draw outside it; the list
				// is then inset by 3 and 2 pixels.
				g.setClip(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
				textBoxY += 2;
				textBoxX += 3;
				g.setColor(0);
				// Element 0 of each missionTexts row is the title shown on the card row, so the list
				// gets the rest. Every row needs at least one element, or the array size would be
				// -1 and throw NegativeArraySizeException.
				String[] itemsArr = new String[missionTexts[selIndex].length - 1];
				for (int n21 = 0; n21 < itemsArr.length; n21++) {
					itemsArr[n21] = missionTexts[selIndex][n21 + 1];
				}
				GameMain.drawScrollingList(g, itemsArr, textBoxX, textBoxY, textBoxWidth - 6, textBoxHeight - 2);
				// Restores the full-view clip that the rest of the drawing relies on.
				g.setClip(clipX, clipY, viewWidth, viewHeight);
			} else if (mode == 3) {
				drawImageSlot(g, 25, 0, rowTop[panelItem] + GameMain.images[32].getHeight(), Graphics.LEFT | Graphics.BOTTOM);
				int textBoxWidth = GameMain.images[46].getWidth();
				int textBoxHeight = GameMain.images[46].getHeight();
				int textBoxX = 80;
				int textBoxY = rowTop[0] + 6;
				g.drawImage(GameMain.images[46], textBoxX, textBoxY, Graphics.LEFT | Graphics.TOP);
				g.setClip(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
				textBoxY += 2;
				textBoxX += 3;
				g.setColor(0);
				// Same layout as mode 2, but with the challengeTexts text and image slot 25.
				String[] stringArray = new String[challengeTexts[selIndex].length - 1];
				for (int n21 = 0; n21 < stringArray.length; n21++) {
					stringArray[n21] = challengeTexts[selIndex][n21 + 1];
				}
				GameMain.drawScrollingList(g, stringArray, textBoxX, textBoxY, textBoxWidth - 6, textBoxHeight - 2);
				g.setClip(clipX, clipY, viewWidth, viewHeight);
			}
		}

		if (rivalRow != -1) {
			int stripY = rowTop[rivalRow];
			int scrollX = 0;
			int nextScrollX = 0;
			// Highlighted and sliding when cursorRow is 0 with the strip on top, or cursorRow is 1
			// with it at the bottom; otherwise image 35 is drawn in place.
			if (cursorRow == 0 && rivalRow == 0 || cursorRow == 1 && rivalRow == 2) {
				scrollX = (slideTimer << 6) % 240;
				if (slideTimer > 0) {
					nextScrollX = scrollX - 240;
				}
				if (slideTimer < 0) {
					nextScrollX = scrollX + 240;
				}
				if (scrollX == 0) {
					g.drawImage(GameMain.images[32], 0, stripY, 0);
				} else {
					g.drawImage(GameMain.images[32], scrollX, stripY, 0);
				}
				if (nextScrollX != 0) {
					g.drawImage(GameMain.images[32], nextScrollX, stripY, 0);
				}
			} else {
				g.drawImage(GameMain.images[35], 0, stripY, 0);
			}
			int iconY = rowCenterY[rivalRow] - 25;
			int iconX = 40;
			if (carIcons[1] != -1) {
				g.drawImage(GameMain.images[39 + carIcons[1]], iconX + scrollX, iconY, Graphics.LEFT | Graphics.TOP);
			}
			if (nextScrollX != 0) {
				g.drawImage(GameMain.images[39 + carIcons[2]], iconX + nextScrollX, iconY, Graphics.LEFT | Graphics.TOP);
			}
			// Mode 0 reads storyTable and every other mode reads rivalTable. Element 2 of the row
			// picks both the image slot (17 + value) and the carNames row.
			short[] selectedEntry = mode == 0 ? storyTable[selIndex] : rivalTable[selIndex];
			int nameY = rowTop[rivalRow] + GameMain.images[32].getHeight();
			drawImageSlot(g, 17 + selectedEntry[2], 212 + scrollX, nameY, Graphics.RIGHT | Graphics.BOTTOM);
			short car = selectedEntry[2];
			String carPrefix = carNames[car][1];
			g.setColor(16776960);
			g.drawString(carPrefix + "-" + carNames[car][0], GameMain.viewWidth - 30 + scrollX, nameY + 2, Graphics.RIGHT | Graphics.TOP);
			if (nextScrollX != 0) {
				// The incoming panel reads the prevSelIndex row of the same table.
				short[] nextEntry = mode == 0 ? storyTable[prevSelIndex] : rivalTable[prevSelIndex];
				drawImageSlot(g, 17 + nextEntry[2], 212 + nextScrollX, nameY, Graphics.RIGHT | Graphics.BOTTOM);
				short nextCar = nextEntry[2];
				String nextPrefix = carNames[nextCar][1];
				g.setColor(16776960);
				g.drawString(nextPrefix + "-" + carNames[nextCar][0], GameMain.viewWidth - 30 + nextScrollX, nameY + 2, Graphics.RIGHT | Graphics.TOP);
			}
			int labelY = rowTop[rivalRow];
			if (mode == 0) {
				// Picks the middle label sprite: selIndex 0, 1 and 2 map to frames 4, 5 and 6, and
				// anything else to 7.
				int labelFrame = 7;
				if (this.selIndex == 0) {
					labelFrame = 4;
				}
				if (this.selIndex == 1) {
					labelFrame = 5;
				}
				if (this.selIndex == 2) {
					labelFrame = 6;
				}
				// Three label sprites are chained left to right, each placed after the previous
				// one by element 2 of its frame entry; the first shows frame selIndex + 1.
				GameMain.drawSpriteFrame(g, 4, 8, 0, labelY, Graphics.LEFT | Graphics.BOTTOM, this.selIndex + 1);
				short middleLabelX = GameMain.spriteFrames[4][8][2];
				GameMain.drawSprite(g, 4, labelFrame, middleLabelX, labelY, Graphics.LEFT | Graphics.BOTTOM);
				GameMain.drawSprite(g, 4, 3, middleLabelX + GameMain.spriteFrames[4][labelFrame][2], labelY, Graphics.LEFT | Graphics.BOTTOM);
			} else if (mode == 4) {
				GameMain.drawSprite(g, 4, 3, 0, labelY, Graphics.LEFT | Graphics.BOTTOM);
			}
		}

		if (cardRow != -1) {
			int rowY = rowTop[cardRow];
			int image;
			int nextImage;
			String name;
			String nextName;
			// Mode 1 and the default read courseNames directly. Modes 2 and 3 find a courseLayouts row
			// through column 0 of missionTable or challengeTable; for example, a courseLayouts row of
			// (1, 1) gives image 26 + 2 + 1 = 29.
			switch (mode) {
				case 1:
					image = 26 + selIndex;
					nextImage = 26 + prevSelIndex;
					name = courseNames[selIndex][0];
					nextName = courseNames[prevSelIndex][0];
					break;
				case 2:
					image = 26 + (courseLayouts[missionTable[selIndex][0]][0] << 1) + courseLayouts[missionTable[selIndex][0]][1];
					nextImage = 26 + (courseLayouts[missionTable[prevSelIndex][0]][0] << 1) + courseLayouts[missionTable[prevSelIndex][0]][1];
					name = missionTexts[selIndex][0];
					nextName = missionTexts[prevSelIndex][0];
					break;
				case 3:
					image = 26 + (courseLayouts[challengeTable[selIndex][0]][0] << 1) + courseLayouts[challengeTable[selIndex][0]][1];
					nextImage = 26 + (courseLayouts[challengeTable[prevSelIndex][0]][0] << 1) + courseLayouts[challengeTable[prevSelIndex][0]][1];
					name = challengeTexts[selIndex][0];
					nextName = challengeTexts[prevSelIndex][0];
					break;
				default:
					image = 26 + modeSelect;
					nextImage = 26 + prevModeSelect;
					name = courseNames[modeSelect][0];
					nextName = courseNames[prevModeSelect][0];
					break;
			}
			int scrollX = 0;
			int nextScrollX = 0;
			int scrolling = 0;
			// Only the bottom row slides here, and only while cursorRow is 1. The current offset
			// wraps at 200 while the incoming copy still sits 240 away, so slideTimer 4 gives
			// 256 % 200 = 56 and an incoming copy at -184.
			if (cardRow == 2 && cursorRow == 1) {
				scrolling = 1;
				scrollX = (slideTimer << 6) % 200;
				if (slideTimer > 0) {
					nextScrollX = scrollX - 240;
				}
				if (slideTimer < 0) {
					nextScrollX = scrollX + 240;
				}
			}
			g.setColor(16777215);
			// Image 32 frames the card while sliding and image 33 otherwise; the picture is
			// centered 3 pixels below the frame's middle.
			if (image > 0) {
				if (scrolling == 1) {
					g.drawImage(GameMain.images[32], centerX + scrollX, rowY, Graphics.HCENTER | Graphics.TOP);
				} else {
					g.drawImage(GameMain.images[33], centerX + scrollX, rowY, Graphics.HCENTER | Graphics.TOP);
				}
				g.drawImage(GameMain.images[image], centerX + scrollX, rowY + 3 + (GameMain.images[32].getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}
			if (nextScrollX != 0 && nextImage > 0) {
				g.drawImage(GameMain.images[32], centerX + nextScrollX, rowY, Graphics.HCENTER | Graphics.TOP);
				g.drawImage(GameMain.images[nextImage], centerX + nextScrollX, rowY + 3 + (GameMain.images[32].getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
			}
			if (mode != 2 && mode != 3) {
				if (mode == 1) {
					int recordY = rowTop[cardRow] + GameMain.images[32].getHeight() + 2;
					// Records are stored seven per selIndex, so selIndex 2 with carSelect 3 reads
					// courseRecords[17]; column 2 goes to formatTime. The incoming copy uses
					// prevSelIndex and prevCarSelect.
					int recordIndex = mode == 1 ? selIndex * 7 + carSelect : selIndex;
					int record = courseRecords[recordIndex][2];
					int nextRecordIndex = mode == 1 ? prevSelIndex * 7 + this.prevCarSelect : prevSelIndex;
					int nextRecord = courseRecords[nextRecordIndex][2];
					// The label and the record use the same three colors, with the label one font
					// height plus 6 pixels above the record.
					drawShadowedText(g, "\u8bb0\u5f55 ", 25 + scrollX, recordY - GameMain.fontHeight - 6, Graphics.LEFT | Graphics.BOTTOM, 16744576, 10485760, 4194304);
					drawShadowedText(g, formatTime(record), 25 + scrollX, recordY - 2, Graphics.LEFT | Graphics.BOTTOM, 16744576, 10485760, 4194304);
					if (nextScrollX != 0) {
						drawShadowedText(g, "\u8bb0\u5f55 ", 25 + nextScrollX, recordY - GameMain.fontHeight - 6, Graphics.LEFT | Graphics.BOTTOM, 16744576, 10485760, 4194304);
						drawShadowedText(g, formatTime(nextRecord), 25 + nextScrollX, recordY - 2, Graphics.LEFT | Graphics.BOTTOM, 16744576, 10485760, 4194304);
					}
				} else if (mode == 4) {
					int medalY = rowTop[cardRow] + GameMain.images[32].getHeight() - 10;
					int medalX = 21;
					// The stage comes from column 2 of the rivalTable row. The tested bit is 1
					// << (stage * courseTable.length + modeSelect), since * and + bind tighter than
					// <<; with 6 courses, stage 1 and modeSelect 2 test bit 8, as the race writes it.
					short stage = rivalTable[selIndex][2];
					int mask = carFlags[carSelect];
					// one cleared bit per stage and bonus slot
					if ((mask & 1 << stage * courseTable.length + modeSelect) != 0) {
						GameMain.drawSprite(g, 1, 27, medalX + scrollX, medalY, Graphics.LEFT | Graphics.BOTTOM);
					}
					if (nextScrollX != 0 && (mask & 1 << stage * courseTable.length + prevModeSelect) != 0) {
						GameMain.drawSprite(g, 1, 27, medalX + nextScrollX, medalY, Graphics.LEFT | Graphics.BOTTOM);
					}
				}
			} else {
				// Modes 2 and 3 show a rank medal in place of a record.
				int rank = 0;
				int nextRank = 0;
				int medalX = 21;
				int medalY = rowTop[cardRow] + GameMain.images[32].getHeight() - 10;
				if (mode == 2) {
					rank = missionRanks[selIndex];
					nextRank = missionRanks[prevSelIndex];
				}
				if (mode == 3) {
					// The rank is the top byte of the result, so 0x05000123 gives rank 5.
					rank = challengeRecords[selIndex] >> 24 & 0xff;
					nextRank = challengeRecords[prevSelIndex] >> 24 & 0xff;
				}
				if (rank > 0) {
					int medal = 0;
					// Ranks 1 and 2 give medal sprite 26, rank 3 gives 25, ranks 4 to 6 give 24,
					// and rank 7 gives 23; any other value leaves medal at 0 and nothing is drawn.
					switch (rank) {
						case 1:
						case 2:
							medal = 26;
							break;
						case 3:
							medal = 25;
							break;
						case 4:
							medal = 24;
							break;
						case 5:
							medal = 24;
							break;
						case 6:
							medal = 24;
							break;
						case 7:
							medal = 23;
							break;
						default:
							break;
					}
					if (medal > 0) {
						GameMain.drawSprite(g, 1, medal, medalX + scrollX, medalY, Graphics.LEFT | Graphics.BOTTOM);
						// Rank 6 adds two star sprites and rank 5 adds one, 16 pixels higher,
						// placed right after the medal by element 2 of the medal's frame entry.
						if (rank == 6) {
							short starX = GameMain.spriteFrames[1][medal][2];
							GameMain.drawSprite(g, 1, 37, medalX + scrollX + starX, medalY - 16, Graphics.LEFT | Graphics.BOTTOM);
							GameMain.drawSprite(g, 1, 37, medalX + scrollX + (starX + GameMain.spriteFrames[1][37][2]), medalY - 16, Graphics.LEFT | Graphics.BOTTOM);
						}
						if (rank == 5) {
							GameMain.drawSprite(g, 1, 37, medalX + scrollX + GameMain.spriteFrames[1][medal][2], medalY - 16, Graphics.LEFT | Graphics.BOTTOM);
						}
					}
				}
				// Uses the same rank-to-medal mapping for the incoming copy.
				if (nextScrollX != 0 && nextRank > 0) {
					int medal = 0;
					switch (nextRank) {
						case 1:
						case 2:
							medal = 26;
							break;
						case 3:
							medal = 25;
							break;
						case 4:
							medal = 24;
							break;
						case 5:
							medal = 24;
							break;
						case 6:
							medal = 24;
							break;
						case 7:
							medal = 23;
							break;
						default:
							break;
					}
					if (medal > 0)
						GameMain.drawSprite(g, 1, medal, medalX + nextScrollX, medalY, Graphics.LEFT | Graphics.BOTTOM);
					if (nextRank == 6) {
						short starX = GameMain.spriteFrames[1][medal][2];
						GameMain.drawSprite(g, 1, 37, medalX + nextScrollX + starX, medalY - 16, Graphics.LEFT | Graphics.BOTTOM);
						GameMain.drawSprite(g, 1, 37, medalX + nextScrollX + (starX + GameMain.spriteFrames[1][37][2]), medalY - 16, Graphics.LEFT | Graphics.BOTTOM);
					}
					if (nextRank == 5) {
						GameMain.drawSprite(g, 1, 37, medalX + nextScrollX + GameMain.spriteFrames[1][medal][2], medalY - 16, Graphics.LEFT | Graphics.BOTTOM);
					}
				}
			}
			// The title text sits 2 pixels below the image-32 height of the row, centered at half
			// viewWidth and offset with the slide.
			int titleY = rowTop[cardRow] + GameMain.images[32].getHeight() + 2;
			g.setColor(16776960);
			g.drawString(name, (GameMain.viewWidth >> 1) + scrollX, titleY, Graphics.HCENTER | Graphics.TOP);
			if (nextScrollX != 0) {
				g.drawString(nextName, (GameMain.viewWidth >> 1) + nextScrollX, titleY, Graphics.HCENTER | Graphics.TOP);
			}
			int labelY = rowTop[cardRow];
			if (mode == 2) {
				GameMain.drawSprite(g, 4, 0, 0, labelY, Graphics.LEFT | Graphics.BOTTOM);
				int digitX = GameMain.spriteFrames[4][0][2];
				// The number label shows selIndex + 1 with frames of sprite 8. selIndex 11 gives
				// 12, drawn as frame 1 and then frame 2 twelve pixels further right; selIndex 4
				// draws only frame 5.
				int tens = selIndex + 1;
				int ones = -1;
				if (tens > 9) {
					tens = (selIndex + 1) / 10;
					ones = (selIndex + 1) % 10;
				}
				GameMain.drawSpriteFrame(g, 4, 8, digitX, labelY, Graphics.LEFT | Graphics.BOTTOM, tens);
				digitX += 12;
				if (ones >= 0) {
					GameMain.drawSpriteFrame(g, 4, 8, digitX, labelY, Graphics.LEFT | Graphics.BOTTOM, ones);
				}
			} else if (mode == 3) {
				GameMain.drawSprite(g, 4, 2, 0, labelY, Graphics.LEFT | Graphics.BOTTOM);
				int digitX = GameMain.spriteFrames[4][2][2];
				int tens = selIndex + 1;
				int ones = -1;
				if (tens > 9) {
					tens = (selIndex + 1) / 10;
					ones = (selIndex + 1) % 10;
				}
				GameMain.drawSpriteFrame(g, 4, 8, digitX, labelY, Graphics.LEFT | Graphics.BOTTOM, tens);
				digitX += 12;
				if (ones >= 0) {
					GameMain.drawSpriteFrame(g, 4, 8, digitX, labelY, Graphics.LEFT | Graphics.BOTTOM, ones);
				}
			} else if (mode == 4 || mode == 1) {
				GameMain.drawSprite(g, 4, 0, 0, labelY, Graphics.LEFT | Graphics.BOTTOM);
			}
		}

		// Navigation arrows, bouncing with the tick
		int bounce = tick % 4;
		int arrowY = rowTop[0];
		// Maps the local cursorRow to a row: 0 is the top row, 2 the middle and 1 the bottom.
		if (cursorRow == 0) {
			arrowY = rowTop[0] + 1;
		}
		if (cursorRow == 2) {
			arrowY = rowTop[1] + 1;
		}
		if (cursorRow == 1) {
			arrowY = rowTop[2] + 1;
		}
		// Measured from the bottom row's top, minus element 3 of sprite 4 frame 3's entry, minus 2
		// pixels.
		int upArrowY = rowTop[2] - GameMain.spriteFrames[4][3][3] - 2;
		// With both bits 4 and 8 set, sprite 10 goes below the bottom row instead of above it;
		// each arrow moves away from the rows as bounce grows.
		if ((arrowFlags & 4) != 0 && (arrowFlags & 8) != 0) {
			GameMain.drawSprite(g, 2, 9, GameMain.viewWidth >> 1, upArrowY - bounce, Graphics.HCENTER | Graphics.BOTTOM);
			GameMain.drawSprite(g, 2, 10, GameMain.viewWidth >> 1, rowBottom[2] + 16 + bounce, Graphics.HCENTER | Graphics.TOP);
		} else if ((arrowFlags & 4) != 0) {
			GameMain.drawSprite(g, 2, 9, GameMain.viewWidth >> 1, upArrowY - bounce, Graphics.HCENTER | Graphics.BOTTOM);
		} else if ((arrowFlags & 8) != 0) {
			GameMain.drawSprite(g, 2, 10, GameMain.viewWidth >> 1, upArrowY - bounce, Graphics.HCENTER | Graphics.BOTTOM);
		}
		// The side arrows sit just inside clipX and screenRight and bounce inward.
		if ((arrowFlags & 1) != 0) {
			GameMain.drawSprite(g, 2, 2, clipX + 2 + bounce, arrowY + 4, Graphics.LEFT | Graphics.TOP);
		}
		if ((arrowFlags & 2) != 0) {
			GameMain.drawSprite(g, 2, 3, screenRight - 2 - bounce, arrowY + 4, Graphics.RIGHT | Graphics.TOP);
		}

		if (state == 2 || state == 3) {
			// The third argument rises as countdown falls, by integer division: 3 gives 0, 2 gives
			// 34, 1 gives 67 and 0 gives 100.
			drawFillBar(g, 3, 100 - countdown * 100 / 3, 16777215);
			if (state == 3) {
				// Intro screen: panels slide in step by step
				g.setClip(0, 0, GameMain.viewWidth, GameMain.viewHeight);
				GameMain.drawBackgroundBand(g, 0);
				GameMain.drawSprite(g, 2, 6, 0, 0, Graphics.LEFT | Graphics.TOP);
				GameMain.drawSprite(g, 2, 7, 0, viewHeight, Graphics.LEFT | Graphics.BOTTOM);
				g.drawImage(GameMain.images[48], 0, 64, 0);
				// Each piece starts at its own introStep step: the player picture and logo at 0,
				// the banner at 2 and the name at 4, so they arrive in turn.
				int resultStep = introStep;
				if (resultStep >= 0) {
					// Slides in from the left by half a view per step. With viewWidth 240, step 0
					// draws at -240, step 1 at -120, and step 2 and later at 0.
					int slideX = resultStep * (viewWidth / 2);
					if (slideX > viewWidth) {
						slideX = viewWidth;
					}
					if (playerIndex == 0) {
						g.drawImage(GameMain.images[51], slideX - viewWidth, 140, 0);
					} else {
						g.drawImage(GameMain.images[52], slideX - viewWidth, 140, 0);
					}
				}
				int bannerStep = introStep - 2;
				if (bannerStep >= 0) {
					int slideX = bannerStep * (viewWidth / 3);
					if (slideX > viewWidth) {
						slideX = viewWidth;
					}
					// Enters from the right by a third of a view per step; stageIndex picks a
					// 24-pixel band of image 49.
					GameMain.drawImageRegion(g, GameMain.images[49], viewWidth - slideX, GameMain.viewHeight - 128, 0, stageIndex * 24, 240, 24, 0);
				}
				int nameStep = introStep - 4;
				String stageName = names[selIndex];
				if (nameStep >= 0) {
					int slideX = nameStep * (viewWidth / 3);
					if (slideX > viewWidth) {
						slideX = viewWidth;
					}
					g.drawImage(GameMain.images[50], slideX - viewWidth, GameMain.viewHeight - 97, 0);
					// Centers the text vertically on image 50; subtraction binds before >>, so
					// this is half of the height difference.
					int textOffset = GameMain.images[50].getHeight() - GameMain.fontHeight >> 1;
					// Four black copies, each one pixel off in a different direction, form an
					// outline, and the white text is drawn over them.
					g.setColor(0);
					g.drawString(stageName, slideX - viewWidth + centerX + 1, GameMain.viewHeight - 97 + textOffset, Graphics.HCENTER | Graphics.TOP);
					g.drawString(stageName, slideX - viewWidth + centerX - 1, GameMain.viewHeight - 97 + textOffset, Graphics.HCENTER | Graphics.TOP);
					g.drawString(stageName, slideX - viewWidth + centerX, GameMain.viewHeight - 97 + textOffset + 1, Graphics.HCENTER | Graphics.TOP);
					g.drawString(stageName, slideX - viewWidth + centerX, GameMain.viewHeight - 97 + textOffset - 1, Graphics.HCENTER | Graphics.TOP);
					g.setColor(16777215);
					g.drawString(stageName, slideX - viewWidth + centerX, GameMain.viewHeight - 97 + textOffset, Graphics.HCENTER | Graphics.TOP);
				}
				int logoStep = introStep;
				if (logoStep >= 0) {
					// The logo moves 25 pixels per step, capped at 100. It is right-anchored at
					// viewWidth + 100 - logoX, so from step 4 its right edge meets viewWidth.
					int logoX = logoStep * 25;
					if (logoX > 100) {
						logoX = 100;
					}
					g.drawImage(GameMain.images[47], viewWidth + 100 - logoX, 42, Graphics.RIGHT | Graphics.TOP);
				}
			}
		}
	}

	/*
	 * Runs several menu screens that share one object: a replay picker, a records browser, a paged
	 * help viewer and an options key handler. Each screen has an update method called once per frame
	 * and a paint method. The update method uses `state` 255 to load its image and data, state 1 to
	 * read `KeyInput.pressedKeys` and advance `tick`, and an exit state on which it stops `soundId`,
	 * clears the soft keys and returns a different screen number. While it stays, it returns its own
	 * number (4, 5 or 6). Cursor fields, `tick` and `state` are shared, so each screen's 255 step must
	 * run before its paint method relies on them.
	 */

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

	public int updateReplayPicker() {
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
		// The slide timer counts down once per frame in every state.
		++this.tick;
		if (this.slideTimer > 0) {
			--this.slideTimer;
		}
		// Replay data is prepared on the frame the confirm is seen, before control goes to screen
		// 3.
		if (nextScreen == 3) {

			if (this.archiveCursor > 0) {
				try {
					// each replay slot takes 15360 bytes of the RepData store
					this.demoBytes = StoreIo.readRecordBytes("RepData", 15360 * (this.archiveCursor - 1), 15360);
					// Header bytes: 2 is the course, 3 the player and 4 the target; mode 5
					// marks a stored replay.
					byte courseByte = this.demoBytes[2];
					byte playerByte = this.demoBytes[3];
					byte targetByte = this.demoBytes[4];
					this.courseIndex = courseByte;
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
				this.courseIndex = 0;
				this.playerIndex = 0;
				this.targetIndex = 1;
				this.mode = 6;
			}
			releaseUnusedImages();
		}
		return nextScreen;
	}

	public void paintReplayPicker(Graphics graphics, int frame) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// The list is only drawn once loading has finished; during other states only the black
		// fill shows.
		if (this.state == 1) {
			this.paintMenu(graphics);
			GameMain.drawImageRegion(graphics, GameMain.images[7], 0, 10, 0, 25 * this.entryCodes[this.entryIndex], GameMain.images[7].getWidth(), 25, 0);
		}
	}

	private String[] loadMenuItems(int slot) {
		byte[] dat;
		try {
			dat = StoreIo.readRecordBytes("RepData", 15360 * slot, 15360);
			// A positive play time at offset 6 marks the slot as used; a zero, a null read or any
			// exception gives the placeholder row.
			if (dat != null && readInt(dat, 6) > 0) {
				int playTime = readInt(dat, 6);
				// Byte 0 is the game type, 1 the stage, 3 the player, 4 the rival and 5 the rank.
				return this.buildMenuItem(slot, dat[0], dat[1], dat[3], dat[4], dat[5], playTime);
			}
		} catch (Exception e) {
			// an unreadable slot is shown as empty
		}
		// The null in column 7 makes this row unselectable in handleMenuKey and grey in paintMenu.
		return new String[] { "", "---------", "----", "----", "----", "\u8bc4\u4ef7 --", "--'--\"--", null };
	}

	/**
	 * Builds the eight display strings for one used slot, so columns 0, 5, 6 and 7 are always
	 * filled. The player and rival bytes index `carNames` and the stage byte indexes
	 * `courseNames`.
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
			items[3] = this.carNames[player][0];
			items[4] = this.carNames[rival][0];
			break;
		}
		case 1: {
			// Type 1 leaves the rival column null, so paintMenu shows only the player name.
			items[1] = "\u65f6\u95f4\u6311\u6218";
			items[2] = this.courseNames[stage][1];
			items[3] = this.carNames[player][0];
			break;
		}
		case 4: {
			items[1] = "\u5bf9\u6218  \u7279\u522b";
			items[2] = this.courseNames[stage][1];
			items[3] = this.carNames[player][0];
			items[4] = this.carNames[rival][0];
			break;
		}
		default:
			// Any other game type throws; loadMenuItems catches it and shows the slot as empty.
			throw new NullPointerException();
		}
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
			GameMain.drawSprite(graphics, 2, 6, 0, 0, Graphics.LEFT | Graphics.TOP);
			GameMain.drawSprite(graphics, 2, 7, 0, viewHeight, Graphics.LEFT | Graphics.BOTTOM);
			int cursor = this.archiveCursor;
			int plateWidth = (GameMain.images[78].getWidth());
			int left = (centerX - plateWidth / 2);
			int y = centerY - 94;
			if (this.archiveTitle != null) {
				drawShadowedText(graphics, this.archiveTitle, centerX, y, Graphics.HCENTER | Graphics.TOP, 16777215, 8421504, 4210752);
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
				// Selectable rows are drawn in black and empty slots in grey.
				if (item[7] != null) {
					graphics.setColor(0);
				} else {
					graphics.setColor(5263440);
				}
				graphics.drawString(item[0], left + 3, y, Graphics.LEFT | Graphics.TOP);
				// With a rival the row reads "player X rival"; without one only the player is
				// shown, shifted slightly left.
				if (item[4] != null) {
					graphics.drawString(new StringBuffer().append(item[3]).append(" ").append("\u5bf9").append(" ").append(item[4]).toString(), left + 20, y, Graphics.LEFT | Graphics.TOP);
				} else if (item[3] != null) {
					graphics.drawString(item[3], left + 18, y, Graphics.LEFT | Graphics.TOP);
				}
				// Only the selected row shows its stage, time and right-aligned grade, and it
				// takes 58 pixels instead of 22. With five entries the list is 58 + 4 * 22 = 146
				// pixels tall.
				if (i == cursor) {
					graphics.drawString(item[6], left + 10, y + 36, Graphics.LEFT | Graphics.TOP);
					graphics.drawString(item[2], left + 10, y + 17, Graphics.LEFT | Graphics.TOP);
					graphics.drawString(item[5], left + 215, y + 36, Graphics.RIGHT | Graphics.TOP);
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
	public boolean moveRecordsCursor(int direction) {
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
		int right = plateWidth;
		int lineHeight = GameMain.lineHeight;
		graphics.translate((viewWidth - plateWidth) >> 1, (viewHeight - plateHeight) >> 1);
		graphics.drawImage(GameMain.images[13], 0, 0, Graphics.TOP | Graphics.LEFT);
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
			drawShadowedText(graphics, this.labels[0], 16, 12 + (titleHeight - lineHeight >> 1), Graphics.LEFT | Graphics.TOP, 16777215, 8421504, 4210752);
			int x = 80;
			int y = 40;
			for (int i = 0; i < this.trackRecords.length; ++i) {
				GameMain.drawSprite(graphics, 1, 7, x - 20, y, Graphics.RIGHT | Graphics.TOP);
				GameMain.drawSpriteFrame(graphics, 0, 5, x - 19, y, Graphics.LEFT | Graphics.TOP, 1 + i);
				int[] record = this.trackRecords[i];
				this.drawTime(graphics, x, y, record[2]);
				this.drawPoints(graphics, x + 60, y, record[3], 8);
				y += 20;
			}
			y += 8;
		} else if (section == 3) {

			drawShadowedText(graphics, "\u4efb\u52a1\u6a21\u5f0f ", 16, 12 + (titleHeight - lineHeight >> 1), Graphics.LEFT | Graphics.TOP, 16777215, 8421504, 4210752);
			int x = 80;
			// Each page shows six consecutive `challengeRecords` entries, so page 3 shows entries 18 to 23.
			// Only the low 24 bits are drawn as points.
			int first = 6 * this.pageIndex;
			int y = 40;
			for (int i = 0; i < 6; ++i) {
				GameMain.drawSprite(graphics, 1, 45, x - 20, y, Graphics.RIGHT | Graphics.TOP);
				drawUnpaddedNumber(graphics, 5, 12, first + i + 1, x - 19, y, 2, Graphics.LEFT | Graphics.TOP);
				this.drawPoints(graphics, x + 60, y, this.challengeRecords[first + i] & 0xffffff, 8);
				y += 20;
			}
			y += 8;
		} else {
			String title;
			String stageName;
			int[] records;
			if (section == 0) {
				// In section 0, page p shows stage block p - 1, and the name row comes from column
				// 2 of `storyTable` rather than from the page.
				page = this.storyTable[entry][2];
				title = this.labels[0];
				stageName = null;
				records = this.trackRecords[entry];
			} else {
				title = this.labels[1];
				stageName = this.courseNames[entry][0];
				// In section 1 the records are laid out seven per row: row 2, page 3 gives entry 1
				// and index 1 * 7 + 3 = 10.
				records = this.courseRecords[entry * 7 + page];
			}
			int textX = 16;
			int textY = 12 + (titleHeight - lineHeight >> 1);
			graphics.setColor(16777215);
			drawShadowedText(graphics, title, textX, textY, Graphics.LEFT | Graphics.TOP, 16777215, 8421504, 4210752);
			int y = 32;
			textX -= 4;
			drawShadowedText(graphics, this.carNames[page][1], textX, y, Graphics.LEFT | Graphics.TOP, 16777215, 8421504, 4210752);
			y += lineHeight;
			drawShadowedText(graphics, this.carNames[page][0], textX, y, Graphics.LEFT | Graphics.TOP, 16777215, 8421504, 4210752);
			if (stageName != null) {
				// the stage name is split in two lines at its opening bracket
				y += lineHeight;
				graphics.setColor(16711680);
				// The stage name must contain "(", since indexOf returns -1 otherwise and
				// substring would throw.
				drawShadowedText(graphics, stageName.substring(0, stageName.indexOf("(")), right - 12, y, Graphics.RIGHT | Graphics.TOP, 16711680, 8388608, 4194304);
				y += lineHeight;
				drawShadowedText(graphics, stageName.substring(stageName.indexOf("(")), right - 12, y, Graphics.RIGHT | Graphics.TOP, 16711680, 8388608, 4194304);
			}
			int x = 80;
			y += lineHeight;
			if (records != null) {
				// The five ranked results are pairs starting at index 2: the time at 2 + 2i and
				// the points at 3 + 2i, so a record needs at least 12 values.
				for (int i = 0; i < 5; ++i) {
					graphics.setColor(8421504);
					GameMain.drawSprite(graphics, 0, 10 + i, x, y, Graphics.RIGHT | Graphics.TOP);
					int column = 2 + 2 * i;
					this.drawTime(graphics, x + 4, y, records[column]);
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
	public void handleRecordsKey(int key) {
		switch (this.state) {
		case 1:
			switch (key) {
			case 4096:

				if (this.moveRecordsCursor(4)) {
					this.redrawFlag = 1;
				}
				break;
			case 8192:
				if (this.moveRecordsCursor(1)) {
					this.redrawFlag = 1;
				}
				break;
			case 16384:
				if (this.moveRecordsCursor(2)) {
					this.redrawFlag = 1;
				}
				break;
			case 32768:
				if (this.moveRecordsCursor(8)) {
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
				this.moveRecordsCursor(0);
			}
		}
	}

	public int updateRecords() {
		int nextScreen = 5;

		switch (this.state) {
		case 255:

			this.rowIndex = 0;
			this.pageIndex = 0;
			// The start value allows down and right; the moveRecordsCursor(0) call below recomputes it
			// for row 0, page 0.
			this.arrowFlags = 10;
			loadImageSlot(13, "/plate00", true);
			this.moveRecordsCursor(0);
			this.tick = 0;
			this.state = 1;

			break;
		case 1:
			this.handleRecordsKey(KeyInput.pressedKeys);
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

	public void paintRecords(Graphics graphics, int frame) {

		GameMain.drawBackgroundBand(graphics, this.tick);
		GameMain.drawSprite(graphics, 2, 6, 0, 0, Graphics.LEFT | Graphics.TOP);
		GameMain.drawSprite(graphics, 2, 7, 0, viewHeight, Graphics.LEFT | Graphics.BOTTOM);
		GameMain.drawImageRegion(graphics, GameMain.images[7], 0, 10, 0, 25 * this.entryCodes[this.entryIndex], GameMain.images[7].getWidth(), 25, 0);
		GameMain.images[13].getWidth();
		int plateHeight = GameMain.images[13].getHeight();
		this.paintDetail(graphics);
		// the arrows blink every other tick
		if (this.tick % 2 != 0) {
			if ((this.arrowFlags & 1) != 0) {
				GameMain.drawSprite(graphics, 1, 18, clipX + 2, centerY + 20, Graphics.LEFT | Graphics.VCENTER);
			}
			if ((this.arrowFlags & 2) != 0) {
				GameMain.drawSprite(graphics, 1, 19, screenRight - 2, centerY + 20, Graphics.RIGHT | Graphics.VCENTER);
			}
			if ((this.arrowFlags & 4) != 0) {
				GameMain.drawSprite(graphics, 1, 20, centerX, (GameMain.viewHeight - plateHeight >> 1) - 2, Graphics.HCENTER | Graphics.BOTTOM);
			}
			if ((this.arrowFlags & 8) != 0) {
				GameMain.drawSprite(graphics, 1, 21, centerX, (GameMain.viewHeight + plateHeight >> 1) + 2, Graphics.HCENTER | Graphics.TOP);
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

	public int updateHelp() {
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
		int left = centerX - 109;
		int right = centerX + 109;
		int top = centerY - 124;
		int lineHeight = GameMain.lineHeight;
		GameMain.drawBackgroundBand(graphics, this.tick);
		GameMain.drawSprite(graphics, 2, 6, 0, 0, Graphics.LEFT | Graphics.TOP);
		GameMain.drawSprite(graphics, 2, 7, 0, viewHeight, Graphics.LEFT | Graphics.BOTTOM);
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
		graphics.drawString(new StringBuffer().append("(").append(index + 1).append("/").append(this.helpLines.length).append(")").toString(), right - 8, textY, Graphics.RIGHT | Graphics.TOP);
		drawShadowedText(graphics, lines[0], left + 12, textY, Graphics.LEFT | Graphics.TOP, 16776960, 8421504, 4210752);
		int lineY = textY + lineHeight;
		graphics.setColor(16777215);
		for (int i = 1; i < lines.length; ++i) {
			graphics.drawString(lines[i], left + 12, lineY, Graphics.LEFT | Graphics.TOP);
			lineY += lineHeight;
		}
		if (this.tick % 2 != 0) {
			GameMain.drawSprite(graphics, 1, 18, left - 10, centerY, Graphics.LEFT | Graphics.VCENTER);
			GameMain.drawSprite(graphics, 1, 19, right + 10, centerY, Graphics.RIGHT | Graphics.VCENTER);
		}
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
			this.selectedIndex = (this.selectedIndex + (key == 4096 ? -1 : 1) + optionCount) % optionCount;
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
					this.choiceIndices[this.selectedIndex] = (this.choiceIndices[this.selectedIndex] + this.optionLabels[this.selectedIndex].length - 2) % (this.optionLabels[this.selectedIndex].length - 1);
				} else {
					this.choiceIndices[this.selectedIndex] = (this.choiceIndices[this.selectedIndex] + 1) % (this.optionLabels[this.selectedIndex].length - 1);
				}
				switch (this.selectedIndex) {
				case 0:
					// Option 0 is applied at once by passing the new value to the sound volume.
					this.soundVolume = this.choiceIndices[this.selectedIndex];
					SoundPlayer.setVolume(this.soundVolume);
					break;
				case 1:
					this.guideMode = this.choiceIndices[this.selectedIndex];
					break;
				case 2:
					this.alertMode = this.choiceIndices[this.selectedIndex];
					break;
				case 3:
					this.viewMode = this.choiceIndices[this.selectedIndex];
					break;
				case 4:
					this.assistMode = this.choiceIndices[this.selectedIndex];
					// Option 4 leaves `cellCount` unchanged on choice 0 and resets it to 0 on any
					// other choice.
					if (this.assistMode == 0) {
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

	/*
	 * Runs an options screen: updateOptions is a per-frame step that, on state 255, loads images, copies
	 * the current settings into choiceIndices and switches to state 1. In state 1 it only counts
	 * ticks; in state 2 it saves, stops the sound and returns 1 instead of 7. drawMenu paints only in
	 * state 1 and lists five option rows from optionLabels, with the selected row pulsing. Other helpers
	 * step fadeLevel within 0..3 and map a value to a band from 3 down to 0, using bounds stored in
	 * columns 3 to 6 of the short tables.
	 */

	/**
	 * Returns 7 while the screen stays open and 1 once state is 2. handleOption runs before the
	 * switch, so any state change it makes is acted on in this same call.
	 */
	private int updateOptions() {
		int nextScreen = 7;
		handleOption(KeyInput.pressedKeys);
		switch (state) {
			case 255:
				GameMain.setSoftKeyIds(5, 0);

				loadImageSlot(15, "/plate02", true);
				loadImageSlot(12, "/optc", true);

				// The order must match the rows drawn in drawMenu, where row i shows
				// optionLabels[i][choiceIndices[i] + 1].
				choiceIndices[0] = soundVolume;
				choiceIndices[1] = guideMode;
				choiceIndices[2] = alertMode;
				choiceIndices[3] = viewMode;
				choiceIndices[4] = assistMode;

				selectedIndex = 0;
				subState = 0;
				confirmed = false;
				tick = 0;

				state = 1;
				redrawFlag = 0xffffffff;
				break;
			case 1:
				tick++;

				break;
		}

		if (state == 2) {
			GameMain.setSoftKeyIds(-1, -1);

			saveData();

			nextScreen = 1;

			SoundPlayer.stopSound(soundId, false);
			// Setting soundId to -1 marks that no sound is held, so the stop is not repeated on
			// this id.
			soundId = -1;
		}

		return nextScreen;
	}

	public void drawMenu(Graphics g, int page) {
		if (state != 1) {
			return;
		}
		int plateWidth = GameMain.images[15].getWidth();
		int height = GameMain.images[15].getHeight();
		int left = centerX - plateWidth / 2;
		int y = centerY - 20 - height / 2;

		GameMain.drawBackgroundBand(g, tick);

		GameMain.drawSprite(g, 2, 6, 0, 0, (Graphics.TOP | Graphics.LEFT));
		GameMain.drawSprite(g, 2, 7, 0, viewHeight, (Graphics.BOTTOM | Graphics.LEFT));
		// Draws a 25-pixel-high strip of images[7] chosen by entryCodes[entryIndex]; for example, a
		// value of 2 starts the strip at source y 50.
		GameMain.drawImageRegion(
				g,
				GameMain.images[7],
				0,
				10,
				0,
				25 * entryCodes[entryIndex],
				GameMain.images[7].getWidth(),
				25,
				0);

		drawImageSlot(g, 15, centerX, y, (Graphics.HCENTER | Graphics.TOP));
		g.drawImage(GameMain.images[12], GameMain.viewWidth, GameMain.viewHeight - 12 - 5, (Graphics.RIGHT | Graphics.BOTTOM));

		int rowY = y + 6;
		int rowX = left + 10;
		final int rowSpacing = 22;
		// The row count is fixed at five, so optionLabels and choiceIndices need at least five
		// entries. Rows start 6 pixels below the plate and are spaced 22 pixels apart.
		for (int i = 0; i < 5; ++i) {
			final String title = optionLabels[i][0];
			// Column 0 holds the row title and choice k sits at column k + 1, so each optionLabels row
			// needs one more entry than its largest choice.
			final String choice = "[" + optionLabels[i][choiceIndices[i] + 1] + "]";
			if (i == selectedIndex) {
				// Pulses between 50 and 100 every 10 ticks; at tick 3, 30 - 50 gives 20 after abs,
				// and adding 50 gives 70.
				final int pulse = Math.abs(tick * 10 % 100 - 50) + 50;
				drawFadedText(g, title, rowX, rowY, (Graphics.TOP | Graphics.LEFT), 16711680, pulse);
				drawFadedText(g, choice, rowX + 130, rowY, (Graphics.TOP | Graphics.LEFT), 16711680, pulse);
			} else {
				drawShadowedText(g, title, rowX, rowY, (Graphics.TOP | Graphics.LEFT), 16777215, 8388608, 4194304);
				drawShadowedText(g, choice, rowX + 130, rowY, (Graphics.TOP | Graphics.LEFT), 16777215, 8388608, 4194304);
			}
			rowY += rowSpacing;
		}
	}

	/**
	 * Passing true lowers fadeLevel toward 0 and false raises it toward 3; the method returns
	 * false when already at that limit and leaves fadeLevel unchanged.
	 */
	public boolean changeLevel(boolean decrease) {
		boolean changed = true;
		if (decrease && fadeLevel > 0) {
			--fadeLevel;
		} else if (!decrease && fadeLevel < 3) {
			++fadeLevel;
		} else {
			changed = false;
		}
		return changed;
	}

	/**
	 * Modes 1 and 4 share courseTable, and any other gameMode leaves both bounds at 0. The method counts
	 * half-steps from column 3 up to column 4; with bounds 10 and 30 and value = 25, it goes 10, 20,
	 * then stops at 30 and returns 1, while value = 35 returns 0.
	 */
	private int findRangeIndex(int gameMode, final int row, final int value) {
		if (value == 0) {
			return -1;
		}
		short low = 0;
		short high = 0;
		if (gameMode == 0) {
			low = this.storyTable[row][3];
			high = this.storyTable[row][4];
		} else if (gameMode == 1 || gameMode == 4) {
			low = this.courseTable[row][3];
			high = this.courseTable[row][4];
		} else if (gameMode == 2) {
			low = this.missionTable[row][3];
			high = this.missionTable[row][4];
		} else if (gameMode == 3) {
			low = this.challengeTable[row][3];
			high = this.challengeTable[row][4];
		}
		final int step = (high - low) / 2;
		int rank = 3;
		int i = low;
		while (i <= high) {
			if (value <= i) {
				break;
			}
			--rank;
			i += step;
		}
		return rank;
	}

	/**
	 * Mirrors findRangeIndex but walks down from column 5 to column 6; with bounds 30 and 10, value =
	 * 25 stops at 20 and returns 2, and value = 5 returns 0.
	 */
	private int findRangeIndexDescending(int gameMode, final int row, final int value) {
		int rank = 3;
		short low = 0;
		short high = 0;
		if (gameMode == 0) {
			low = this.storyTable[row][6];
			high = this.storyTable[row][5];
		} else if (gameMode == 1 || gameMode == 4) {
			low = this.courseTable[row][6];
			high = this.courseTable[row][5];
		} else if (gameMode == 2) {
			low = this.missionTable[row][6];
			high = this.missionTable[row][5];
		} else if (gameMode == 3) {
			low = this.challengeTable[row][6];
			high = this.challengeTable[row][5];
		}
		final int step = (high - low) / 2;
		for (int i = high; i >= low; --rank, i -= step) {
			if (value >= i) {
				break;
			}
		}
		return rank;
	}

	/**
	 * Returns 7 only when rule is 0 and value is below column 2 of challengeTable[row]; otherwise it
	 * returns 6.
	 */
	private int selectVariant(int row, final int rule, final int value) {
		int variant = 6;
		if (rule == 0 && value < this.challengeTable[row][2]) {
			variant = 7;
		}
		return variant;
	}

	/*
	 * Drives a two-car racing game one frame at a time through a numbered state machine kept in the
	 * field state: pre-race dialog, race setup, live racing, finish coasting, result recording,
	 * post-race dialog, replay, replay saving, tutorial playback and stage loading. Each call to
	 * updateState reads input, runs the case for the current state, and then either returns early or
	 * renders the track. Several setup cases run on into their per-frame case, so a new phase does its
	 * setup and its first update in the same call. The cars live in cars (index 0 is the player,
	 * index 1 an optional rival) and share the track, the race clock, combo counters and effect
	 * handles kept as fields. The value returned is 3 unless a leaving or reloading path picks
	 * another.
	 */
	/**
	 * Holds all menu, race and record state as instance or static fields. Most fields are written and
	 * read across many states of updateState, so changing one case can affect later frames.
	 */

	/**
	 * Runs one frame of the current state and returns nextState. It stays 3 unless the leaving,
	 * replay-end, stage-change or final-stage paths set 1, 2 or 4. Any exception is printed and
	 * swallowed, so a failing frame leaves the state as far as it got.
	 */
	public int updateState() {
		int nextState = 3;
		// Counted before anything else, so it advances even on frames that end in an exception.
		tick++;
		try {
			// Runs every frame before the state switch, whatever the state.
			handleRaceKey(KeyInput.pressedKeys);
			// Cases 2, 4, 6, 8, 10 and 32 have no break and run on into 3, 5, 7, 9, 12 and 33, so
			// each phase's setup shares a call with its first update.
			switch (state) {
				case 2: {
					// Modes other than 0, 2 and 3 keep -1 and skip straight to race setup.
					byte dialog = -1;
					switch (mode) {
						case 0:
							dialog = scriptTable[stageIndex][0];
							break;
						case 2:
							dialog = missionDialogs[stageIndex];
							break;
						case 3:
							dialog = challengeDialogs[stageIndex];
							break;
						default:
							break;
					}
					// With no dialog the state becomes 4 and the switch exits; the post-switch
					// check for state 4 then returns, so setup runs on the next call.
					if (dialog < 0) {
						state = 4;
						break;
					}
					advanceDialog(dialog, true);
					// During the dialog shot every car has flags T, R, S and U cleared and Q set;
					// race setup sets all of them again.
					for (int i = 0; i < cars.length; i++) {
						Car car = cars[i];
						if (car != null) {
							Car.setSteerable(car, false);
							Car.setCollidable(car, false);
							Car.setControllable(car, false);
							Car.setAnimated(car, false);
							Car.setVisible(car, true);
						}
					}
					// The final story stage hides the player model during its dialogs; the
					// post-race dialog repeats this test.
					if (mode == 0 && stageIndex == 4) {
						Car.setVisible(cars[0], false);
					}
					parkCars(track.startLine);
					updateCameraShot(-1, 500);
					dialogOpen = true;
					// Dialog input is ignored for 5 frames after it opens.
					delayFrames = 5;
					soundId = 4;
					SoundPlayer.play(soundId, 0);
					loadedId = 0;
					state = 3;
				}
				// 赛前对话结束后继续
				case 3: {
					// Waits out delayFrames, then keeps calling changeLevel(true) while dialogOpen.
					// Once the dialog closes, the phase ends when changeLevel(false) returns
					// false.
					if (delayFrames > 0) {
						delayFrames--;
					} else if (!dialogOpen) {
						if (!changeLevel(false)) {
							SoundPlayer.stopSound(4, false);
							state = 4;
							// On a story stage with no recorded best time, a zero missionRanks entry for its
							// linked stage and stageIndex below 4, the race is diverted: phase 0
							// goes to state 31 with menuChoice 0, and phases 1 to 3 go to state 30
							// with menuChoice 1.
							if (mode == 0 && linkedMissionState == 0) {
								int nextStage = linkedMissions[stageIndex];
								if (trackRecords[stageIndex][2] == 0 && missionRanks[nextStage] == 0 && stageIndex < 4) {
									GameMain.setSoftKeyIds(-1, -1);
									if (stageIndex > 0) {
										state = 30;
										menuChoice = 1;
									} else {
										state = 31;
										menuChoice = 0;
									}
								}
							}
							// The tutorial path: stepCount 2 and state 1 make the leaving code
							// reload with state 255, which then starts state 32.
							if (mode == 2 && stepCount == 1) {
								stepCount = 2;
								state = 1;
								GameMain.setSoftKeyIds(-1, -1);
							}
						}
					} else {
						GameMain.setSoftKeyIds(-1, 3);
						changeLevel(true);
					}
					break;
				}
				case 4: {
					// Asks for a collection before allocating race data.
					System.gc();
					if (tutorialEndShown == 0) {
						GameMain.setSoftKeyIds(2, 1);
					}
					// Top speed is stats[22] shifted right by 3; for example 800 gives 100.
					int power = cars[0].stats[22];
					Car.setTopSpeed(cars[0], (short) (power >> 3));
					if (cars[1] != null) {
						// In mode 1 the rival keeps the player's raw power; in other modes it
						// gains (1 + streak) / 50 of its own. For example, 800 with streak 4 gives
						// 800 + 4000 / 50 = 880, which sets top speed 110.
						if (mode != 1) {
							// 连败次数越多，对手越强
							byte streak = carUpgradeLevels[targetIndex];
							// A byte streak can read negative or too large; both are treated as
							// the maximum of 15.
							if (streak > 15 || streak < 0) {
								streak = 15;
							}
							power = cars[1].stats[22] + cars[1].stats[22] * (1 + streak) / 50;
						}
						Car.setTopSpeed(cars[1], (short) (power >> 3));
					}
					setupGrid();
					// Sums column 1 of every checkpoint; the pace target is (sum + 500) / 10, so
					// 3000 + 2500 gives 600.
					int courseTime = 0;
					for (int i = 0; i < TrackMap.getCheckpoints(track).length; i++) {
						courseTime += TrackMap.getCheckpoints(track)[i][1];
					}
					for (int i = 0; i < cars.length; i++) {
						Car car = cars[i];
						if (car != null) {
							Car.setVisible(cars[i], true);
							car.startRecording((courseTime + 500) / 10, 4, -1);
							Car.setSteerable(car, true);
							Car.setCollidable(car, true);
							Car.setControllable(car, true);
							Car.setAnimated(car, true);
						}
					}
					// Run after the loop so view mode 1 can still hide the player model.
					Car.setVisible(cars[0], cameraView != 1);
					updateCameraShot(cameraView, 0);
					showHud = true;
					dirty = true;
					skidPlaying = false;
					skidCooldown = 0;
					skidSound = -1;
					skidCandidate = -1;
					skidFrames = 0;
					// Zone search restarts from the first entry for the new race.
					TrackMap.setZone(track, 0);
					TrackMap.setZoneIndex(track, 0);
					driftFrames = 0;
					overlayX = 0;
					overlayY = 0;
					soundId = -1;
					state = 5;
					clearEffects();
					addEffect(-1, 38, 2, -1, (GameMain.viewHeight >> 1) - 40 - 30, 28, 32, 522);
					// Making cachedSegment differ from viewSegment forces updateTrackMeshes at the end
					// of this frame.
					track.viewSegment = 0;
					track.cachedSegment = -1;
					SoundPlayer.startOnChannel(10, 1, 1);
					// Values above 1 are clamped, so track music is sound 5 or 6; for example a
					// cell value of 3 plays sound 6.
					short bgm = courseLayouts[courseIndex][0];
					if (bgm > 1) {
						bgm = 1;
					}
					soundId = 5 + bgm;
					SoundPlayer.play(soundId, 0);
					loadedId = 0;
					// A resumed race keeps the points banked before the pause.
					if (resumeFlag != 1) {
						raceScore = 0;
					}
					comboPoints = 0;
					prevComboPoints = 0;
					comboGain = 0;
					comboTimer = 0;
					hitCooldown = 0;
					comboChain = 0;
					wasDrifting = false;
					bonusTimer = 0;
					bonusShown = 0;
					endFlag = 0;
					// The outcome of the last run goes too: a time-out left in it would round the
					// clock of this run down to 0 on every frame.
					raceResult = 0;
				}
				// 比赛进行中
				case 5: {
					Car player = cars[0];
					Car rival = cars[1];
					// While tutorialEndShown is 1 the race logic is skipped, but the track is still
					// rendered after the switch.
					if (tutorialEndShown == 1) {
						fadeLevel = 0;
						break;
					}
					// A pause stops music and the skid channel and keeps camera and player flags
					// current, but no car moves.
					if (pauseRequested) {
						SoundPlayer.stopSound(soundId, false);
						SoundPlayer.stopSound(10, false);
						skidSound = -1;
						skidFrames = 0;
						updateCameraShot(cameraView, 2);
						Car.setVisible(player, cameraView != 1);
						Car.setCollidable(player, Car.isOnGround(player));
						Car.setSteerable(player, Car.isOnGround(player));
						break;
					}
					changeLevel(true);
					statusText = "";
					// The launch block only runs when the clock is exactly 0, so the clock must
					// step onto 0 from a negative multiple of the step.
					if (raceClock <= 150) {
						hintIndex = -1;
						switch (raceClock) {
							case 0:
								dirty = false;
								removeEffect(0);
								if (player != null) {
									player.running = true;
									// Bit 4 of flags re-places the player at its reset segment
									// when the race starts.
									if ((player.flags & 4) != 0) {
										player.place(Car.PLAYER, track, player.resetSegment);
									}
								}
								if (rival != null) {
									rival.running = true;
									// The final story stage raises the rival's aiLevel to 48 and
									// time trials set 96; other modes keep the current value.
									switch (mode) {
										case 0:
											if (stageIndex == storyTable.length - 1) {
												rival.aiLevel = 48;
											}
											break;
										case 1:
											rival.aiLevel = 96;
											break;
										default:
											break;
									}
								}
								break;
							default:
								break;
						}
					}
					// A second start sequence driven by countdownTimer when countdownActive is 1.
					// It repeats the launch at exactly 0 and advances 10 per frame while at or
					// below 150.
					if (countdownTimer <= 150 && countdownActive == 1) {
						switch (countdownTimer) {
							case 0:
								dirty = false;
								removeEffect(0);
								if (player != null) {
									player.running = true;
									if ((player.flags & 4) != 0) {
										player.place(Car.PLAYER, track, player.resetSegment);
									}
								}
								if (rival != null) {
									rival.running = true;
									switch (mode) {
										case 0:
											if (stageIndex == storyTable.length - 1) {
												rival.aiLevel = 48;
											}
											break;
										case 1:
											rival.aiLevel = 96;
											break;
										default:
											break;
									}
								}
								break;
							default:
								break;
						}
						countdownTimer += 10;
					}
					// Input is read only while flags bits 0 or 1 are set; otherwise the frame
					// sends no actions.
					if ((player.flags & 3) != 0) {
						actionFlags |= getHeldKeys();
						// While key mask 65536 is held, the car steers with the curve sign:
						// negative sets 0x2000 and positive sets 0x4000. The steering rate is
						// raised to at least 500, and keyMap[3] is removed while drifting.
						if (KeyInput.isHeld(65536)) {
							int minSteer = 500;
							actionFlags |= keyMap[3];
							if (TrackMap.getCurve(track) < 0) {
								actionFlags |= Car.LEFT;
								if (cars[0].steerRate < minSteer) {
									cars[0].steerRate = minSteer;
								}
								if (player.drifting) {
									actionFlags &= ~keyMap[3];
								}
							}
							if (TrackMap.getCurve(track) > 0) {
								actionFlags |= Car.RIGHT;
								if (cars[0].steerRate < minSteer) {
									cars[0].steerRate = minSteer;
								}
								if (player.drifting) {
									actionFlags &= ~keyMap[3];
								}
							}
						}
						// The 2D cross product of track direction and heading in 12-bit fixed
						// point picks the steering flag that turns back toward the track. For
						// example, direction (1,0) and heading (0,1) give 4096 * 4096 >> 12 =
						// 4096, which is positive and sets 0x2000.
						if (offTrackFrames > 0 && replayMode == 1) {
							// 偏离赛道时按赛道方向自动转向
							Vec3 trackDir = track.getDirection(cars[0].segment, 1);
							Vec3 heading = cars[0].heading;
							int dirX = (int) (trackDir.x * 4096.0F);
							int dirZ = (int) (trackDir.z * 4096.0F);
							int headX = (int) (heading.x * 4096.0F);
							int cross = dirX * (int) (heading.z * 4096.0F) - dirZ * headX >> 12;
							if (cross > 0) {
								actionFlags |= Car.LEFT;
								actionFlags &= ~Car.RIGHT;
							} else if (cross < 0) {
								actionFlags |= Car.RIGHT;
								actionFlags &= ~Car.LEFT;
							}
						}
						// Key mask 1 adds keyMap[3] after the assist, so the assist cannot remove
						// it.
						if (KeyInput.isHeld(1)) {
							actionFlags |= keyMap[3];
						}
						// Holding one side adds steerStep per frame, up to 1000. A direct switch
						// from one side to the other first falls through to the reset branch: with
						// steerDir 1 and only 0x2000 set, the rate returns to baseSteerRate and
						// steerDir to 0, and the left ramp starts on the next frame.
						if ((actionFlags & Car.LEFT) != 0 && steerDir <= 0) {
							steerDir = -1;
							cars[0].steerRate += steerStep;
							if (cars[0].steerRate > 1000) {
								cars[0].steerRate = 1000;
							}
						} else if ((actionFlags & Car.RIGHT) != 0 && steerDir >= 0) {
							steerDir = 1;
							cars[0].steerRate += steerStep;
							if (cars[0].steerRate > 1000) {
								cars[0].steerRate = 1000;
							}
						} else {
							steerDir = 0;
							cars[0].steerRate = baseSteerRate;
						}
					} else {
						actionFlags = 0;
					}
					// actionFlags is applied and then cleared; the rival is always controlled with
					// no flags here.
					player.control(track, rival, actionFlags);
					actionFlags = 0;
					if (rival != null) {
						rival.control(track, player, 0);
					}
					// Collision is resolved before either car moves this frame.
					player.collide(rival);
					if (player != null && player.running) {
						player.move(track, rival);
						player.updateModel();
					}
					if (rival != null && rival.running) {
						// A rival more than 10 segments from the player has flag Q cleared.
						if (abs(player.segment - rival.segment) > 10) {
							Car.setVisible(cars[1], false);
						} else {
							Car.setVisible(cars[1], true);
						}
						rival.move(track, player);
						rival.updateModel();
					}
					updateCameraShot(cameraView, 2);
					Car.setVisible(player, cameraView != 1);
					Car.setCollidable(player, Car.isOnGround(player));
					Car.setSteerable(player, Car.isOnGround(player));
					if (rival != null) {
						rival.culled = !cameraRef.isFacing(rival.position);
					}
					// Zones are [start, end, id] with the bounds swapped on reversed tracks. The
					// search starts at the last matched index and stops at the first containing
					// zone, or at the first zone still ahead. For forward zones [10,20,3] and
					// [30,40,5], segment 15 gives zone 3 and segment 25 gives zone 0.
					if (TrackMap.getZones(track) != null) {
						TrackMap.setZone(track, 0);
						int segment = player.segment;
						int[][] zones = TrackMap.getZones(track);
						int startSide = track.reversed ? 1 : 0;
						int endSide = track.reversed ? 0 : 1;
						for (int zoneIndex = TrackMap.getZoneIndex(track); zoneIndex < zones.length; zoneIndex++) {
							int[] zone = zones[zoneIndex];
							if (zone[startSide] <= segment && segment <= zone[endSide]) {
								TrackMap.setZone(track, zone[2]);
								TrackMap.setZoneIndex(track, zoneIndex);
								break;
							}
							if (track.reversed ? segment > zone[endSide] : segment < zone[startSide]) {
								break;
							}
						}
					}
					// The look-ahead point is the player position plus about 10000 units along the
					// heading. Adding it and halving moves the target halfway each frame: from 0
					// toward 8000 it goes 4000, 6000, 7000.
					mapCenterX += (int) (player.position.x * 4096.0F) + ((int) (player.heading.x * 4096.0F) * 10000 >> 12);
					mapCenterZ += (int) (player.position.z * 4096.0F) + ((int) (player.heading.z * 4096.0F) * 10000 >> 12);
					mapCenterX >>= 1;
					mapCenterZ >>= 1;
					// The last checkpoint is skipped. Column 2 marks a checkpoint as passed, so
					// each one counts once. Under timeRule 0 its column 1 extends the time limit,
					// and a rival with flags 0 is re-placed where it stands.
					for (int i = 0; i < TrackMap.getCheckpoints(track).length - 1; i++) {
						int[] checkpoint = TrackMap.getCheckpoints(track)[i];
						if (checkpoint[2] == 0 && (track.reversed ? checkpoint[0] >= player.segment : checkpoint[0] <= player.segment)) {
							checkpoint[2] = 1;
							if (timeRule == 0) {
								timeLimit += checkpoint[1];
							}
							if (rival != null && rival.flags == 0) {
								rival.resetSegment = -1;
								rival.place(1, track, rival.segment);
							}
						}
					}
					int effectX = 120;
					int effectY = (GameMain.viewHeight >> 1) - 40;
					updateEffects();
					// The crash effect stays for more than 3 frames after the collision ends, then
					// is removed.
					if (!player.colliding && crashEffect != -1) {
						crashFrames++;
						if (crashFrames > 3) {
							removeEffect(crashEffect);
							crashEffect = -1;
						}
					}
					if (!player.active && boostEffect != -1) {
						removeEffect(boostEffect);
						boostEffect = -1;
					}
					// Only one branch runs per frame, in the order active, airborne, colliding,
					// drifting, plain driving. Each tier adds its effect only when that handle is
					// -1.
					if (player.active) {
						if (speedBadgeLevel != -1) {
							removeEffect(speedBadgeEffect);
						}
						speedBadgeLevel = -1;
						speedBadgeEffect = -1;
						if (boostEffect == -1) {
							if (cars[0].speed > 120) {
								boostEffect = addEffect(5, 14, 0, effectX, effectY, 28, 32, 0);
							} else if (cars[0].speed > 60) {
								boostEffect = addEffect(5, 13, 1, effectX, effectY, 28, 32, 257);
							} else if (cars[0].speed > 30) {
								boostEffect = addEffect(5, 12, 1, effectX, effectY, 28, 32, 257);
							}
						}
					} else if (Car.getAirTime(player) != 0) {
						// Landing in the air clears any crash effect; the air effect tier is fixed
						// by speed at the first airborne frame.
						if (crashEffect != -1) {
							removeEffect(crashEffect);
						}
						crashEffect = -1;
						if (cars[0].speed > 145) {
							if (airEffect == -1) {
								airEffect = addEffect(-1, 36, 0, effectX, effectY, 28, 32, 0);
							}
						} else if (cars[0].speed > 100) {
							if (airEffect == -1) {
								airEffect = addEffect(-1, 35, 0, effectX, effectY, 28, 32, 0);
							}
						} else if (cars[0].speed > 0 && airEffect == -1) {
							airEffect = addEffect(-1, 34, 0, effectX, effectY, 28, 32, 0);
						}
					} else if (player.colliding) {
						// A collision replaces the drift effect; the fast tier is drawn 10 pixels
						// further left.
						if (driftEffect != -1) {
							removeEffect(driftEffect);
						}
						driftEffect = -1;
						if (cars[0].speed > 120) {
							if (crashEffect == -1) {
								crashFrames = 0;
								crashEffect = addEffect(3, 29, 1, effectX - 10, effectY, 28, 32, 771);
							}
						} else if (cars[0].speed > 60) {
							if (crashEffect == -1) {
								crashFrames = 0;
								crashEffect = addEffect(3, 28, 1, effectX, effectY, 28, 32, 257);
							}
						} else if (crashEffect == -1) {
							crashFrames = 0;
							crashEffect = addEffect(3, 27, 1, effectX, effectY, 28, 32, 257);
						}
					} else if (player.drifting) {
						// Drifting drops the speed badge; the drift effect art also depends on
						// meshId at the middle and low tiers.
						if (speedBadgeLevel != -1) {
							removeEffect(speedBadgeEffect);
						}
						speedBadgeLevel = -1;
						speedBadgeEffect = -1;
						if (cars[0].speed > 130) {
							if (driftEffect == -1) {
								driftEffect = addEffect(-1, 18, 4, -1, effectY - 10, 34, 29, 66050);
							}
						} else if (cars[0].speed > 90) {
							if (cars[0].meshId == 0) {
								if (driftEffect == -1) {
									driftEffect = addEffect(-1, 23, 1, effectX, effectY, 28, 32, 257);
								}
							} else if (driftEffect == -1) {
								driftEffect = addEffect(-1, 17, 4, -1, effectY - 10, 34, 29, 66050);
							}
						} else if (cars[0].speed > 5) {
							if (cars[0].meshId == 0) {
								if (driftEffect == -1) {
									driftEffect = addEffect(-1, 22, 4, -1, effectY - 10, 34, 29, 66050);
								}
							} else if (driftEffect == -1) {
								driftEffect = addEffect(-1, 16, 1, effectX, effectY, 28, 32, 257);
							}
						}
					} else {
						if (driftEffect != -1) {
							removeEffect(driftEffect);
						}
						driftEffect = -1;
						// Still having an air effect handle on the ground means the car just
						// landed: all effects are cleared and the landing effect is added.
						if (airEffect != -1) {
							clearEffects();
							addEffect(-1, 48, 1, effectX + 30, effectY + 40, 28, 32, 771);
						}
						// The badge is rebuilt only when the tier changes, and the clock is
						// stamped in speedBadgeTime. For example, stamped at 1200, it is removed
						// once the clock passes 1500. speedBadgeLevel is kept, so the same tier is
						// not added again.
						if (cars[0].speed > 120) {
							if (speedBadgeLevel != 2) {
								if (speedBadgeLevel != -1) {
									removeEffect(speedBadgeEffect);
								}
								speedBadgeLevel = 2;
								speedBadgeEffect = addEffect(-1, 2, 4, -1, effectY - 30, 34, 29, 66050);
								speedBadgeTime = raceClock;
							}
						} else if (cars[0].speed > 60) {
							if (speedBadgeLevel != 1) {
								if (speedBadgeLevel != -1) {
									removeEffect(speedBadgeEffect);
								}
								speedBadgeLevel = 1;
								speedBadgeEffect = addEffect(-1, 1, 4, -1, effectY - 30, 34, 29, 66050);
								speedBadgeTime = raceClock;
							}
						} else if (cars[0].speed > 30 && speedBadgeLevel != 0) {
							if (speedBadgeLevel != -1) {
								removeEffect(speedBadgeEffect);
							}
							speedBadgeLevel = 0;
							speedBadgeEffect = addEffect(-1, 0, 4, -1, effectY - 30, 34, 29, 66050);
							speedBadgeTime = raceClock;
						}
						if (raceClock - speedBadgeTime > 300 && speedBadgeLevel != -1) {
							removeEffect(speedBadgeEffect);
						}
						// Driver 0 above speed 105 gets this hint at most once every 200 clock
						// units.
						if (cars[0].speed > 105 && playerIndex == 0 && raceClock - lastHintTime > 200) {
							addEffect(5, 49, 5, GameMain.viewHeight >> 1, (GameMain.viewHeight >> 1) + 32, 28, 32, 0);
							lastHintTime = raceClock;
						}
					}
					// 漂移连击计分
					if (!wasDrifting && player.drifting && abs(player.slipAngle) > 100) {
						comboGain = 5;
						if (cars[0].speed > 150) {
							comboGain += 20;
						} else if (cars[0].speed > 125) {
							comboGain += 13;
						} else if (cars[0].speed > 100) {
							comboGain += 8;
						} else if (cars[0].speed > 80) {
							comboGain += 5;
						}
					}
					if (comboTimer > 0) {
						comboTimer--;
					}
					prevComboPoints = comboPoints;
					// Points build only from the second drift frame on and only once the clock is
					// past 200. Each such frame reloads the 15-frame bank delay.
					if (wasDrifting && player.drifting && raceClock > 200) {
						comboPoints += comboGain;
						comboTimer = 15;
						comboChain++;
					} else {
						comboChain = 0;
					}
					if (comboChain > 10) {
						comboPoints += 5;
					}
					// When the delay runs out, pending points are banked and shown for 10 frames.
					// In mode 3 with timeRule 1 every full 30 points buy 100 clock units; for
					// example 95 points add 300.
					if (comboTimer == 0 && comboPoints > 0) {
						bonusTimer = 10;
						bonusShown = comboPoints;
						raceScore += comboPoints;
						if (mode == 3 && timeRule == 1) {
							int extraTime = comboPoints / 30 * 100;
							timeLimit += extraTime;
						}
						comboPoints = 0;
						comboChain = 0;
					}
					if (hitCooldown > 0) {
						hitCooldown--;
					}
					// A hit halves the pending points and then blocks further halving for 15
					// frames.
					if (player.colliding && hitCooldown <= 0) {
						comboPoints >>= 1;
						hitCooldown = 15;
						if (comboPoints < 0) {
							comboPoints = 0;
						}
						comboChain++;
					}
					if (bonusTimer > 0) {
						bonusTimer--;
						if (bonusTimer == 0) {
							bonusShown = 0;
						}
					}
					// Slip above 100 is required, so a shallow drift ends the chain.
					wasDrifting = player.drifting && abs(player.slipAngle) > 100;
					// The finish test uses segment order, which flips on reversed tracks.
					if (track.reversed ? player.segment <= track.finishLine : player.segment >= track.finishLine) {
						if (rival != null) {
							if (track.reversed ? rival.segment <= track.finishLine : rival.segment >= track.finishLine) {
								// 两车都过线时按终点线两侧判定先后
								int relX = (int) ((player.position.x - rival.position.x) * 4096.0F);
								int relZ = (int) ((player.position.z - rival.position.z) * 4096.0F);
								int[] vertices = track.vertices;
								int base = track.finishLine * 16;
								int edgeX;
								int edgeZ;
								if (track.reversed) {
									edgeX = vertices[base + 6] - vertices[base + 9];
									edgeZ = vertices[base + 8] - vertices[base + 11];
								} else {
									edgeX = vertices[base] - vertices[base + 3];
									edgeZ = vertices[base + 2] - vertices[base + 5];
								}
								raceResult = edgeZ * relX - edgeX * relZ > 0 ? 2 : 3;
								if (mode == 1) {
									raceResult = 2;
								}
							} else {
								raceResult = 2;
							}
						} else {
							raceResult = 2;
						}
						// 按本帧越线比例修正成绩
						int moveX = (int) ((player.position.x - player.prevPosition.x) * 4096.0F);
						int moveZ = (int) ((player.position.z - player.prevPosition.z) * 4096.0F);
						int[] vertices = track.vertices;
						int base = track.finishLine * 16;
						int edgeX;
						int edgeZ;
						int toEdgeX;
						int toEdgeZ;
						if (track.reversed) {
							edgeX = vertices[base + 6] - vertices[base + 9];
							edgeZ = vertices[base + 8] - vertices[base + 11];
							toEdgeX = vertices[base + 9] - (int) (player.prevPosition.x * 4096.0F);
							toEdgeZ = vertices[base + 11] - (int) (player.prevPosition.z * 4096.0F);
						} else {
							edgeX = vertices[base] - vertices[base + 3];
							edgeZ = vertices[base + 2] - vertices[base + 5];
							toEdgeX = vertices[base + 3] - (int) (player.prevPosition.x * 4096.0F);
							toEdgeZ = vertices[base + 5] - (int) (player.prevPosition.z * 4096.0F);
						}
						int cross = edgeZ * moveX - edgeX * moveZ;
						int edgeCross = edgeZ * toEdgeX - edgeX * toEdgeZ;
						int overshoot = 0;
						if (cross / 10 != 0) {
							overshoot = edgeCross / (cross / 10);
						}
						if (overshoot >= 10) {
							overshoot = 9;
						} else if (overshoot < 0) {
							overshoot = 0;
						}
						raceClock -= overshoot;
						// Points still pending at the line are banked, since the combo timer will
						// not run again.
						if (comboPoints > 0) {
							raceScore += comboPoints;
						}
						state = 6;
						finishTime = raceClock;
					} else if (timeLimit - raceClock - 10 <= 0 && mode != 2 && replayMode == 1) {
						raceResult = 1;
						state = 6;
						finishTime = 0;
					}
					if (player.colliding) {
						bonusTotal += player.slideAmount;
					}
					// A skid candidate needs ground contact, drifting, a running clock and music
					// playing.
					skidCandidate = -1;
					if (Car.getAirTime(player) == 0) {
						if (player.drifting) {
							if (raceClock > 0 && soundId != -1) {
								skidCandidate = 10;
							}
							switch (Car.getDriftType(player)) {
								default:
									break;
							}
						}
					}
					if (skidCandidate > 0) {
						skidFrames++;
					} else {
						skidFrames = -1;
					}
					// The loop starts on channel 10 after more than 3 consecutive candidate
					// frames. It cannot be stopped until skidCooldown drops below 25, so it plays
					// for at least 5 frames.
					if (skidFrames > 3 && skidCooldown == 0) {
						if (soundVolume > 0) {
							SoundPlayer.playOnChannel(10, 1, 1);
						}
						skidCooldown = 30;
						skidSound = skidCandidate;
					}
					if (skidCandidate < 0 && skidSound > 0 && skidCooldown < 25) {
						if (soundVolume > 0) {
							SoundPlayer.stopSound(skidSound, true);
						}
						skidSound = -1;
						skidCooldown = 0;
					}
					if (skidCooldown > 0) {
						skidCooldown--;
					}
					// A negative side result counts off-track frames and forces a view rebuild.
					if (track.sideOf(player.segment, (int) (player.heading.x * 4096.0F), (int) (player.heading.z * 4096.0F), 1) < 0) {
						offTrackFrames++;
						track.cachedSegment = -1;
					} else {
						offTrackFrames = 0;
					}
					if (cars[0].drifting) {
						driftFrames++;
					} else {
						driftFrames = 0;
					}
					// The clock gains 10 per frame below 150 and 12 from then on. A time-out
					// rounds it down to a multiple of 100, so 1234 becomes 1200.
					if (countdownTimer >= 0) {
						if (raceClock < 150) {
							raceClock += 10;
						} else {
							raceClock += 12;
						}
						if (raceResult == 1) {
							raceClock -= raceClock % 100;
						}
					}
					// pauseRequested is cleared once the race leaves state 5, so it does not carry
					// into finish handling.
					if (state != 5) {
						pauseRequested = false;
					}
					break;
				}
				case 6: {
					endFlag = 0;
					resultFrames = 0;
					bonusShown = 0;
					comboPoints = 0;
					bonusTimer = 0;
					if (soundId >= 0) {
						SoundPlayer.stopSound(soundId, false);
						soundId = -1;
					}
					SoundPlayer.stopSound(10, false);
					GameMain.setSoftKeyIds(-1, 3);
					// A time-out shortens the post-finish coast.
					if (raceResult == 1) {
						endFlag = 3;
					}
					// A mode 3 win is re-graded by selectVariant using score under timeRule 0, or
					// remaining time otherwise; variant 7 is handled like a time-out.
					if (mode == 3 && raceResult == 2) {
						if (timeRule == 0) {
							raceResult = selectVariant(stageIndex, timeRule, raceScore);
						} else {
							raceResult = selectVariant(stageIndex, timeRule, timeLimit - raceClock - 10);
						}
						if (raceResult == 7) {
							endFlag = 3;
						}
					}
					// The time rank and score rank are summed into rankScore; saved results use it
					// as rankScore + 1.
					timeGrade = findRangeIndex(mode, stageIndex, raceClock);
					scoreGrade = findRangeIndexDescending(mode, stageIndex, raceScore);
					this.rankScore = timeGrade + scoreGrade;
					cars[0].place(1, track, cars[0].resetSegment);
					Car.setCollidable(cars[0], true);
					Car.setControllable(cars[0], true);
					TrackMap.setZone(track, 0);
					// Cars coast for up to 70 frames after the finish.
					delayFrames = 70;
					// Outside modes 2 and 3, sound 18 plays unless the outcome is 2; in those
					// modes it plays only on a time-out.
					if (mode != 2 && mode != 3) {
						soundId = raceResult != 2 ? 18 : 19;
					} else {
						soundId = raceResult == 1 ? 18 : 19;
					}
					if (soundVolume > 0) {
						SoundPlayer.play(soundId, 1);
					}
					loadedId = 0;
					state = 7;
					dirty = true;
				}
				// 冲线后的收尾与成绩记录
				case 7: {
					statusText = "";
					// While coasting, both cars are driven with keyMap[3]. delayFrames stops at 1,
					// and here only endFlag 3 takes it to 0.
					if (delayFrames > 0) {
						Car player = cars[0];
						Car rival = cars[1];
						if (player != null) {
							player.control(track, rival, keyMap[3]);
						}
						if (rival != null) {
							rival.control(track, player, keyMap[3]);
						}
						if (player != null && rival != null && mode != 1) {
							player.collide(rival);
						}
						if (player != null) {
							player.move(track, rival);
						}
						if (rival != null) {
							rival.move(track, player);
						}
						for (int i = 0; i < cars.length; i++) {
							Car car = cars[i];
							if (car != null) {
								Car.setVisible(car, true);
								car.culled = false;
								if (car.running) {
									car.updateModel();
								}
							}
						}
						updateCameraShot(raceResult != 1 ? -4 : 2, 0);
						if (delayFrames > 1) {
							delayFrames--;
						}
						if (delayFrames == 1 && endFlag == 3) {
							delayFrames = 0;
						}
						break;
					}
					if (endFlag == 1) {
						resultFrames++;
						updateCameraShot(raceResult != 1 ? -4 : 2, 0);
						break;
					}
					// Results are committed once, on the frame changeLevel(false) returns false.
					if (!changeLevel(false)) {
						isNew = -1;
						timerRunning = false;
						odometer += bonusStep / 1000;
						// Times, ranks and streaks are saved only for outcomes other than time-out
						// and variant 7.
						if (raceResult != 1 && raceResult != 7) {
							if (raceClock > 0) {
								int courseTime = 1000;
								for (int i = 0; i < TrackMap.getCheckpoints(track).length; i++) {
									courseTime += TrackMap.getCheckpoints(track)[i][1];
								}
								// Fewer collision slides give more: 99900 / (slide + 100). Each
								// clock unit under the course time adds 1000. For example, slide
								// 900 gives 99, and course time 6500 with clock 6000 adds 500000.
								bonusTotal = 99900 / (bonusTotal + 100);
								bonusTotal += (courseTime - raceClock) * 1000;
							} else {
								bonusTotal = 0;
							}
							int[] records = null;
							switch (mode) {
								case 0:
									records = trackRecords[stageIndex];
									break;
								case 1:
									records = courseRecords[stageIndex * 7 + playerIndex];
									break;
								default:
									break;
							}
							if (records != null) {
								// 把本次成绩插入前五名（时间、分数成对存放）
								int[] ranking = {records[2], records[3], records[4], records[5], records[6], records[7], records[8], records[9], records[10], records[11],
										raceClock, raceScore};
								for (int i = 4; i >= 0; i--) {
									int lower = i << 1;
									int upper = i + 1 << 1;
									if (ranking[upper] < ranking[lower] || ranking[lower] == 0) {
										int swapTime = ranking[lower];
										ranking[lower] = ranking[upper];
										ranking[upper] = swapTime;
										lower++;
										upper++;
										int swapScore = ranking[lower];
										ranking[lower] = ranking[upper];
										ranking[upper] = swapScore;
									}
								}
								// Only the first five pairs are written back, so the sixth and
								// slowest is dropped.
								for (int i = 0; i < 5; i++) {
									int slot = 2 + 2 * i;
									records[slot] = ranking[i << 1];
									records[slot + 1] = ranking[(i << 1) + 1];
								}
							}
							switch (mode) {
								// Mode 2 overwrites the stage value when it is empty or when rank
								// + 1 is larger than the stored value; for example, stored 2 and
								// new 3 gives 3.
								case 2: {
									int rank = this.rankScore + 1;
									if (missionRanks[stageIndex] != 0 && missionRanks[stageIndex] >= rank) {
										break;
									}
									missionRanks[stageIndex] = (byte) rank;
									break;
								}
								// Mode 3 keeps the higher score and packs rank + 1 above bit 24,
								// so scores are limited to 24 bits.
								case 3: {
									int rank = this.rankScore + 1;
									if (challengeRecords[stageIndex] != 0 && (challengeRecords[stageIndex] & 0xffffff) >= raceScore) {
										break;
									}
									challengeRecords[stageIndex] = raceScore;
									challengeRecords[stageIndex] |= rank << 24;
									break;
								}
								case 4:
									if (raceResult == 2) {
										// For example, a course table of length 6, target 1 and
										// phase 2 set bit 8.
										carFlags[playerIndex] |= 1 << targetIndex * courseTable.length + stageIndex;
									}
									break;
								default:
									break;
							}
							// A win resets the opponent's loss streak; any other committed result
							// adds one, up to 15.
							if (targetIndex >= 0) {
								if (raceResult == 2) {
									carUpgradeLevels[targetIndex] = 0;
								} else if (carUpgradeLevels[targetIndex] < 15) {
									carUpgradeLevels[targetIndex]++;
								}
							}
						}
						showHud = false;
						switch (mode) {
							case 0:
								state = 8;
								break;
							case 2:
							case 3:
								state = 19;
								break;
							default:
								if (raceResult != 1) {
									state = 10;
									break;
								}
								state = 19;
								break;
						}
						GameMain.setSoftKeyIds(-1, -1);
						// Runs after every state choice above, so the saved progress includes this
						// race.
						saveData();
					}
					break;
				}
				case 8: {
					SoundPlayer.stopSound(soundId, false);
					soundId = -1;
					// Every entry is dereferenced here, so this state needs both cars present.
					for (int i = 0; i < cars.length; i++) {
						cars[i].active = true;
						Car.setSteerable(cars[i], true);
						Car.setCollidable(cars[i], false);
						Car.setControllable(cars[i], false);
						Car.setAnimated(cars[i], false);
					}
					int dialogSlot = 0;
					// Outcome 1 uses slot 3, 2 uses slot 1 and 3 uses slot 2; any other outcome
					// falls back to slot 0.
					switch (raceResult) {
						case 1:
							dialogSlot = 3;
							break;
						case 2:
							dialogSlot = 1;
							break;
						case 3:
							dialogSlot = 2;
							break;
						default:
							break;
					}
					advanceDialog(scriptTable[stageIndex][dialogSlot], true);
					placeCars(track.finishLine, 0, 0);
					if (mode == 0 && stageIndex == 4) {
						Car.setVisible(cars[0], false);
					}
					updateCameraShot(-1, -500);
					delayFrames = 5;
					dialogOpen = true;
					soundId = 4;
					SoundPlayer.play(4, 0);
					loadedId = 0;
					state = 9;
				}
				// 赛后对话
				case 9: {
					// Same close sequence as the pre-race dialog, but a time-out skips the replay.
					if (delayFrames > 0) {
						delayFrames--;
						break;
					}
					if (dialogOpen) {
						GameMain.setSoftKeyIds(-1, 3);
						changeLevel(true);
						break;
					}
					if (!changeLevel(false)) {
						if (raceResult != 1) {
							state = 10;
						} else {
							state = 19;
						}
						GameMain.setSoftKeyIds(-1, -1);
					}
					break;
				}
				case 10: {
					SoundPlayer.stopSound(soundId, false);
					soundId = -1;
					GameMain.setSoftKeyIds(2, 3);
					// Mode 6 keeps the cars where they are; every other mode re-places them at
					// segment 0 for the replay.
					if (mode == 6) {
						placeCars(track.startLine, 1, 1);
						for (int i = 0; i < cars.length; i++) {
							if (cars[i] != null) {
								cars[i].running = true;
							}
						}
					} else {
						for (int i = 0; i < cars.length; i++) {
							if (cars[i] != null) {
								cars[i].place(Car.PLAYBACK, track, 0);
								Car.setSteerable(cars[i], true);
								Car.setCollidable(cars[i], true);
								Car.setControllable(cars[i], true);
								Car.setAnimated(cars[i], true);
								cars[i].running = true;
							}
						}
					}
					updateCameraShot(-2, 0);
					scrollLines = null;
					scrollLineStyles = null;
					soundId = 21;
					SoundPlayer.play(soundId, 0);
					loadedId = 0;
					replayPlaying = true;
					state = 12;
					track.showGuide = false;
					replayTick = 0;
				}
				// 回放
				case 12: {
					// The replay gives neither car any input flags, and only mode 6 resolves
					// collisions.
					Car player = cars[0];
					Car rival = cars[1];
					statusText = "";
					if (player != null) {
						player.control(track, rival, 0);
					}
					if (rival != null) {
						rival.control(track, player, 0);
					}
					if (mode == 6) {
						player.collide(rival);
					}
					if (player != null) {
						// Cars more than 10 segments from segmentRef are hidden.
						if (abs(player.segment - segmentRef) > 10) {
							Car.setVisible(cars[0], false);
						} else {
							Car.setVisible(cars[0], true);
						}
						player.move(track, rival);
					}
					if (rival != null) {
						if (abs(rival.segment - segmentRef) > 10) {
							Car.setVisible(cars[1], false);
						} else {
							Car.setVisible(cars[1], true);
						}
						rival.move(track, player);
					}
					if (scrollLines != null) {
						scrollPos++;
					}
					updateCameraShot(-3, 0);
					actionFlags = 0;
					// The replay ends when the player has crossed the line, or when flags equal 1
					// outside mode 6, and any text has scrolled out. For example, 5 lines of
					// height 14 need scrollPos − viewHeight above 80.
					if (((track.reversed ? player.segment <= track.finishLine : player.segment >= track.finishLine) || mode != 6 && player.flags == 1)
							&& (scrollLines == null || scrollLines.length * (textLineHeight + 2) < scrollPos - viewHeight)) {
						// Modes 5 and 6 loop back through state 11 to a fresh replay; others stop
						// playback.
						switch (mode) {
							case 5:
							case 6:
								state = 11;
								break;
							default:
								replayPlaying = false;
								break;
						}
					}
					if (!replayPlaying) {
						if (!changeLevel(false)) {
							SoundPlayer.stopSound(soundId, false);
							soundId = -1;
							// Modes 5 and 6 leave with nextState 4; others move on to the save
							// prompt.
							switch (mode) {
								case 5:
								case 6:
									state = 1;
									nextState = 4;
									break;
								default:
									state = 13;
									break;
							}
						}
						break;
					}
					changeLevel(true);
					// Counts frames while the replay runs.
					loadedId++;
					break;
				}
				case 11:
					if (!changeLevel(false)) {
						state = 10;
					}
					break;
				case 13: {
					loadImageSlot(78, "/replay", true);
					GameMain.setSoftKeyIds(5, 3);
					// Four slots are listed with the first one preselected; state 15 follows.
					archiveTitle = "\u9009\u62e9\u5b58\u6863";
					archiveNames = new String[4][];
					archiveCursor = 0;
					for (int i = 0; i < 4; i++) {
						archiveNames[i] = loadMenuItems(i);
						archiveNames[i][7] = "";
					}
					state = 15;
					break;
				}
				case 16:
					// 回放存档：头部为模式、关卡、车辆与成绩，之后是各车的记录数据
					try {
						GameMain.images[78] = null;
						byte[][] recordings = new byte[cars.length][];
						for (int i = 0; i < cars.length; i++) {
							if (cars[i] != null) {
								recordings[i] = cars[i].saveRecording();
							}
						}
						byte[] buffer = new byte[15360];
						int offset = 0;
						buffer[offset++] = (byte) mode;
						buffer[offset++] = (byte) stageIndex;
						buffer[offset++] = (byte) courseIndex;
						buffer[offset++] = (byte) playerIndex;
						buffer[offset++] = (byte) targetIndex;
						buffer[offset++] = (byte) this.rankScore;
						// writeInt returns the offset just after the written value, which chains
						// the writes.
						int pos = writeInt(buffer, offset, raceClock);
						for (int i = 0; i < cars.length; i++) {
							if (cars[i] != null) {
								int length = recordings[i].length;
								int dataPos = writeInt(buffer, pos, length);
								System.arraycopy(recordings[i], 0, buffer, dataPos, length);
								pos = dataPos + length;
							}
						}
						StoreIo.writeRecord("RepData", 15360 * archiveCursor, buffer);
						for (int i = 0; i < recordings.length; i++) {
							recordings[i] = null;
						}
						System.gc();
					} catch (Exception e) {
						e.printStackTrace();
					}
					state = 19;
					break;
				case 17:
					GameMain.setSoftKeyIds(-1, -1);
					state = 18;
					break;
				case 19:
					SoundPlayer.stopSound(soundId, false);
					GameMain.setSoftKeyIds(-1, -1);
					// A story win moves to the next stage through state 22; winning phase 3 goes
					// to the final stage through 23. Anything else goes to 20.
					if (mode == 0 && raceResult == 2) {
						state = 22;
						if (stageIndex == 3) {
							state = 23;
						}
					} else {
						state = 20;
					}
					menuChoice = 1;
					break;
				case 21: {
					// menuChoice 0 means retry. A time trial that beat or matched the best time
					// records the player's run into the rival slot as a ghost, creating the ghost
					// from carTemplates if needed.
					if (menuChoice == 0) {
						state = 4;
						stepCount = 0;
						switch (mode) {
							case 1:
								if (raceResult != 1 && raceClock <= ghostTime) {
									Car player = cars[0];
									if (cars[1] == null) {
										carSlots[1].copyFrom(carTemplates[player.meshId], false);
										cars[1] = carSlots[1];
										cars[1].driverType = 4;
									}
									cars[1].loadRecording(player.saveRecording());
									ghostTime = raceClock;
								}
								break;
							default:
								break;
						}
						break;
					}
					state = 1;
					stepCount = 0;
					// Returning from a linked stage: the reverse search in linkedMissions finds the
					// story stage that maps to the current one. For example, linkedMissions {3, 0}
					// with stageIndex 0 gives 1.
					if (linkedMissionState == 1) {
						linkedMissionState = 2;
						mode = 0;
						state = 1;
						int index;
						for (index = 0; index < linkedMissions.length && linkedMissions[index] != stageIndex; index++) {}
						stageIndex = index;
						courseIndex = storyTable[stageIndex][0];
						targetIndex = storyTable[stageIndex][2];
						playerIndex = storyTable[stageIndex][1];
					} else if (mode == 0 && stageIndex == 3) {
						stageIndex = 4;
						nextState = 3;
						state = 255;
						courseIndex = storyTable[stageIndex][0];
						targetIndex = storyTable[stageIndex][2];
						playerIndex = 0;
					}
					// Overrides whatever this case set earlier, so this path always returns 2.
					nextState = 2;
					break;
				}
				// Sets up the final stage and returns at once, skipping the post-switch handling
				// and rendering.
				case 23:
					GameMain.setSoftKeyIds(-1, -1);
					nextState = 3;
					state = 255;
					stageIndex = 4;
					courseIndex = storyTable[stageIndex][0];
					targetIndex = 6;
					return nextState;
				// Tutorial setup: like the replay setup, but with the HUD and guide shown and a
				// zeroed score.
				case 32: {
					SoundPlayer.stopSound(soundId, false);
					soundId = -1;
					GameMain.setSoftKeyIds(-1, -1);
					for (int i = 0; i < cars.length; i++) {
						if (cars[i] != null) {
							cars[i].place(Car.PLAYBACK, track, 0);
							Car.setSteerable(cars[i], true);
							Car.setCollidable(cars[i], true);
							Car.setControllable(cars[i], true);
							Car.setAnimated(cars[i], true);
							cars[i].running = true;
						}
					}
					updateCameraShot(-2, 0);
					scrollLines = null;
					scrollLineStyles = null;
					soundId = 21;
					SoundPlayer.play(soundId, 0);
					loadedId = 0;
					showHud = true;
					replayPlaying = true;
					state = 33;
					track.showGuide = true;
					raceScore = 0;
				}
				// 教学演示
				case 33: {
					// Only the player is driven. Combo scoring runs as in a race, but without the
					// clock gate or time bonus, and only while the player is running.
					Car player = cars[0];
					Car rival = cars[1];
					statusText = "";
					if (player != null) {
						player.control(track, rival, 0);
					}
					if (player != null) {
						if (abs(player.segment - segmentRef) > 10) {
							Car.setVisible(cars[0], false);
						} else {
							Car.setVisible(cars[0], true);
						}
						player.move(track, rival);
					}
					mapCenterX += (int) (player.position.x * 4096.0F) + ((int) (player.heading.x * 4096.0F) * 10000 >> 12);
					mapCenterZ += (int) (player.position.z * 4096.0F) + ((int) (player.heading.z * 4096.0F) * 10000 >> 12);
					mapCenterX >>= 1;
					mapCenterZ >>= 1;
					updateCameraShot(2, 0);
					if (TrackMap.getZones(track) != null) {
						TrackMap.setZone(track, 0);
						int segment = player.segment;
						int[][] zones = TrackMap.getZones(track);
						int startSide = track.reversed ? 1 : 0;
						int endSide = track.reversed ? 0 : 1;
						for (int zoneIndex = TrackMap.getZoneIndex(track); zoneIndex < zones.length; zoneIndex++) {
							int[] zone = zones[zoneIndex];
							if (zone[startSide] <= segment && segment <= zone[endSide]) {
								TrackMap.setZone(track, zone[2]);
								TrackMap.setZoneIndex(track, zoneIndex);
								break;
							}
							if (track.reversed ? segment > zone[endSide] : segment < zone[startSide]) {
								break;
							}
						}
					}
					if (cars[0].running) {
						if (!wasDrifting && player.drifting && abs(player.slipAngle) > 100) {
							comboGain = 5;
							if (cars[0].speed > 150) {
								comboGain += 20;
							} else if (cars[0].speed > 125) {
								comboGain += 13;
							} else if (cars[0].speed > 100) {
								comboGain += 8;
							} else if (cars[0].speed > 80) {
								comboGain += 5;
							}
						}
						if (comboTimer > 0) {
							comboTimer--;
						}
						prevComboPoints = comboPoints;
						if (wasDrifting && player.drifting) {
							comboPoints += comboGain;
							comboTimer = 15;
							comboChain++;
						} else {
							comboChain = 0;
						}
						if (comboChain > 10) {
							comboPoints += 5;
						}
						if (comboTimer == 0 && comboPoints > 0) {
							bonusTimer = 10;
							bonusShown = comboPoints;
							raceScore += comboPoints;
							comboPoints = 0;
							comboChain = 0;
						}
						if (hitCooldown > 0) {
							hitCooldown--;
						}
						if (player.colliding && hitCooldown <= 0) {
							comboPoints >>= 1;
							hitCooldown = 15;
							if (comboPoints < 0) {
								comboPoints = 0;
							}
							comboChain++;
						}
						if (bonusTimer > 0) {
							bonusTimer--;
							if (bonusTimer == 0) {
								bonusShown = 0;
							}
						}
						wasDrifting = player.drifting && abs(player.slipAngle) > 100;
					}
					if (cars[0].drifting) {
						driftFrames++;
					} else {
						driftFrames = 0;
					}
					actionFlags = 0;
					// 各教学步骤暂停的位置，最后一项为终点
					int[] tutorialMarks = {36, 50, 74, 100, track.finishLine};
					if (cars[0].running) {
						tutorialPage = 0;
						if (stepCount == 2 && player.segment > tutorialMarks[0]) {
							pauseRequested = true;
							stepCount = 3;
							cars[0].running = false;
						} else if (stepCount == 4 && player.segment > tutorialMarks[1]) {
							pauseRequested = true;
							cars[0].running = false;
						} else if (stepCount == 5 && player.segment > tutorialMarks[2]) {
							pauseRequested = true;
							cars[0].running = false;
						} else if (stepCount == 6 && player.segment > tutorialMarks[3]) {
							pauseRequested = true;
							cars[0].running = false;
						}
					}
					if (player.segment > tutorialMarks[4]) {
						pauseRequested = true;
						cars[0].running = false;
						stepCount = 7;
					}
					if (!cars[0].running) {
						driftFrames = 0;
					}
					if (!replayPlaying) {
						// After the tutorial, play continues in mode 2 on the linked stage with no
						// opponent target.
						if (!changeLevel(false)) {
							mode = 2;
							stageIndex = linkedMissions[stageIndex];
							courseIndex = missionTable[stageIndex][0];
							targetIndex = -1;
							pauseRequested = false;
							state = 1;
						}
						break;
					}
					changeLevel(true);
					break;
				}
				case 255: {
					// Rotates the loading text on every stage load.
					loadingTextIndex = (loadingTextIndex + 1) % loadingTexts.length;
					// The tutorial entry switches to mode 5 and takes course and target from the
					// demo file.
					if (mode == 2 && stageIndex == 0 && stepCount == 2) {
						mode = 5;
						demoBytes = StoreIo.readResource("demo.dat");
						byte demoCourse = demoBytes[2];
						byte demoTarget = demoBytes[4];
						courseIndex = demoCourse;
						targetIndex = demoTarget;
					}
					releaseUnusedImages();
					// Layout 0 uses a viewport from y 16 with height viewHeight − 32. The other
					// layout starts at y 56 and is 80 pixels shorter. For example, 240×320 gives
					// 240×288 at aspect 0.75, or 240×208 at aspect 1.0.
					if (viewMode == 0) {
						Renderer.graphics3D.setViewport(0, 16, GameMain.viewWidth, GameMain.viewHeight - 32);
						Renderer.camera.setPerspective(90.0F, (float) GameMain.viewWidth / GameMain.viewHeight, 0.0024414062F,
								1.953125F);
					} else {
						Renderer.graphics3D.setViewport(0, 56, GameMain.viewWidth, GameMain.viewHeight - 32 - 80);
						Renderer.camera.setPerspective(90.0F, (float) GameMain.viewWidth / (GameMain.viewHeight - 80), 0.0024414062F,
								1.953125F);
					}
					// The starting state depends on mode. Stages that were already cleared or are
					// repeated skip the pre-race dialog, and stepCount 2 overrides everything with
					// the tutorial.
					switch (mode) {
						case 0:
						case 2:
						case 3:
							state = 2;
							if (mode == 0 && linkedMissionState > 0 && stageIndex < 4) {
								state = 4;
							}
							if (mode == 2 && stageIndex == 0 && stepCount > 1) {
								state = 4;
							}
							break;
						case 1:
						case 4:
							state = 4;
							break;
						case 5:
						case 6:
							state = 10;
							break;
						default:
							break;
					}
					if (stepCount == 2) {
						state = 32;
					}
					loadImageSlot(66, "/em", true);
					loadImageSlot(67, "/lineback01", true);
					loadImageSlot(68, "/lineback02", true);
					if (targetIndex != -1) {
						// Portrait names are built from the indexes, so driver 3 loads "/fa03";
						// they are loaded only when there is an opponent.
						loadImageSlot(70, new StringBuffer("/fa0").append(playerIndex).toString(), true);
						loadImageSlot(71, new StringBuffer("/fa0").append(targetIndex).toString(), true);
						loadImageSlot(77, "/wipe00", true);
					}
					loadImageSlot(69, "/plate02", true);
					if (mode == 0) {
						// The story banner is numbered from 1, so phase 0 loads "/btlenm01".
						loadImageSlot(47, new StringBuffer("/btlenm0").append(stageIndex + 1).toString(), true);
					}
					loadRace();
					track.showGuide = false;
					// The guide is shown only on the first stage of modes 0 and 2.
					if (mode == 2 && stageIndex == 0 || mode == 0 && stageIndex == 0) {
						track.showGuide = true;
					}
					track.cachedSegment = -1;
					// Returns before rendering so the first frame of the new stage starts in its
					// chosen state.
					return nextState;
				}
				default:
					break;
			}
			// State 22 advances the story stage, capped at the last storyTable row, and leaves with
			// nextState 2.
			if (state == 22) {
				if (stageIndex < storyTable.length - 1) {
					stageIndex++;
				}
				state = 1;
				nextState = 2;
			}
			// Resuming reuses the race music choice and goes back to live racing on this same
			// frame.
			if (state == 25) {
				resumeFlag = 1;
				resetRace();
				SoundPlayer.startOnChannel(10, 1, 1);
				short bgm = courseLayouts[courseIndex][0];
				if (bgm > 1) {
					bgm = 1;
				}
				soundId = 5 + bgm;
				SoundPlayer.play(soundId, 0);
				loadedId = 0;
				state = 5;
			}
			// Leaving turns a default 3 into 1. linkedMissionState 1, 2 (which becomes 3)
			// or any tutorial step instead reload the stage through state 255.
			if (state == 1) {
				GameMain.setSoftKeyIds(-1, -1);
				SoundPlayer.stopSound(soundId, false);
				soundId = -1;
				if (nextState == 3) {
					nextState = 1;
				}
				if (linkedMissionState == 1 || linkedMissionState == 2) {
					if (linkedMissionState == 2) {
						linkedMissionState = 3;
					}
					nextState = 3;
					state = 255;
				}
				if (stepCount != 0) {
					nextState = 3;
					state = 255;
				}
				return nextState;
			}
			// Setup states return before rendering, so the race is set up on the next call.
			if (state == 4) {
				return nextState;
			}
			// Rendered from segmentRef each frame; the view is rebuilt only when the viewed
			// segment has changed.
			track.renderTrack(segmentRef, 10, 10, cameraRef, animating, false);
			if (track.viewSegment != track.cachedSegment) {
				updateTrackMeshes();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nextState;
	}

	/*
	 * Turns one key code per call into changes of this screen's fields, dispatching first on state.
	 * Most states only move a cursor with wraparound or assign a new state value, so other code must
	 * read state, menuChoice, archiveCursor and the flags to act on the result. When state matches no
	 * explicit case, the default branch serves, in order, a pause dialog tracked by pauseRequested and
	 * dialogType, then a dialog stepped through advanceDialog, then toggles for states 5 and 12.
	 * Settings changes are applied to sound and the 3D viewport at once, and saveData runs only when
	 * the settings page is closed.
	 */
	/**
	 * All state lives in instance fields that persist between key calls, so each key is handled
	 * against values left by earlier calls.
	 */

	public void handleRaceKey(int keyCode) {
		// Each case either handles the key and breaks or returns; nothing runs after the switch.
		switch (this.state) {
			// States 0 and 1 ignore all keys.
			case 0: 
			case 1: {
				return;
			}
			// Only keys 262144 and 65536 count here; they step endFlag from 0 to 1 with a
			// delayFrames reset. At endFlag 1 they first fast-forward resultFrames, then advance to
			// 2. At endFlag 2 they are ignored, and at 3 they reset delayFrames again.
			case 6: 
			case 7: {
				if (keyCode != 262144 && keyCode != 65536) break;
				if (this.endFlag == 0) {
					this.delayFrames = 0;
					this.endFlag = 1;
					break;
				}
				if (this.endFlag == 1) {
					if (this.resultFrames >= 20) {
						this.endFlag = 2;
						break;
					}
					this.resultFrames = 20;
					break;
				}
				if (this.endFlag != 3) break;
				this.delayFrames = 0;
				break;
			}
			case 15: {
				switch (keyCode) {
					case 4096: {
						// Adding length minus 1 instead of subtracting 1 keeps the value
						// non-negative; with 4 names, cursor 0 becomes (0 + 3) % 4 = 3.
						this.archiveCursor = (this.archiveCursor + this.archiveNames.length - 1) % this.archiveNames.length;
						break;
					}
					case 32768: {
						this.archiveCursor = (this.archiveCursor + 1) % this.archiveNames.length;
						break;
					}
					// Keys 65536 and 131072 both leave to state 16, while 262144 leaves to 19.
					case 65536: 
					case 131072: {
						this.state = 16;
						break;
					}
					case 262144: {
						this.state = 19;
						break;
					}
				}
				break;
			}
			case 17: 
			case 18: {
				// States 17 and 18 return to state 10 only on key 65536.
				if (keyCode != 65536) break;
				this.state = 10;
				break;
			}
			case 20: {
				switch (keyCode) {
					case 4096: {
						// Same wraparound as the archive cursor, over the menuItems count.
						this.menuChoice = (this.menuChoice + this.menuItems.length - 1) % this.menuItems.length;
						break;
					}
					case 32768: {
						this.menuChoice = (this.menuChoice + 1) % this.menuItems.length;
						break;
					}
					case 65536: {
						this.state = 21;
						break;
					}
				}
				break;
			}
			case 24: {
				switch (keyCode) {
					case 4096: 
					case 32768: {
						// The XOR flips between 0 and 1, which holds only while menuChoice is
						// already 0 or 1 on entry.
						this.menuChoice ^= 1;
						break;
					}
					case 65536: {
						if (this.menuChoice == 0) {
							// With carClass 0, baseSteerRate, steerStep and the first car's rollScale and
							// gripScale are set before state 25, so state 25 sees them already in
							// place.
							if (this.carClass == 0) {
								this.baseSteerRate = 240;
								this.steerStep = 20;
								this.cars[0].rollScale = 16;
								this.cars[0].gripScale = 144;
							}
							this.state = 25;
							break;
						}
						// Choice 1 goes to state 8 in mode 0 and to 19 in mode 4; in any other
						// mode the key changes nothing.
						if (this.menuChoice != 1) break;
						if (this.mode == 0) {
							this.state = 8;
							break;
						}
						if (this.mode != 4) break;
						this.state = 19;
						break;
					}
				}
				break;
			}
			case 30: {
				switch (keyCode) {
					case 4096: {
						this.menuChoice = (this.menuChoice + this.menuItems.length - 1) % this.menuItems.length;
						break;
					}
					case 32768: {
						this.menuChoice = (this.menuChoice + 1) % this.menuItems.length;
						break;
					}
					case 65536: {
						// Choice 0 starts a run with mode 2 and state 1; every other choice sets
						// linkedMissionState 3 and goes to state 4.
						if (this.menuChoice == 0) {
							this.linkedMissionState = 1;
							this.mode = 2;
							// stageIndex must be remapped before the missionTable read, because the
							// row read is the new phase; if linkedMissions[2] were 5, phase 2 would
							// read row 5.
							this.stageIndex = this.linkedMissions[this.stageIndex];
							this.courseIndex = this.missionTable[this.stageIndex][0];
							this.targetIndex = -1;
							this.state = 1;
							break;
						}
						this.linkedMissionState = 3;
						this.state = 4;
						break;
					}
				}
				break;
			}
			case 31: {
				switch (keyCode) {
					case 65536: {
						// Same start-up as choice 0 in state 30, with stepCount also set to 1;
						// only key 65536 is handled.
						this.linkedMissionState = 1;
						this.stepCount = 1;
						this.mode = 2;
						this.stageIndex = this.linkedMissions[this.stageIndex];
						this.courseIndex = this.missionTable[this.stageIndex][0];
						this.targetIndex = -1;
						this.state = 1;
						break;
					}
				}
				break;
			}
			case 33: {
				// Keys are ignored while the first car is running, so this dialog advances only
				// while the car is held.
				if (this.cars[0].running || keyCode != 65536) break;
				int dialogIndex = this.stepCount - 3;
				// Subtraction binds tighter than the shift, so this is (length - 1) >> 2; a row of
				// 9 lines gives 8 >> 2 = 2, and tutorialPage must exceed 2.
				int revealThreshold = this.tutorialLines[dialogIndex].length - 1 >> 2;
				++this.tutorialPage;
				// For stepCount 3 to 6, passing the threshold closes the dialog, reactivates the
				// first car and advances stepCount by one.
				if (this.stepCount == 3 && this.tutorialPage > revealThreshold) {
					this.pauseRequested = false;
					this.cars[0].running = true;
					++this.stepCount;
					break;
				}
				if (this.stepCount == 4 && this.tutorialPage > revealThreshold) {
					this.pauseRequested = false;
					this.cars[0].running = true;
					++this.stepCount;
					break;
				}
				if (this.stepCount == 5 && this.tutorialPage > revealThreshold) {
					this.pauseRequested = false;
					this.cars[0].running = true;
					++this.stepCount;
					break;
				}
				if (this.stepCount == 6 && this.tutorialPage > revealThreshold) {
					this.pauseRequested = false;
					this.cars[0].running = true;
					++this.stepCount;
					break;
				}
				// At stepCount 7 the dialog closes without reactivating the car; replayPlaying is
				// cleared and tutorialEndShown is set to 1.
				if (this.stepCount != 7 || this.tutorialPage <= revealThreshold) break;
				this.pauseRequested = false;
				this.replayPlaying = false;
				this.tutorialEndShown = 1;
				break;
			}
			default: {
				// pause menu is open
				if (this.pauseRequested) {
					// Action list: key 262144 resumes, keys 65536 and 131072 run the highlighted
					// action, and keys 32768 and 4096 move the highlight.
					if (this.dialogType == 0) {
						switch (keyCode) {
							case 262144: {
								// Resuming marks the screen dirty, resets the soft keys, plays
								// soundId again if one is set, and closes the pause dialog.
								this.dirty = true;
								GameMain.setSoftKeyIds(2, 1);
								if (this.soundId >= 0) {
									SoundPlayer.playOnChannel(this.soundId, 0, 0);
								}
								this.pauseRequested = false;
								break;
							}
							case 131072: 
							case 65536: {
								switch (this.dialogSelected) {
									// Action 0 resumes exactly like key 262144, 1 opens help at
									// page 0, 2 opens settings with a fresh copy of the five
									// values, and 3 and 4 open confirm dialogs with focus reset.
									case 0: {
										this.dirty = true;
										GameMain.setSoftKeyIds(2, 1);
										if (this.soundId >= 0) {
											SoundPlayer.playOnChannel(this.soundId, 0, 0);
										}
										this.pauseRequested = false;
										break;
									}
									case 1: {
										this.dirty = true;
										GameMain.setSoftKeyIds(-1, 0);
										this.dialogType = 1;
										this.infoIndex = 0;
										break;
									}
									case 2: {
										this.dialogType = 2;
										this.choiceIndices[0] = this.soundVolume;
										this.choiceIndices[1] = this.guideMode;
										this.choiceIndices[2] = this.alertMode;
										this.choiceIndices[3] = this.viewMode;
										this.choiceIndices[4] = this.assistMode;
										this.selectedIndex = 0;
										break;
									}
									case 3: {
										this.dialogType = 3;
										this.confirmFocus = false;
										break;
									}
									case 4: {
										this.dialogType = 4;
										this.confirmFocus = false;
									}
								}
								break;
							}
							case 32768: {
								// The cursor wraps over actionLabels, but only indices 0 to 4
								// trigger an action.
								this.dialogSelected = (this.dialogSelected + 1) % this.actionLabels.length;
								break;
							}
							case 4096: {
								this.dialogSelected = (this.dialogSelected + this.actionLabels.length - 1) % this.actionLabels.length;
							}
						}
						// The open dialog consumes the key, so the dialogOpen and per-state code
						// below never sees it.
						return;
					}
					if (this.dialogType == 1) {
						// Keys 8192 and 4096 page back and 16384 and 32768 page forward, both
						// wrapping; with 3 pages, back from 0 lands on 2 and forward from 2 lands
						// on 0.
						if (keyCode == 8192 || keyCode == 4096) {
							if (this.infoIndex - 1 < 0) {
								this.infoIndex = this.helpLines.length - 1;
							} else {
								--this.infoIndex;
							}
							return;
						}
						if (keyCode == 16384 || keyCode == 32768) {
							if (this.infoIndex + 1 >= this.helpLines.length) {
								this.infoIndex = 0;
							} else {
								++this.infoIndex;
							}
							return;
						}
						// Key 262144 returns to the action list with the help page reset to 0.
						if (keyCode == 262144) {
							this.infoIndex = 0;
							this.dialogType = 0;
							this.dirty = true;
							GameMain.setSoftKeyIds(5, 0);
						}
						return;
					}
					if (this.dialogType == 2) {
						switch (keyCode) {
							// Leaving settings calls saveData; the values themselves were already
							// applied on each change.
							case 262144: {
								this.dirty = true;
								this.dialogType = 0;
								this.saveData();
								break;
							}
							case 8192: 
							case 16384: 
							case 131072: 
							case 65536: {
								if (this.selectedIndex >= 5) break;
								if (keyCode == 8192) {
									// Adding length minus 2 modulo length minus 1 steps back one
									// with wraparound; for a row of length 4, index 0 becomes (0 +
									// 2) % 3 = 2.
									this.choiceIndices[this.selectedIndex] = (this.choiceIndices[this.selectedIndex] + this.optionLabels[this.selectedIndex].length - 2) % (this.optionLabels[this.selectedIndex].length - 1);
								} else {
									// Every accept-like key steps forward; for a row of length 4,
									// index 2 becomes 3 % 3 = 0.
									this.choiceIndices[this.selectedIndex] = (this.choiceIndices[this.selectedIndex] + 1) % (this.optionLabels[this.selectedIndex].length - 1);
								}
								// The new index is written back to its own field and takes effect
								// at once.
								switch (this.selectedIndex) {
									case 0: {
										this.soundVolume = this.choiceIndices[this.selectedIndex];
										SoundPlayer.setVolume(this.soundVolume);
										break;
									}
									case 1: {
										this.guideMode = this.choiceIndices[this.selectedIndex];
										break;
									}
									case 2: {
										this.alertMode = this.choiceIndices[this.selectedIndex];
										break;
									}
									case 3: {
										this.viewMode = this.choiceIndices[this.selectedIndex];
										this.dirty = true;
										// View 0 uses the viewport from y 16 with height minus 32,
										// and any other view starts at y 56 and gives up 80 more
										// rows. The aspect ratio uses the full height or height
										// minus 80, with the same 90-degree field and clip planes.
										if (this.viewMode == 0) {
											Renderer.graphics3D.setViewport(0, 16, GameMain.viewWidth, GameMain.viewHeight - 32);
											Renderer.camera.setPerspective(90.0f, (float)GameMain.viewWidth / GameMain.viewHeight, 0.0024414062f, 1.953125f);
											break;
										}
										Renderer.graphics3D.setViewport(0, 56, GameMain.viewWidth, GameMain.viewHeight - 32 - 80);
										Renderer.camera.setPerspective(90.0f, (float)GameMain.viewWidth / (GameMain.viewHeight - 80), 0.0024414062f, 1.953125f);
										break;
									}
									case 4: {
										this.assistMode = this.choiceIndices[this.selectedIndex];
										// Any nonzero assistMode resets cellCount to 0.
										if (this.assistMode == 0) break;
										this.cellCount = 0;
									}
								}
								break;
							}
							case 32768: {
								// The result always lies in 0 to 4, and 4 wraps to 0.
								this.selectedIndex = (this.selectedIndex + 1 + 5) % 5;
								break;
							}
							case 4096: {
								// Adding 5 before the modulo keeps it non-negative, so 0 wraps to
								// 4.
								this.selectedIndex = (this.selectedIndex - 1 + 5) % 5;
							}
						}
						return;
					}
					// Any other dialogType swallows the key.
					if (this.dialogType != 3 && this.dialogType != 4) return;
					switch (keyCode) {
						// Key 262144 falls through to the shared close below without acting.
						case 262144: {
							break;
						}
						case 131072: 
						case 65536: {
							// With focus false, the accept keys just close the dialog like key
							// 262144. Confirming type 3 goes to state 4 with resumeFlag 0, and type
							// 4 goes to state 1 with linkedMissionState and stepCount cleared, both also
							// closing the pause dialog.
							if (this.confirmFocus) {
								switch (this.dialogType) {
									case 3: {
										this.resumeFlag = 0;
										this.state = 4;
										this.pauseRequested = false;
										break;
									}
									case 4: {
										this.state = 1;
										this.linkedMissionState = 0;
										this.stepCount = 0;
										this.pauseRequested = false;
									}
								}
							}
							break;
						}
						case 32768: 
						case 4096: {
							// Moving focus returns early, so the dialog stays open.
							this.confirmFocus = !this.confirmFocus;
							return;
						}
						default: {
							return;
						}
					}
					// Reached by key 262144 and the accept keys, which all return to the action
					// list.
					this.dirty = true;
					this.dialogType = 0;
					return;
				}
				// The pause dialog opens only from state 5 with tutorialEndShown 0; it stops soundId,
				// starts sound 10 and highlights the first action.
				if (keyCode == 262144 && this.state == 5 && this.tutorialEndShown == 0) {
					GameMain.setSoftKeyIds(5, 0);
					if (this.soundId >= 0) {
						SoundPlayer.stopSound(this.soundId, false);
					}
					SoundPlayer.play(10, 1);
					this.dialogSelected = 0;
					this.pauseRequested = true;
					return;
				}
				// advanceDialog's return value decides whether the dialog stays open. The key is
				// not consumed here, so it also reaches the per-state switch below.
				if (this.dialogOpen) {
					switch (keyCode) {
						case 65536: {
							this.dialogOpen = this.advanceDialog(0, false);
							break;
						}
						case 262144: {
							this.dialogOpen = false;
						}
					}
				}
				switch (this.state) {
					case 5: {
						// Key 65536 clears a tutorialEndShown of 1 and resets the soft keys, and key 131072
						// cycles cameraView through 0 to 2.
						if (this.tutorialEndShown == 1 && keyCode == 65536) {
							this.tutorialEndShown = 0;
							GameMain.setSoftKeyIds(2, 1);
						}
						if (keyCode != 131072) break;
						this.cameraView = (this.cameraView + 1) % 3;
						break;
					}
					case 12: {
						// Key 262144 clears replayPlaying, and key 131072 cycles cameraPreset through
						// 0 to 2.
						switch (keyCode) {
							case 262144: {
								this.replayPlaying = false;
								break;
							}
							case 131072: {
								this.cameraPreset = (this.cameraPreset + 1) % 3;
							}
						}
						break;
					}
				}
			}
		}
	}

	/*
	 * Paints one frame of the game's screens into a MIDP Graphics, choosing what to draw from the
	 * integer state field: title and menu backdrops, the in-race view with its HUD, minimap, lead
	 * banner and overlays, and the end-of-race result panels. Screen geometry comes from the static
	 * view fields, images and sprite frames come from GameMain, and race data comes from the track and
	 * cars arrays, so all of these must be set before painting. The dirty flag links frames: when it
	 * is set, the whole screen is cleared and the static HUD parts are redrawn, and at the end of each
	 * call it stays set only while fadeLevel is positive. Painting also updates several fields
	 * (leadBannerTimer, currentSide, messageIndex, comboPoints, lastShownScore, shownScore), so every call advances
	 * their per-frame counters.
	 */

	/**
	 * forceRedraw == 1 forces the full-clear path for this frame. The black bars are 16 pixels
	 * tall top and bottom (56 when viewMode is 1), so with clipY 0, viewHeight 320 and bottomY
	 * 320, topY is 16, innerH 288 and lowerY 304.
	 */
	public void paintRace(Graphics graphics, int forceRedraw) {
		int barSize = 32;
		if (viewMode == 1)
			barSize = 112;
		int topY = clipY + barSize / 2;
		int innerH = viewHeight - barSize;
		int lowerY = bottomY - barSize / 2;
		if (forceRedraw == 1)
			dirty = true;
		// A full redraw also resets lastShownScore so the score box below is repainted even when the
		// score has not changed.
		if (dirty) {
			lastShownScore = -1;
			graphics.setClip(0, 0, viewWidth, viewHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, viewWidth, viewHeight);
		}

		// The inner area between the two bars is the default clip; the states below reopen the
		// full view when they draw into the bars.
		graphics.setClip(clipX, topY, viewWidth, innerH);
		switch (state) {
		// These states, and 255 below, paint nothing and also skip the dirty update at the end of
		// the method.
		case -1:
		case 0:
		case 32:
			return;

		case 1:
			graphics.setColor(0);
			graphics.fillRect(clipX, clipY, viewWidth, viewHeight);
			return;

		// These states draw nothing new, but still reach the dirty update at the end of the
		// method.
		case 13:
		case 16:
		case 19:
			break;

		case 15: {
			graphics.setColor(0);
			graphics.fillRect(clipX, topY, viewWidth, innerH);
			graphics.setClip(clipX, clipY, viewWidth, viewHeight);
			paintMenu(graphics);
			// The image is centred horizontally, and only a 20-pixel-tall band starting at source
			// y 20 is copied, with the current time drawn over it.
			int width = GameMain.images[78].getWidth();
			int imageX = centerX - width / 2;
			int textY = centerY + 80;
			GameMain.drawImageRegion(graphics, GameMain.images[78], imageX, textY, 0, 20, GameMain.images[78].getWidth(), 20, 0);
			graphics.setColor(0);
			graphics.drawString("* " + "当前" + "  " + formatTime(this.raceClock), clipX + 24, textY, Graphics.TOP | Graphics.LEFT);
			return;
		}

		case 17:
		case 18:
			graphics.setColor(0);
			graphics.fillRect(clipX, topY, viewWidth, innerH);
			break;

		// States 20, 21 and 24 share the same backdrop; only state 20 adds the menu. The top band
		// shows the 25-pixel row of image 7 chosen by entryCodes[entryIndex].
		case 20:
		case 21:
		case 24:
			graphics.setClip(clipX, clipY, viewWidth, viewHeight);
			GameMain.drawBackgroundBand(graphics, tick);
			GameMain.drawSprite(graphics, 2, 6, 0, 0, 20);
			GameMain.drawSprite(graphics, 2, 7, 0, viewHeight, 36);
			GameMain.drawImageRegion(graphics, GameMain.images[7], 0, 10, 0, 25 * entryCodes[entryIndex], GameMain.images[7].getWidth(), 25,
					0);
			drawImageSlot(graphics, 69, centerX, centerY, 3);
			if (state == 20)
				drawMenu(graphics, retryPrompt, menuItems, menuChoice);
			break;

		case 30:
			graphics.setClip(clipX, clipY, viewWidth, viewHeight);
			GameMain.drawBackgroundBand(graphics, tick);
			GameMain.drawSprite(graphics, 2, 6, 0, 0, 20);
			GameMain.drawSprite(graphics, 2, 7, 0, viewHeight, 36);
			GameMain.drawImageRegion(graphics, GameMain.images[7], 0, 10, 0, 25 * entryCodes[entryIndex], GameMain.images[7].getWidth(), 25,
					0);
			drawImageSlot(graphics, 69, centerX, centerY, 3);
			graphics.drawImage(GameMain.images[47], 0, GameMain.viewHeight - 17, Graphics.BOTTOM | Graphics.LEFT);
			drawMenu(graphics, missionPrompt, menuItems, menuChoice);
			break;

		case 31:
			graphics.setClip(clipX, clipY, viewWidth, viewHeight);
			GameMain.drawBackgroundBand(graphics, tick);
			GameMain.drawSprite(graphics, 2, 6, 0, 0, 20);
			GameMain.drawSprite(graphics, 2, 7, 0, viewHeight, 36);
			GameMain.drawImageRegion(graphics, GameMain.images[7], 0, 10, 0, 25 * entryCodes[entryIndex], GameMain.images[7].getWidth(), 25,
					0);
			drawImageSlot(graphics, 69, centerX, centerY, 3);
			graphics.drawImage(GameMain.images[47], 0, GameMain.viewHeight - 17, Graphics.BOTTOM | Graphics.LEFT);
			drawMenu(graphics, tutorialPrompt, okItems, 0);
			break;

		case 255:
			return;

		// In-race view: the scene is drawn inside the bars, then the overlays are layered on top
		// in order, so later blocks paint over earlier ones.
		default:
			graphics.setClip(clipX, topY, viewWidth, innerH);
			renderScene(graphics);

			// The drift band and the lead banner appear only in states 5 and 33, when no in-race
			// dialog is active and alertMode is 1.
			if ((state == 5 || state == 33) && !pauseRequested && alertMode == 1) {
				if (cameraView == 2)
					drawCells(graphics);
				// Alternates between images 67 and 68 on every other tick.
				int frame = tick & 1;
				int width = GameMain.images[67].getWidth();
				int height = GameMain.images[67].getHeight();

				int band = 0;
				if (cars[0].drifting)
					band = height >> 1;

				// While the player's car drifts, the top half of the image is drawn just below
				// topY and the bottom half just above lowerY, framing the inner view.
				if (band > 0) {
					GameMain.drawImageRegion(graphics, GameMain.images[67 + frame], 0, topY, 0, (height >> 1) - band, width, band, 0);
					GameMain.drawImageRegion(graphics, GameMain.images[67 + frame], 0, lowerY - band, 0, height >> 1, width, band, 0);
				}
				if (targetIndex != -1) {
					// side currently in the lead
					int leader = 0;
					if (!track.reversed) {
						if (cars[0].segment < cars[1].segment)
							leader = 1;
					} else if (cars[0].segment > cars[1].segment) {
						leader = 1;
					}
					if (cars[0].segment == cars[1].segment)
						leader = currentSide;
					leadBannerTimer++;
					// Accepts a lead change only once more than 20 frames have passed since the
					// last one, and restarts the banner at -10. If car 0 takes the lead while
					// drifting and a bonus is already running, 100 is added to it.
					if (currentSide != leader && leadBannerTimer > 20) {
						currentSide = leader;
						leadBannerTimer = -10;
						messageIndex = cars[leader].carId * 3 + GameMain.randomInt(3);
						if (cars[0].drifting && comboPoints > 0 && leader == 0)
							comboPoints += 100;
					}

					// From -10 the banner counts up to 0, lasting ten frames: the first frame
					// (leadBannerTimer -10) is drawn at half height without text, and the next nine are
					// full height with the message.
					if (leadBannerTimer < 0) {
						int bannerH = 68;
						int imageH = 48;
						int textOffset = 20;
						if (leadBannerTimer <= -10) {
							imageH >>= 1;
							bannerH = imageH;
							textOffset = 0;
						}
						// The banner is centred on y 112, and a black strip 16 pixels taller than
						// the banner is drawn behind it to hold the two 8-pixel edge stripes.
						int bannerY = 112;
						graphics.setColor(0);
						graphics.fillRect(0, bannerY - (bannerH >> 1) - 8, GameMain.viewWidth, bannerH + 16);
						GameMain.drawImageRegion(graphics, GameMain.images[70 + currentSide], 0, bannerY - (bannerH >> 1), 0, 24 - (imageH >> 1),
								GameMain.images[70 + currentSide].getWidth(), imageH, 0);
						// tick & 1 picks the upper or lower 8-pixel row of image 77, so the
						// stripes alternate on each frame.
						int stripe = tick & 1;
						GameMain.drawImageRegion(graphics, GameMain.images[77], 0, bannerY - (bannerH >> 1) - 8, 0, stripe << 3, GameMain.images[77].getWidth(), 8, 0);
						GameMain.drawImageRegion(graphics, GameMain.images[77], 0, bannerY + (bannerH >> 1), 0, stripe << 3, GameMain.images[77].getWidth(), 8, 0);
						graphics.setColor(16777215);
						if (leadBannerTimer > -10)
							graphics.drawString(messages[messageIndex], GameMain.viewWidth >> 1, bannerY + (bannerH >> 1) - textOffset + GameMain.lineHeight, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
			}
			graphics.setClip(clipX, clipY, viewWidth, viewHeight);
			if (showHud) {
				// The static HUD parts (bar fills, label sprites, score and soft keys) are painted
				// only on a full redraw; the changing values below are repainted every frame over
				// small black boxes.
				if (dirty) {
					graphics.setColor(0);
					graphics.fillRect(clipX, clipY, viewWidth, topY);
					graphics.fillRect(clipX, lowerY, viewWidth, topY);
					if (viewMode == 1) {
						GameMain.drawSprite(graphics, 2, 6, 0, 0, 20);
						GameMain.drawSprite(graphics, 2, 7, 0, viewHeight, 36);
						if (GameMain.viewWidth > 240) {
							GameMain.drawSprite(graphics, 2, 6, 240, 0, 20);
							GameMain.drawSprite(graphics, 2, 7, 240, viewHeight, 36);
						}
					}

					graphics.setColor(0);
					graphics.fillRect(screenRight - 42, topY - 14, 40, 12);
					drawNumber(graphics, 3, 5, shownScore, screenRight - 42, topY - 14, 7, 20);
					GameMain.drawSprite(graphics, 0, 1, clipX + 2, topY - 14, 20);
					GameMain.drawSprite(graphics, 0, 0, screenRight - 104, topY - 14, 20);
					GameMain.drawSprite(graphics, 0, 2, clipX + 2, lowerY + 1, 20);
					GameMain.drawSprite(graphics, 0, 7, screenRight - 2, lowerY + 15, 40);
					GameMain.drawSoftKeys(graphics, subView == 3 && (state == 5 || state == 6 || state == 7));
				}

				graphics.setColor(0);
				graphics.fillRect(clipX + 64, topY - 14, 40, 12);
				// The clock shows raceClock clamped to 599999.
				int maxTime = 599999;
				int time = this.raceClock;

				drawClock(graphics, time > maxTime ? maxTime : time, clipX + 64, topY - 8, 6);
				// Outside modes 2 and 5, shows whole seconds left, computed as (timeLimit
				// minus the elapsed value) / 100 and clamped to 0..99. For example, 6000 and 1500
				// give 45; when the elapsed value is not positive, the whole target is used.
				if (mode != 2 && mode != 5) {
					int seconds = (this.raceClock > 0 ? timeLimit - this.raceClock : timeLimit) / 100;
					if (seconds > 99)
						seconds = 99;
					else if (seconds < 0)
						seconds = 0;
					drawNumber(graphics, seconds < 10 ? 6 : 4, 16, seconds, clipX + 16, lowerY - 2, 2, 36);
				} else {
					GameMain.drawSprite(graphics, 1, 17, clipX + 34, lowerY - 2, 33);
				}
				GameMain.drawSprite(graphics, 0, 15, screenRight - 2, lowerY, 40);
				graphics.setColor(0);
				graphics.fillRect(screenRight - 24, lowerY, 24, 6);
				// rev gauge needle
				int gaugeX = screenRight - 30;
				int gaugeY = lowerY - 18;
				// The needle angle grows by 240 for each 1000 rpm from a base of 1366; cosFixed
				// and sinFixed results are divided by 4096, giving a 25-pixel needle. It is drawn
				// twice, offset by one pixel, to make it thicker.
				int angle = 1366 + 240 * cars[0].rpm / 1000;
				int endX = gaugeX + 25 * cosFixed(angle) / 4096;
				int endY = gaugeY + 25 * sinFixed(angle) / 4096;
				graphics.setColor(0xff0000);
				graphics.drawLine(gaugeX - 1, gaugeY - 1, endX, endY);
				graphics.drawLine(gaugeX, gaugeY, endX, endY);

				// A negative tier is shown with the tier-0 sprite.
				GameMain.drawSprite(graphics, 0, 10 + (cars[0].tier < 0 ? 0 : cars[0].tier), screenRight - 2, lowerY - 2, 40);
				int speedX = screenRight - 60;
				int speedY = lowerY + 1;
				graphics.setColor(0);
				graphics.fillRect(speedX, speedY, 36, 12);
				drawNumber(graphics, 5, 12, cars[0].speed, speedX, speedY, 3, 16 | 4);
				// Any exception while drawing the minimap (for example from track data or a zero
				// boundsScale) skips the rest of the minimap and only restores the full-view clip.
				try {
					// minimap
					int mapSize = 48;
					int mapHalf = 24;
					int mapX = screenRight - 51;
					int mapY = topY + 2;
					// The window origin is the reference point mapped into minimap pixels, minus
					// half the 48-pixel window so that the point sits in its centre.
					endX = (mapCenterX - track.bounds[0]) / track.boundsScale - mapHalf;
					int viewY = (mapCenterZ - track.bounds[1]) / track.boundsScale - mapHalf;
					int trackWidth = 240;
					int trackHeight = (track.bounds[3] - track.bounds[1]) / track.boundsScale + 80;
					int shiftX;
					// Keeps the 48-pixel window inside the 240-wide map: an origin of -10 gets a
					// shift of 10, and an origin of 200 gets 240 - 48 - 200 = -8, so the window
					// starts at 192.
					if (endX < 0) {
						shiftX = -endX;
					} else if (endX + mapSize >= trackWidth) {
						shiftX = trackWidth - mapSize - endX;
					} else {
						shiftX = 0;
					}
					int shiftY;
					if (viewY < 0) {
						shiftY = -viewY;
					} else if (viewY + mapSize >= trackHeight) {
						shiftY = trackHeight - mapSize - viewY;
					} else {
						shiftY = 0;
					}
					graphics.setClip(mapX, mapY, mapSize, mapSize);
					graphics.setColor(0);
					graphics.fillRect(mapX, mapY, mapSize, mapSize);
					if (endX + shiftX < 0) {
						if (endX > shiftX) {
							shiftX = -endX;
						} else {
							endX = -shiftX;
						}
					}

					if (viewY + shiftY < 0) {
						if (viewY > shiftY) {
							shiftY = -viewY;
						} else {
							viewY = -shiftY;
						}
					}

					// Limits the clip to the part of the map left to the right of and below the
					// shifted origin, at most 48 by 48.
					int clipW = trackWidth - (endX + shiftX);
					int clipH = trackHeight - (viewY + shiftY);
					if (clipW > mapSize)
						clipW = mapSize;
					if (clipH > mapSize)
						clipH = mapSize;
					// Translates so that map coordinate (origin + shift) lands at the window's
					// top-left corner, then undoes both translations in reverse order so later
					// drawing uses screen coordinates again.
					graphics.translate(mapX, mapY);
					graphics.setClip(0, 0, clipW, clipH);
					graphics.translate(-(endX + shiftX), -(viewY + shiftY));
					track.drawMinimap(graphics);
					graphics.translate(endX + shiftX, viewY + shiftY);
					graphics.translate(-mapX, -mapY);
					graphics.setClip(mapX, mapY, mapSize, mapSize);

					// Cars are drawn from the last index down so the player's marker (index 0, a
					// different sprite) ends up on top; null slots are skipped. Each marker uses
					// the same mapping and shift as the window, plus 24 to centre it.
					for (int idx = cars.length - 1; idx >= 0; --idx) {
						Car car = cars[idx];
						if (car != null) {
							endX = ((int) (car.position.x * 4096.0F) - mapCenterX) / track.boundsScale + 24;
							GameMain.drawSprite(graphics, 0, idx == 0 ? 16 : 17, mapX + endX - shiftX,
									mapY + (((int) (car.position.z * 4096.0F) - mapCenterZ) / track.boundsScale + 24) - shiftY, 3);
						}
					}

					graphics.setClip(clipX, clipY, viewWidth, viewHeight);
					graphics.setColor(255);
					graphics.drawRect(mapX, mapY, mapSize, mapSize);

				} catch (Throwable t) {
					graphics.setClip(clipX, clipY, viewWidth, viewHeight);
				}
				graphics.setColor(0);
				// Score shown is raceScore minus bonusShown, repainted only when it changed
				// since the last frame.
				shownScore = raceScore - bonusShown;
				if (shownScore != lastShownScore) {
					graphics.fillRect(screenRight - 42, topY - 14, 40, 12);
					drawNumber(graphics, 3, 5, shownScore, screenRight - 42, topY - 14, 7, 20);
				}
				lastShownScore = shownScore;
				// The running bonus label sits 60 below the centre (40 above it when viewMode is
				// 1), and its sprite changes once prevComboPoints reaches comboPoints.
				if (comboPoints > 0) {
					int labelY = centerY + 60;
					if (viewMode == 1)
						labelY = centerY - 40;
					int labelX = GameMain.viewWidth - (GameMain.spriteFrames[1][40][2] >> 1);
					if (prevComboPoints < comboPoints)
						GameMain.drawSprite(graphics, 1, 39, labelX, labelY, 17);
					else
						GameMain.drawSprite(graphics, 1, 40, labelX, labelY, 17);
					drawUnpaddedNumber(graphics, 27, 8, comboPoints, labelX, labelY + (GameMain.spriteFrames[1][39][3] >> 1) - 7, 5, 17);
				}
				// The banked points label slides from the bonus position toward y 10 (50 when
				// viewMode is 1) as bonusTimer counts down. With centerY 160 the start is 220 and
				// each step is (220 - 10) / 10 = 21, so a timer of 10 gives 220, 5 gives 115 and 1
				// gives 31.
				if (bonusTimer > 0) {
					int labelX = GameMain.viewWidth - (GameMain.spriteFrames[1][40][2] >> 1);
					int targetY = 10;
					if (viewMode == 1)
						targetY = 50;
					int startY = centerY + 60;
					if (viewMode == 1)
						startY = centerY - 40;

					int labelY = startY - (startY - targetY) / 10 * (10 - bonusTimer);
					GameMain.drawSprite(graphics, 1, 40, labelX, labelY, 17);
					drawUnpaddedNumber(graphics, 27, 8, bonusShown, labelX, labelY + (GameMain.spriteFrames[1][39][3] >> 1) - 7, 5, 17);
				}
			}
			// Countdown sprite for values between -300 and 100: 12 by default, and below zero 12 +
			// value / 100 - 1, so -50 gives 11, -150 gives 10 and -250 gives 9. In mode 2, values
			// at or below -150 hide it and other negative values show sprite 8.
			if (-300 < this.raceClock && this.raceClock < 100) {
				int sprite = 12;
				if (mode == 2) {
					if (this.raceClock <= -150)
						sprite = -1;
					else if (this.raceClock < 0)
						sprite = 8;
				} else if (this.raceClock < 0) {
					sprite += this.raceClock / 100 - 1;
				}
				if (sprite > 0) {
					GameMain.drawSprite(graphics, 1, sprite, centerX, centerY, 3);
				}
			}
			// Same countdown mapping driven by countdownTimer, shown only when countdownActive is 1.
			if (-300 < countdownTimer && countdownTimer < 100 && countdownActive == 1) {
				int sprite = 12;
				if (mode == 2) {
					if (countdownTimer <= -150)
						sprite = -1;
					else if (countdownTimer < 0)
						sprite = 8;
				} else if (countdownTimer < 0) {
					sprite += countdownTimer / 100 - 1;
				}
				if (sprite > 0) {
					GameMain.drawSprite(graphics, 1, sprite, centerX, centerY, 3);
				}
			}
			if (state == 5 || state == 33) {
				// Whenever offTrackFrames % 3 is non-zero, a red box with text is shown; on the other
				// frames, sprite 13 of sheet 2 appears once driftFrames exceeds 5.
				if (offTrackFrames % 3 > 0) {
					graphics.setColor(16711680);
					graphics.drawRect(centerX - 60, centerY - 15, 120, 30);
					graphics.drawString("错误路线", centerX, centerY - 8, Graphics.TOP | Graphics.HCENTER);
				} else if (driftFrames > 5) {
					GameMain.drawSprite(graphics, 2, 13, centerX, centerY - 80, 17);
				}
				// The magnitude of the track's arrows value sets how many chevrons are drawn, 8 pixels
				// apart, and its sign picks the left or right edge. shift runs from -10 to -1 with
				// the tick to animate them, and a magnitude above 2 adds a sprite whose frame
				// flips every two ticks.
				if (guideMode != 0 && TrackMap.getArrows(track) != 0 && offTrackFrames <= 0 && !pauseRequested) {
					int shift = tick * 3 % 10 - 10;

					for (int idx = Math.abs(TrackMap.getArrows(track)) - 1; idx >= 0; --idx) {
						if (TrackMap.getArrows(track) < 0)
							GameMain.drawSprite(graphics, 0, 21, clipX + 22 + 8 * idx - shift, centerY, 6);
						else
							GameMain.drawSprite(graphics, 0, 22, screenRight - 22 - 8 * idx + shift, centerY, 10);
					}
					int frame = tick >> 1 & 1;
					if (TrackMap.getArrows(track) < -2)
						GameMain.drawSprite(graphics, 2, 14 + frame, clipX + 22, centerY + 8, 20);
					else if (TrackMap.getArrows(track) > 2)
						GameMain.drawSprite(graphics, 2, 14 + frame, screenRight - 22, centerY + 8, 24);
				}
			}

			if (dialogOpen) {
				if (viewMode == 1) {
					GameMain.drawSprite(graphics, 2, 6, 0, 0, 20);
					GameMain.drawSprite(graphics, 2, 7, 0, viewHeight, 36);
					if (GameMain.viewWidth > 240) {
						GameMain.drawSprite(graphics, 2, 6, 240, 0, 20);
						GameMain.drawSprite(graphics, 2, 7, 240, viewHeight, 36);
					}
				}
				if (mode == 0) {
					drawImageSlot(graphics, 53, centerX, lowerY - 60, 33);
				}
				drawGradientPanel(graphics, clipX, lowerY - 60, viewWidth, 60, 2106517);
				// Shows the two lines at dialogPos and dialogPos + 1, so dialogPos + 1 must be
				// inside dialogParts. The anchors 33 and 17 place them just above and below a
				// shared line.
				if (dialogParts != null) {
					graphics.setColor(16777215);
					graphics.drawString(dialogParts[dialogPos], centerX, lowerY - 32, Graphics.BOTTOM | Graphics.HCENTER);
					graphics.drawString(dialogParts[dialogPos + 1], centerX, lowerY - 28, Graphics.TOP | Graphics.HCENTER);
				}
			}
			if (state == 12 && mode != 5 && mode != 6) {
				if (scrollLines != null && scrollPos >= 0) {
					// scrolling list
					graphics.setClip(clipX, topY, viewWidth, innerH);
					// Only rows that can be visible are drawn. With rowH 14, scrollPos 300 and
					// viewHeight 320, first = -20 / 14 truncates to -1 and is clamped to 0, last =
					// 21, and row 0 starts at bottomY - 300, so a larger counter scrolls the list
					// upward.
					int rowH = textLineHeight + 2;
					int first = (scrollPos - viewHeight) / rowH;
					int last = scrollPos / rowH;
					if (first < 0)
						first = 0;
					if (last >= scrollLines.length)
						last = scrollLines.length - 1;
					int rowY = bottomY - scrollPos + first * rowH;
					for (; first <= last; first++) {
						// Entries of 0 are drawn in red and 1 in white; larger values are not
						// drawn but still take up a row.
						if (scrollLineStyles[first] < 2) {
							graphics.setColor(scrollLineStyles[first] == 0 ? 0xff0000 : 0xffffff);
							graphics.drawString(scrollLines[first], centerX, rowY, Graphics.TOP | Graphics.HCENTER);
						}
						rowY += rowH;
					}

					graphics.setClip(clipX, clipY, viewWidth, viewHeight);
				} else {
					String timeText = formatTime(this.raceClock);
					graphics.setColor(23, 30, 129);
					if (isNew == 0) {
						graphics.setColor(0xff0000);
						timeText += "(新)";
					} else
						graphics.setColor(0xffffff);
					int rowY = lowerY - textLineHeight - 2;
					graphics.drawString("时间:", centerX - 1, rowY, Graphics.BOTTOM | Graphics.RIGHT);
					graphics.drawString(timeText, centerX + 1, rowY, Graphics.BOTTOM | Graphics.LEFT);
					rowY += textLineHeight;
					graphics.drawString("记录:", centerX - 1, rowY, Graphics.BOTTOM | Graphics.RIGHT);
					graphics.drawString(new StringBuffer().append(raceScore).toString(), centerX + 1, rowY, Graphics.BOTTOM | Graphics.LEFT);
				}
			}

			if (state == 33 && !cars[0].running) {
				int panelW = GameMain.viewWidth - (GameMain.viewWidth >> 2);
				int panelH = 128;
				drawGradientPanel(graphics, GameMain.viewWidth - panelW >> 1, GameMain.viewHeight - panelH >> 1, panelW, panelH,
						2106517);
				graphics.setColor(0xFFFFFF);

				// stepCount - 3 picks the page, and tutorialPage picks which group of four lines is
				// shown, from line tutorialPage * 4, spaced 30 pixels apart.
				int page = stepCount - 3;
				int count = tutorialLines[page].length;
				int textY = GameMain.viewHeight - panelH >> 1;
				textY += 4;
				for (int row = 0; row < 4; row++) {
					if ((tutorialPage << 2) + row < count)
						graphics.drawString(tutorialLines[page][(tutorialPage << 2) + row], GameMain.viewWidth >> 1, textY + row * 30, Graphics.TOP | Graphics.HCENTER);
				}
			}

			if (state == 7) {
				// Result rows appear in turn as resultFrames passes each threshold: the time row
				// after 2, its grade after 5, the record row after 8, its grade after 11, and the
				// final grade slides in from 13 and is fixed from 21.
				if (endFlag != 0 && endFlag != 3) {
					// result rows: time, record, rank
					graphics.setColor(0);
					int rowGap = GameMain.spriteFrames[1][33][3] + 10;
					int rowHeight = rowGap - 4;
					int rowY = (GameMain.viewHeight >> 1) - rowGap;
					int rank = 23;
					// Maps 0..3 to sprites 26 down to 23; any other value keeps the sprite chosen
					// before it.
					switch (timeGrade) {
					case 0:
						rank = 26;
						break;
					case 1:
						rank = 25;
						break;
					case 2:
						rank = 24;
						break;
					case 3:
						rank = 23;
						break;
					default:
						break;
					}
					if (resultFrames > 2) {
						int maxTime = 599999;
						int time = this.raceClock;
						int shown = time > maxTime ? maxTime : time;
						int labelX = 30;
						GameMain.fillGradient(graphics, 0, rowY - (rowHeight >> 1), GameMain.viewWidth, rowHeight, 1579123);
						GameMain.drawSprite(graphics, 0, 28, labelX, rowY, 6);
						drawClock(graphics, shown, 100, rowY, 6);
					}
					if (resultFrames > 5) {
						GameMain.drawSprite(graphics, 1, rank, 180, rowY, 6);
					}
					switch (scoreGrade) {
					case 0:
						rank = 26;
						break;
					case 1:
						rank = 25;
						break;
					case 2:
						rank = 24;
						break;
					case 3:
						rank = 23;
						break;
					default:
						break;
					}
					if (resultFrames > 8) {
						int labelX = 30;
						rowY = GameMain.viewHeight >> 1;
						GameMain.fillGradient(graphics, 0, rowY - (rowHeight >> 1), GameMain.viewWidth, rowHeight, 1579123);
						GameMain.drawSprite(graphics, 0, 29, labelX, rowY, 6);
						drawNumber(graphics, 3, 5, raceScore, 100, rowY, 7, 6);
					}
					if (resultFrames > 11) {
						GameMain.drawSprite(graphics, 1, rank, 180, rowY, 6);
					}

					if (rank == 13) {
						GameMain.drawSprite(graphics, 1, rank, centerX, centerY, 3);
					} else {
						// The sum of both grades, 0 to 6, picks the final sprite: 36 for 0 or 1,
						// 35, then 34 for 3 to 5, and 33 for 6. A total of 4 or 5 adds one or two
						// sprite-38 marks after it, and the group's width is widened so the whole
						// group is centred on x 180.
						int total = timeGrade + scoreGrade;
						switch (total) {
						case 0:
						case 1:
							rank = 36;
							break;
						case 2:
							rank = 35;
							break;
						case 3:
							rank = 34;
							break;
						case 4:
							rank = 34;
							break;
						case 5:
							rank = 34;
							break;
						case 6:
							rank = 33;
							break;
						default:
							break;
						}

						int lastY = (GameMain.viewHeight >> 1) + rowGap;
						if (resultFrames > 20) {
							int labelX = 30;
							GameMain.fillGradient(graphics, 0, lastY - (rowHeight >> 1), GameMain.viewWidth, rowHeight, 1579123);
							GameMain.drawSprite(graphics, 0, 30, labelX, lastY - (rowHeight >> 1) + 3, 20);
							GameMain.drawSprite(graphics, 1, 41, 40, lastY + (rowHeight >> 1) - 3, 36);
							int slotX = 180;
							int width = GameMain.spriteFrames[1][rank][2];
							if (total == 5)
								width += GameMain.spriteFrames[1][38][2] << 1;
							if (total == 4)
								width += GameMain.spriteFrames[1][38][2];
							int x = slotX - (width >> 1);
							GameMain.drawSprite(graphics, 1, rank, x, lastY, 6);
							if (total == 5) {
								int starX = x + GameMain.spriteFrames[1][rank][2];
								GameMain.drawSprite(graphics, 1, 38, starX, lastY, 6);
								x = starX + GameMain.spriteFrames[1][38][2];
								GameMain.drawSprite(graphics, 1, 38, x, lastY, 6);
							}
							if (total == 4) {
								GameMain.drawSprite(graphics, 1, 38, x + GameMain.spriteFrames[1][rank][2], lastY, 6);
							}
						} else if (resultFrames > 12) {
							// slide-in animation
							GameMain.fillGradient(graphics, 0, lastY - (rowHeight >> 1), GameMain.viewWidth, rowHeight, 1579123);
							// During the slide the mark moves in 40 / 9 = 4 pixels per frame, and
							// the grade moves from x 240 toward its resting x by restX / 9 per
							// frame, stopping once it reaches that x.
							int badgeTarget = 40;
							int badgeX = badgeTarget / 9 * (resultFrames - 12);
							if (badgeX > badgeTarget)
								badgeX = badgeTarget;
							GameMain.drawSprite(graphics, 1, 41, badgeX, lastY + (rowHeight >> 1) - 3, 36);
							int slotX = 180;
							int width = GameMain.spriteFrames[1][rank][2];
							if (total == 5)
								width += GameMain.spriteFrames[1][38][2] << 1;
							if (total == 4)
								width += GameMain.spriteFrames[1][38][2];
							int restX = slotX - (width >> 1);
							int x = 240 - restX / 9 * (resultFrames - 12);
							if (x < restX)
								x = restX;
							GameMain.drawSprite(graphics, 1, rank, x, lastY, 6);
							if (total == 5) {
								int starX = x + GameMain.spriteFrames[1][rank][2];
								GameMain.drawSprite(graphics, 1, 38, starX, lastY, 6);
								x = starX + GameMain.spriteFrames[1][38][2];
								GameMain.drawSprite(graphics, 1, 38, x, lastY, 6);
							}
							if (total == 4) {
								GameMain.drawSprite(graphics, 1, 38, x + GameMain.spriteFrames[1][rank][2], lastY, 6);
							}
						}
					}
				} else if (mode == 2)
					GameMain.drawSprite(graphics, 1, 16, centerX, centerY, 3);
				else if (mode == 3) {
					int sprite = 42;
					if (raceResult == 1)
						sprite = 13;
					else if (raceResult == 7)
						sprite = 43;
					GameMain.drawSprite(graphics, 1, sprite, centerX, centerY, 3);
				} else {
					// Without a result panel, a single centred sprite is chosen from mode and
					// raceResult: mode 1 uses 13 or 16, and the other modes use 15 for result 2,
					// 14 for result 3 and 13 otherwise.
					int sprite;
					if (mode == 1) {
						if (raceResult == 1)
							sprite = 13;
						else
							sprite = 16;
					} else {
						switch (raceResult) {
						case 2:
							sprite = 15;
							break;

						case 3:
							sprite = 14;
							break;

						default:
							sprite = 13;
							break;
						}
					}
					GameMain.drawSprite(graphics, 1, sprite, centerX, centerY, 3);
				}
			}
			if (fadeLevel > 0) {
				graphics.setClip(clipX, clipY, viewWidth, viewHeight);
				// fadeLevel 1, 2 or 3 passes 33, 66 or 100 to drawFillBar.
				drawFillBar(graphics, 3, fadeLevel * 100 / 3, 0xffffff);
			}
			// Shows up to four lines of tutorialLines[5], one lineHeight apart, over the race in
			// state 5.
			if (tutorialEndShown == 1 && state == 5) {
				int panelW = 180;
				int panelH = (GameMain.lineHeight << 2) + 8;
				drawGradientPanel(graphics, GameMain.viewWidth - panelW >> 1, GameMain.viewHeight - panelH >> 1, panelW, panelH,
						2106517);
				graphics.setColor(0xFFFFFF);

				int page = 5;
				int count = tutorialLines[page].length;
				int textY = GameMain.viewHeight - panelH >> 1;
				textY += 4;
				for (int row = 0; row < 4; row++) {
					if (row < count)
						graphics.drawString(tutorialLines[page][row], GameMain.viewWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
					textY += GameMain.lineHeight;
				}
			}
			if (pauseRequested && state == 5) {
				if (dialogType == 0) {
					// The panel is two rows taller than the label list, with text starting one row
					// down. The selected label is bracketed and drawn with a strength of |tick *
					// 10 % 100 - 50| + 50, which swings between 50 and 100 (tick 0 gives 100, tick
					// 5 gives 50).
					int rowH = GameMain.lineHeight + 1;
					int panelY = centerY - rowH * actionLabels.length / 2;
					int panelW = 120;
					drawGradientPanel(graphics, GameMain.viewWidth - panelW >> 1, panelY, panelW,
							rowH * (actionLabels.length + 2), 2106517);
					int textY = panelY + rowH;
					for (int idx = 0; idx < actionLabels.length; ++idx) {
						if (idx == dialogSelected) {
							drawFadedText(graphics, new StringBuffer("[").append(actionLabels[idx]).append("]").toString(),
									centerX, textY, 17, 0xff0000, Math.abs(tick * 10 % 100 - 50) + 50);
						} else {
							drawShadowedText(graphics, actionLabels[idx], centerX, textY, 17, 16777215, 8388608, 4194304);
						}
						textY += rowH;
					}
				} else if (dialogType == 1) {
					// help pages
					int panelW = 218;
					int panelH = 272;
					int left = centerX - 109;
					int right = centerX + 109;
					int top = centerY - 136;
					int lineH = GameMain.lineHeight;
					int panelY = GameMain.viewHeight - panelH >> 1;
					drawGradientPanel(graphics, GameMain.viewWidth - panelW >> 1, panelY, panelW, panelH, 2106517);

					int textY = top + 3;
					int page = this.infoIndex;
					// The page text is split on '|': the first part is a yellow heading and each
					// later part is one line below it. The page number and page count are anchored
					// top-right (anchor 24) near the panel edge.
					String[] lines = splitString(helpLines[page], '|');
					graphics.setColor(0xff0000);
					graphics.drawString(new StringBuffer("(").append(page + 1).append("/").append(helpLines.length)
							.append(")").toString(), right - 8, textY, Graphics.TOP | Graphics.RIGHT);
					drawShadowedText(graphics, lines[0], left + 12, textY, 20, 0xffff00, 8421504, 4210752);
					int lineY = textY + lineH;
					lineY += 3;
					graphics.setColor(0xFFFFFF);

					for (int idx = 1; idx < lines.length; ++idx) {
						graphics.drawString(lines[idx], left + 12, lineY, Graphics.TOP | Graphics.LEFT);
						lineY += lineH;
					}
					// The side arrows are drawn only on odd ticks, so they blink.
					if (tick % 2 != 0) {
						GameMain.drawSprite(graphics, 1, 18, left - 10, centerY, 6);
						GameMain.drawSprite(graphics, 1, 19, right + 10, centerY, 10);
					}
				} else if (dialogType == 2) {
					// options
					int panelW = 232;
					int panelH = 160;
					int left = centerX - 116;
					int rowY = GameMain.viewHeight - panelH >> 1;
					drawGradientPanel(graphics, GameMain.viewWidth - panelW >> 1, rowY, panelW, panelH, 2106517);
					rowY += 10;
					int textX = left + 10;
					// Five option rows, 25 pixels apart: column 0 of optionLabels holds the label and
					// entry choiceIndices[idx] + 1 holds the chosen value, so each row must have
					// that many entries. The selected row pulses in the same way as the action
					// menu.
					for (int idx = 0; idx < 5; ++idx) {
						String label = optionLabels[idx][0];
						String value = new StringBuffer("[").append(optionLabels[idx][choiceIndices[idx] + 1]).append("]")
								.toString();
						if (idx == selectedIndex) {
							drawFadedText(graphics, label, textX, rowY, 20, 0xff0000, Math.abs(tick * 10 % 100 - 50) + 50);
							drawFadedText(graphics, value, textX + 130, rowY, 20, 0xff0000,
									Math.abs(tick * 10 % 100 - 50) + 50);
						} else {
							drawShadowedText(graphics, label, textX, rowY, 20, 16777215, 8388608, 4194304);
							drawShadowedText(graphics, value, textX + 130, rowY, 20, 16777215, 8388608, 4194304);
						}
						rowY += 25;
					}

				} else if (dialogType == 3)
					drawMessage(graphics, "再试一次?");
				else if (dialogType == 4) {
					drawMessage(graphics, "返回标题?");
				}
			}
			break;
		}
		// Keeps full redraws going for every frame while a fade is in progress; otherwise the next
		// frame repaints only what changed.
		if (fadeLevel > 0)
			dirty = true;
		else
			dirty = false;
	}

	/*
	 * Draws a racing screen and holds the drawing, parsing and byte helpers that go with it.
	 * renderScene paints a background tile that scrolls with cameraRef, fills below it with
	 * black, then binds the M3G Graphics3D and draws the track, the cars and an optional overlay
	 * sprite. createQuadMesh and createParticleMesh create quad meshes in Renderer.sprites.
	 * updateTrackMeshes then copies the track's vertex data into those meshes each frame, so the
	 * meshes must be built first. The text, number, clock, fill-bar and menu helpers share the static
	 * screen geometry, the textLineHeight and halfTextLineHeight font metrics, random and tickCounter, which must be set
	 * before any of them draws.
	 */

	// -----------------------------------------------------------------------
	// Main 3D Scene Renderer
	// -----------------------------------------------------------------------
	// Renders the scrolling background, then the 3D track and cars.
	public void renderScene(Graphics graphics) {

		// A null Graphics returns before anything is drawn or bound.
		if (graphics == null) return;

		int renderHeight = screenHeight - 32; // height of the render region
		// Lower edge of the black fill under the background strip.
		int clipBottom = bottomY - 16; // lower clip boundary
		// renderHeight scales cameraRef.pitch in the strip offset below.
		// -------------------------------------------------------------------
		// Parallax scrolling background
		// -------------------------------------------------------------------
		// Tiles the scrollable image horizontally, shifted by heading
		int imageWidth = skyImage.getWidth(); // source tile width
		// The shift by 12 treats pitch as fixed point with 4096 meaning 1.0; for example pitch
		// 2048 with renderHeight 200 adds 2048 * 200 >> 12 = 100 pixels.
		int stripsY = centerY + 26 + ((cameraRef.pitch * renderHeight) >> 12); // vertical strip offset

		// The strip is capped from below only; a negative pitch can raise it without limit.
		if (stripsY >= 136) {
			stripsY = 136; // cap vertical position
		}

		// Fill the area below the strip with black
		graphics.setColor(0x000000);
		// If stripsY lies below clipBottom the height is negative and fillRect draws nothing.
		graphics.fillRect(clipX, stripsY, screenWidth, clipBottom - stripsY);

		// Translate heading to a horizontal pixel offset into the image tile
		// cameraRef.heading % 4096 : one full turn
		// * (imageWidth * 2) : scale by twice the image width
		// >> 12 : fixed-point shift to get pixels
		int stripXOffset = cameraRef.heading % 4096 * (imageWidth << 1) >> 12;
		// With imageWidth 64 and heading 1024 the offset is 1024 * 128 >> 12 = 32, so the first
		// tile starts at clipX - 96. A negative heading gives an offset down to -2 *
		// imageWidth, so the start always stays left of clipX and the tiles cover the left
		// edge.
		stripXOffset = (clipX - (imageWidth << 1)) + stripXOffset; // starting X (double wrap margin)

		// Draw tiled background strips until off screen-right
		while (stripXOffset < screenRight) {
			// Tiles ending at or left of x = 0 are skipped rather than drawn off screen.
			if (stripXOffset + imageWidth > 0) {
				// Anchor 0 draws the tile by its top-left corner, with its top 120 pixels above
				// stripsY.
				graphics.drawImage(skyImage, stripXOffset, (stripsY - 120), 0);
			}
			stripXOffset += imageWidth;
		}
		// -------------------------------------------------------------------
		// Begin 3D rendering
		// -------------------------------------------------------------------

		try {
			// The 2D Graphics becomes the M3G target with a depth buffer; every 3D draw until
			// releaseTarget goes into it.
			Renderer.graphics3D.bindTarget(graphics, true, 0);
			Renderer.graphics3D.setCamera(Renderer.camera, null);
			// With colour clearing disabled, clear resets only the depth buffer, so the 2D
			// background drawn above survives under the 3D scene.
			background.setColorClearEnable(false);
			background.setColor(0xFF000000);
			Renderer.graphics3D.clear(background);
			// Depth testing is on for the track and cars, and is turned off again before the
			// overlay sprite.
			Renderer.compositing.setDepthTestEnable(true);

			// The track passes run before any car is drawn.
			drawTrack(cameraRef, track, 0, 0);
			drawTrackObjects(cameraRef, track, 0, 0);
			// Only car slots 1 and 0 are visited, in that order, so cars needs at least two
			// entries; null slots are skipped.
			int i = 1;
			while (i >= 0) {
				if (cars[i] != null) {
					cars[i].draw(track);
					drawCarModel(cameraRef, cars[i], 0, 0, false);
				}
				i--;
			}

			// A second pass over the same two slots runs only after both cars have gone through
			// draw and drawCarModel.
			i = (1);
			while (i >= 0) {
				if (cars[i] != null) {
					drawCarSprite(cameraRef, cars[i]);
				}
				i--;
			}

			Renderer.compositing.setDepthTestEnable(false);

			// Draw sprite 8 over the scene when the low mode bits equal 1
			if ((modeFlags & 15) == 1) {
				// Drawn with depth testing off, so the sprite appears over the whole scene.
				Renderer.sprites[8].render(Renderer.graphics3D, track.identityTransform, false);
			}
			Renderer.graphics3D.releaseTarget();
			return;
		} catch (Exception exception) {
			// Any exception in the 3D pass is printed, the target is released and the method ends.
			exception.printStackTrace();
			Renderer.graphics3D.releaseTarget();
		}

	}

	// -----------------------------------------------------------------------
	// Utility Math Helpers
	// -----------------------------------------------------------------------
	// Integer max
	int max(int a, int b) {
		return (a > b) ? a : b;
	}

	// Integer min
	int min(int a, int b) {
		return (a < b) ? a : b;
	}

	// Get the current key state from KeyInput
	int getHeldKeys() {
		return KeyInput.heldKeys;
	}

	// -----------------------------------------------------------------------
	// Sprite / Mesh Builder Utilities
	// -----------------------------------------------------------------------

	// Build a textured quad sprite.
	// spriteIndex: index in Renderer.sprites[] to populate.
	// textureIndex: index into Renderer.textures.
	// quadCount: number of quads; each is 4 verts in local space ±64, UV 0-256.
	void createQuadMesh(int spriteIndex, int textureIndex, int quadCount) {
		// Any mesh already in the slot is replaced.
		Renderer.sprites[spriteIndex] = new SpriteMesh();

		// Two header shorts (quad count, indices per quad) followed by 4 indices per quad;
		// quadCount 3 gives 14 shorts.
		short[] strip = new short[(quadCount * 4) + 2];   // render indices
		// Two UV shorts per vertex, four vertices per quad.
		short[] uvs = new short[((quadCount * 4) * 2) * 1];  // UV coords (1 set)
		// Three position ints per vertex.
		int[] vertices = new int[(quadCount * 4) * 3];        // XYZ positions

		strip[0] = (short) quadCount;       // number of quads
		strip[1] = 4;       // 4 indices per quad

		// 4 vertices per quad, indexed in a strip: [0,1,3,2]
		// Each quad gets slot = quad index * 4 in the arrays

		// UV coords for each vertex of the quad (2 values per vertex)
		short[] quadUvs = {
			0, 0,    // vertex 0: top-left      (0, 0)
			256, 0,    // vertex 1: top-right     (256, 0)
			256, 256,    // vertex 2: bottom-right  (256, 256)
			0, 256     // vertex 3: bottom-left   (0, 256)
		};

		// Vertex positions in local space (3 values per vertex: X,Y,Z)
		// Half-size: ±64 units in X and Y.
		int dim = 64;
		// A fresh array on each call is needed because the loop rewrites its Z slots.
		int[] quadPos = {
			-dim, dim, 0,     // vertex 0: top-left       (-64, +64, 0)
			dim, dim, 0,     // vertex 1: top-right      (+64, +64, 0)
			dim, -dim, 0,     // vertex 2: bottom-right   (+64, -64, 0)
			-dim, -dim, 0  // vertex 3: bottom-left    (-64, -64, 0)
		};

		// Quad q uses indices 4q, 4q+1, 4q+3, 4q+2 (top-left, top-right, bottom-left,
		// bottom-right), for example 4, 5, 7, 6 for quad 1. Z is written after the copy, so quads
		// 0 and 1 get Z 0, quad 2 gets Z 1, and quad q gets Z q-1 from then on; slots 2, 5, 8 and
		// 11 are the four Z values.
		for (int q = 0; q < quadCount; q++) {
			// Index strip: 0,1,3,2 winding order
			strip[2 + (q * 4) + 0] = (short) (0 + (q * 4));
			strip[2 + (q * 4) + 1] = (short) (1 + (q * 4));
			strip[2 + (q * 4) + 2] = (short) (3 + (q * 4));
			strip[2 + (q * 4) + 3] = (short) (2 + (q * 4));

			// Copy the quad UVs and positions into the combined arrays
			for (int i = 0; i < 8; i++) {
				uvs[q * 8 + i] = quadUvs[i];
			}
			for (int i = 0; i < 12; i++) {
				vertices[(q * 12) + i] = quadPos[i];
			}

			// Z of the following quads takes this quad index
			quadPos[11] = q;
			quadPos[8] = q;
			quadPos[5] = q;
			quadPos[2] = q;
		}
		// The mesh is sized from the texture image's width and height. A failed build is only
		// printed, and the settings below are still applied to the new SpriteMesh.
		try {
			// Build the sprite mesh with the texture's dimensions
			Renderer.sprites[spriteIndex].build(1 + 4, Renderer.textures[textureIndex].getImage().getWidth(), Renderer.textures[textureIndex].getImage().getHeight(), false, vertices, strip, uvs, null, 1);

		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Assign the texture to sub-mesh 0
		Renderer.sprites[spriteIndex].setTexture(0, Renderer.textures[textureIndex]);
		Renderer.sprites[spriteIndex].setTwoLights(0, false);
		Renderer.sprites[spriteIndex].setAlphaBlended(0, -1);
		// Default placement: origin, no offset, unit scale
		Renderer.sprites[spriteIndex].setPosition(0, new Vec3(0.0F, 0.0F, 0.0F));
		Renderer.sprites[spriteIndex].setOffset(0, new Vec3(0.0F, 0.0F, 0.0F));
		Renderer.sprites[spriteIndex].setScale(0, new Vec3(1.0F, 1.0F, 1.0F));
	}

	// Build a coloured quad sprite (no texture; one colour per quad).
	// spriteIndex: index in Renderer.sprites[] to populate.
	void createParticleMesh(int spriteIndex, int quadCount) {
		// Replaces any mesh already in the slot, like createQuadMesh.
		Renderer.sprites[spriteIndex] = new SpriteMesh();

		short[] strip = new short[(quadCount * 4) + 2];
		short[] uvs = new short[((quadCount * 4) * 2) * 1];
		// One colour entry per quad, not per vertex.
		int[] colors = new int[quadCount];
		int[] vertices = new int[(quadCount * 4) * 3];

		strip[0] = (short) quadCount;
		strip[1] = 4;

		// Quad geometry — same layout as createQuadMesh but with colours
		int dim = 64;
		int[] quadPos = {-dim, dim, 0, dim, dim, 0, dim, -dim, 0, -dim, -dim, 0};

		// Same index and Z layout as createQuadMesh; here the uvs array goes to build with
		// every entry 0.
		for (int q = 0; q < quadCount; q++) {
			strip[2 + (q * 4) + 0] = (short) (0 + (q * 4));
			strip[2 + (q * 4) + 1] = (short) (1 + (q * 4));
			strip[2 + (q * 4) + 2] = (short) (3 + (q * 4));
			strip[2 + (q * 4) + 3] = (short) (2 + (q * 4));

			// quad colour — 0x808080 grey
			colors[q] = 0x808080;

			for (int i = 0; i < 12; i++) {
				vertices[(q * 12) + i] = quadPos[i];
			}
			quadPos[11] = q;
			quadPos[8] = q;
			quadPos[5] = q;
			quadPos[2] = q;
		}
		try {
			// The mesh is built with a fixed 256 by 256 size and the per-quad colours.
			Renderer.sprites[spriteIndex].build(1 + 2, 256, 256, false, vertices, strip, uvs, colors, 1);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// null texture — colour only
		Renderer.sprites[spriteIndex].setTexture(0, (Texture2D) null);
		Renderer.sprites[spriteIndex].setTwoLights(0, false);
		Renderer.sprites[spriteIndex].setAlphaBlended(0, -1);
		Renderer.sprites[spriteIndex].setPosition(0, new Vec3(0.0F, 0.0F, 0.0F));
		Renderer.sprites[spriteIndex].setOffset(0, new Vec3(0.0F, 0.0F, 0.0F));
		Renderer.sprites[spriteIndex].setScale(0, new Vec3(1.0F, 1.0F, 1.0F));
	}

	// -----------------------------------------------------------------------
	// Per-frame vertex buffer fill
	// -----------------------------------------------------------------------
	// Copies the track's live vertex data into the staging buffers, pads the
	// rest from zeroBuffer and pushes each buffer to its sprite mesh.
	void updateTrackMeshes() {
		try {
			// meshSize adds up the quads actually copied this call, so an early return leaves only
			// the buffers handled so far in it.
			meshSize = 0;
			// The counts are vertex counts; a shift by 2 gives quads. For example stripCount 410
			// gives 102 quads: 1224 shorts are copied and the remaining 28 quads (336 shorts) are
			// zeroed.
			int stripQuads = track.stripCount >> 2;
			// The strip buffer has a fixed limit of 130 quads, while the other two take their
			// limit from the length of the track array.
			int stripLimit = 130;
			if (stripQuads > stripLimit) {
				stripQuads = stripLimit;
			}
			meshSize += stripQuads;
			System.arraycopy(track.stripVertices, 0, stripBuffer, 0, stripQuads * 12);
			if (stripQuads < stripLimit) {
				System.arraycopy(zeroBuffer, 0, stripBuffer, stripQuads * 12, (stripLimit - stripQuads) * 12);
			}
			// Sprite 0 is always updated with all 130 quads, together with the track's texture coordinates,
			// even when none are live.
			Renderer.sprites[0].updatePositions(stripBuffer, null, track.stripTexCoords, stripLimit, 4.0F);
			int overlayQuads = track.overlayCount >> 2;
			// A trailing partial quad in overlayVertices is not counted by this division.
			int overlayLimit = track.overlayVertices.length / 12;
			if (overlayQuads > overlayLimit) {
				overlayQuads = overlayLimit;
			}
			// With no overlay quads the method returns here, so neither sprite 1 nor sprite 7 is
			// updated.
			if (overlayQuads <= 0) {
				return;
			}
			meshSize += overlayQuads;
			System.arraycopy(track.overlayVertices, 0, overlayBuffer, 0, overlayQuads * 12);
			if (overlayQuads < overlayLimit) {
				System.arraycopy(zeroBuffer, 0, overlayBuffer, overlayQuads * 12, (overlayLimit - overlayQuads) * 12);
			}
			Renderer.sprites[1].updatePositions(overlayBuffer, null, null, overlayLimit, 4.0F);
			// When the extra layer is hidden, sprite 7 is left untouched and meshSize counts only
			// strip and overlay quads.
			if (!track.showGuide) {
				return;
			}
			int extraQuads = track.extraCount >> 2;
			int extraLimit = track.extraVertices.length / 12;
			if (extraQuads > extraLimit) {
				extraQuads = extraLimit;
			}
			// Zero extra quads skips the sprite 7 update; nothing follows, so there is no need to
			// return.
			if (extraQuads > 0) {
				meshSize += extraQuads;
				System.arraycopy(track.extraVertices, 0, extraBuffer, 0, extraQuads * 12);
				if (extraQuads < extraLimit) {
					System.arraycopy(zeroBuffer, 0, extraBuffer, extraQuads * 12, (extraLimit - extraQuads) * 12);
				}
				Renderer.sprites[7].updatePositions(extraBuffer, null, null, extraLimit, 4.0F);
			}
		} catch (Exception exception) {
			// An exception, such as a staging buffer too short for the copy, ends the remaining
			// updates with meshSize holding a partial sum.
			exception.printStackTrace();
		}
	}

		// fixed-point sine: 4096 is a full turn, result scaled by 4096
	public int sinFixed(int angle) {
		// Angle 512 is an eighth of a turn: sin is about 0.7071, times 4096 is 2896.3, and the cast
		// truncates toward zero to 2896.
		return (int) ((Math.sin(angle / 4096.0f * 6.2831855f) * 4096.0));
	}

		// fixed-point cosine: 4096 is a full turn, result scaled by 4096
	public int cosFixed(int angle) {
		// Angle 0 gives 4096. At 1024 the float result is a tiny negative value that truncates to 0.
		return (int) ((Math.cos(angle / 4096.0f * 6.2831855f) * 4096.0));
	}

		//my version of abs
	public int abs(int value) {
		// Integer.MIN_VALUE negates to itself and is returned still negative.
		if (value < 0) {
			value = -value;
		}
		return value;
	}

	//split the string on char; empty fields become empty strings
	protected static String[] splitString(String input, char separator) {
		String[] words = null;
		int i, length, fieldIndex;

		// Null input returns null, and callers treat null as a failed split.
		if (input == null) return null;
		length = input.length();									// text length
		fieldIndex = 0;													// separator count

		// Count the separators
		for (i = 0; i < length; i++) {							// go through text
			// The first pass counts separators so the array is sized exactly: fieldIndex separators give fieldIndex
			// + 1 fields.
			if (input.charAt(i) == separator) fieldIndex++;					// separator found
		}

		// Parse the list into an array
		words = new String[fieldIndex + 1];							// create array
		fieldIndex = 0;														// field count
		int fieldStart = 0;												// field start index
		// For "a,,b," split on ',' this pass stores "a", "" and "b", and the final step adds the
		// trailing "".
		for (i = 0; i < length; i++) {							// go through text
			if (input.charAt(i) == separator) {					// separator found
				if (fieldStart == i) {									// blank field
					words[fieldIndex] = "";							// empty, not null
				} else {												// field has actual value
					words[fieldIndex] = input.substring(fieldStart, i);	// extract field
				}
				fieldIndex++;												// advance array index
				fieldStart = i + 1;										// next field start index
			}
		}
		// For empty input no field is assigned, so the result is a one-element array whose element
		// is null.
		if (length > 0) {											// copy the last field
			if (fieldStart == length) words[fieldIndex] = "";					// empty, not null
			else words[fieldIndex] = input.substring(fieldStart, length);	// extract field
		}
		return words;											// return the array
	}

	// Convert a string to a number, 0 on failure
	protected static int parseIntSafe(String s) {
		// Null, empty, non-numeric and out-of-range text all give 0, which cannot be told apart
		// from a real "0".
		int value = 0;
		try {
			value = Integer.parseInt(s);
		} catch (Exception e) {
		}
		return value;
	}

	// read a little-endian signed 16-bit value
	protected static short readShort(byte[] data, int pos) {
		// The first byte lands in bits 16-23 and the second in bits 24-31; the arithmetic shift
		// back by 16 sign-extends. Bytes 0x34, 0x12 give 0x1234, and 0xFE, 0xFF give -2.
		return (short) (((data[pos++] & 255) << 16 |
				(data[pos++] & 255) << 24) >> 16);
	}

	// write a little-endian 16-bit value, returns the next position
	protected static int writeShort(byte[] data, int pos, short value) {
		// The return value is pos + 2, ready for the next write.
		data[pos++] = (byte) (value & 255);
		data[pos++] = (byte) (value >> 8 & 255);
		return pos;
	}

	// read a little-endian 32-bit value
	protected static int readInt(byte[] data, int pos) {
		// pos is a local copy, so the caller must add 4 itself; bytes 1, 0, 0, 0 give 1, and 0xFF in
		// the last byte makes the result negative.
		return (data[pos++] & 255) |
				(data[pos++] & 255) << 8 |
				(data[pos++] & 255) << 16 |
				(data[pos++] & 255) << 24;
	}

	// write a little-endian 32-bit value, returns the next position
	protected static int writeInt(byte[] data, int pos, int value) {
		// Writes the low byte first and returns pos + 4.
		data[pos++] = (byte) (value & 255);
		data[pos++] = (byte) (value >> 8 & 255);
		data[pos++] = (byte) (value >> 16 & 255);
		data[pos++] = (byte) (value >> 24 & 255);
		return pos;
	}

	// read an integer table from a byte array ('^' separates rows, ',' separates fields)
	protected static int[][] parseIntTable(byte[] file) {
		String[] text = null;
		int[][] list = null;
		int i;

		// Split the text into rows
		while ((text = splitString(new String(file), '^')) == null) {
		} ;

		// splitString returns null only for null input, and new String(file) is never null, so the
		// wait loop above ends after one call; a null file throws from the String constructor. The
		// bytes are decoded with the platform default charset. For example "1,2^3" gives {{1, 2},
		// {3}}, and an empty field becomes 0.
		list = new int[text.length][];									// select main list
		for (i = 0; i < list.length; i++) {								// go through main
			String[] line = splitString(text[i], ',');		// select sub-list
			list[i] = new int[line.length];									// select main index
			for (int j = 0; j < line.length; j++) {				// go through sub
				list[i][j] = parseIntSafe(line[j]);				// convert and select
			}
		}
		return list;															// return converted array
	}

	//load an image from png file
	public Image loadImage(String path) {
		Image image = null;
		try {
			// A missing resource or a bad path is printed, and null is returned.
			image = Image.createImage(path);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return image;
	}

	//clear an image slot and load a png into it
	public boolean loadImageSlot(int index, String path, boolean move) {
		// The slot is always cleared first, so a failed load leaves it null and returns false. The
		// name gets ".png" appended before loading.
		unloadImage(index);
		if (GameMain.images[index] != null) {
			return true;
		}

		// Load the image file
		GameMain.images[index] = loadImage(new StringBuffer().append(path).append(".png").toString());

		if (GameMain.images[index] != null) {
			return true;
		}

		return false;
	}

	//remove an image in an indexed slot
	public boolean unloadImage(int index) {
		// Always returns false.
		GameMain.images[index] = null;
		return false;
	}

	//draw an indexed image if it exists
	public void drawImageSlot(Graphics graphics, int index, int posX, int posY, int anchor) {
		// An empty slot is a silent no-op.
		if (GameMain.images[index] == null) {
			return;
		}
		try {
			graphics.drawImage(GameMain.images[index], posX, posY, anchor);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	//scale the brightness of a color by a percentage
	public int dimColor(int color, int percent) {
		// The percentage is clamped to 0-100.
		if (percent > 100) {
			percent = 100;
		} else if (percent < 0) {
			percent = 0;
		}

		// Each channel is scaled and truncated separately, and the alpha byte is dropped. For
		// example 0xFF8040 at 50 gives 0x7F4020.
		return (((color >> 16 & 255) * percent) / 100) << 16 |
				(((color >> 8 & 255) * percent) / 100) << 8 |
				((color & 255) * percent) / 100;
	}

	//draw a text with shade of a color
	public void drawShadowedText(Graphics graphics, String text, int x, int y, int anchor, int topColor, int rightColor, int bottomColor) {
		// MIDP drawString does not accept VCENTER, so it is swapped for TOP and y is raised by
		// half the font height.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= halfTextLineHeight;
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}

		// rightColor outlines one pixel right and one up, and bottomColor one pixel left and one
		// down. The main text is drawn last so it covers both outlines.
		graphics.setColor(rightColor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);

		graphics.setColor(bottomColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x, y + 1, anchor);

		graphics.setColor(topColor);
		graphics.drawString(text, x, y, anchor);
	}

	//draw a shadowed text with a brightness percentage
	public void drawFadedText(Graphics graphics, String text, int posX, int posY, int anchor, int color, int percent) {
		// The main text uses the full percentage, the right/up outline half of it and the
		// left/down outline a quarter; 80 gives 80, 40 and 20.
		drawShadowedText(graphics,
				text,
				posX, posY,
				anchor,
				dimColor(color, percent),
				dimColor(color, percent >> 1),
				dimColor(color, percent >> 2));
	}

	// Draw a transition band across the vertical centre of the view
	private void drawFillBar(Graphics graphics, int type, int progress, int dither) {
		// The clip is set to a band viewHeight tall centred on centerY and is not reset here, so
		// later drawing stays inside the band until the caller changes the clip.
		graphics.setClip(0, centerY - (GameMain.viewHeight >> 1),
				screenWidth, GameMain.viewHeight);

		int top = centerY - (GameMain.viewHeight >> 1);     // top Y of bar area
		int bottom = centerY + (GameMain.viewHeight >> 1);     // bottom Y of bar area
		int edgeX;                                              // loop local

		switch (type) {

			case 0: {           // Type 0: ragged black bar from the LEFT
				int startX = clipX;
				// The bar shrinks as progress rises: width 240 at progress 25 ends 180 pixels past
				// clipX, and progress 100 leaves only the jitter.
				int endX = clipX + (((screenWidth * (100 - progress)) / 100));

				graphics.setColor(0x000000);
				for (int i = top; i <= bottom; i++) {           // each row
					// Each row reaches a random 0 to dither-1 pixels further, which gives the
					// ragged edge; dither 0 throws ArithmeticException from the remainder.
					edgeX = endX + Math.abs(random.nextInt()) % dither;   // add random px
					if (edgeX > startX) {
						graphics.drawLine(startX, i, edgeX, i);     // draw dither span
					}
				}
				break;
			}

			case 1: {           // Type 1: ragged black bar from the RIGHT
				// Mirror of type 0: the bar grows leftward from screenRight as progress rises, and
				// each row starts up to dither-1 pixels further left.
				int startX = screenRight - ((screenWidth * progress) / 100);
				int endX = screenRight;

				graphics.setColor(0x000000);
				for (int i = top; i <= bottom; i++) {           // each row
					edgeX = startX - Math.abs(random.nextInt()) % dither;   // subtract random px
					if (edgeX < endX) {
						graphics.drawLine(edgeX, i, endX, i);       // draw from dither point to right edge
					}
				}
				break;
			}

			case 2:             // Type 2: tiled tint fading with progress
			{
				// Here dither carries a colour, not a pixel jitter. Type 2 dims it as progress
				// rises; type 3 does the reverse. Other types draw nothing but still leave the
				// clip set.
				fillTiled(graphics, clipX, top,
						screenWidth, GameMain.viewHeight,
						dimColor(dither, 100 - progress), 1);   // invert flag = 1
				break;
			}

			case 3:             // Type 3: tiled tint growing with progress
			{
				fillTiled(graphics, clipX, top,
						screenWidth, GameMain.viewHeight,
						dimColor(dither, progress), 1);   // invert flag = 1
				break;
			}

			default:
				break;
		}
	}

	// Tiled 32x32 fill using a 1024-integer pixel array (32 rows × 32 columns).
	public void fillTiled(Graphics graphics, int x, int y, int w, int h, int color, int mode) {
		// Any mode other than 1 uses the colour as given with alpha 128.
		int bgAlpha = 128;

		int[] img = new int[1024];                   // 32x32 pixel block
		if (mode == 1) {                              // invert colour
			int r = (color >> 16) & 255;
			int g = (color >> 8) & 255;
			int b = (color) & 255;
			// The average brightness becomes the alpha, and each channel is inverted. For example
			// 0x404040 gives alpha 64 and colour 0xBFBFBF, so a colour dimmed to black yields a
			// fully transparent tile.
			bgAlpha = (r + g + b) / 3;                // average brightness as alpha
			color = ((255 - r) << 16) |               // invert each channel
					((255 - g) << 8) |
					((255 - b));
		}
		GameMain.fillArray(img, (bgAlpha << 24) | color);  // fill entire tile with colour

		// Passing true for processAlpha makes the alpha byte of each pixel take effect.
		Image tileImage = Image.createRGBImage(img, 32, 32, true); // create 32x32 ARGB image

		int px = 0;                                   // current x write position
		int py = 0;                                   // current y write position

		// Rows and columns run h/32 + 1 and w/32 + 1 times, and the last tile is trimmed. For
		// example w = 100 gives four columns, the last only 4 pixels wide.
		for (int row = 0; row <= h / 32; row++) { // rows of tiles
			px = 0;
			for (int col = 0; col <= w / 32; col++) { // columns of tiles
				int tw = 32, th = 32;
				if (px + 32 > w) tw = w - px;         // right-edge tile may be narrower
				if (py + 32 > h) th = h - py;         // bottom-edge tile may be shorter

				GameMain.drawImageRegion(graphics, tileImage,
						x + px, y + py,            // destination
						0, 0,                    // source top-left = (0,0)
						tw, th,                   // source width, height
						0);                       // normal draw, no flip
				px += 32;
			}
			py += 32;
		}
		tileImage = null;
	}

	//convert a time in 1/100 of second to readable text
	public String formatTime(int time) {
		// Negative times clamp to zero.
		if (time < 0) {
			time = 0;
		}

		// Extract the minutes, seconds and hundredths of a second
		int min = (time / (60 * 100));
		// 12345 hundredths gives 2 minutes, 3 seconds and 45 hundredths, returned as 02'03"45;
		// minutes of 100 or more print three digits.
		int sec = ((time % (60 * 100)) / 100);
		int hun = (time % 100);

		return new StringBuffer().append(min < 10 ? "0" : "").append(min).append(sec < 10 ? "'0" : "'").append(sec).append(hun < 10 ? "\"0" : "\"").append(hun).toString();
	}

	//draw numbers
	public void drawNumber(Graphics graphics, int spriteId, int spacing, int number, int x, int y, int digits, int flags) {
		// Centring uses the requested digit count, not the real one. With spacing 6 and digits 3,
		// x moves left by 6.
		if ((flags & Graphics.HCENTER) != 0) {
			x -= (spacing * (digits - 1)) / 2;  // centre-justify
		}

		// Find the place value of the highest digit
		int maxdig = 1;                                     // digit place 1,10,100...
		// The sign is dropped, and no minus is drawn.
		if (number < 0) {
			number *= -1;                                 // abs value for digit extraction
		}
		for (int i = 1; i < digits; i++) {
			maxdig *= 10;                               // maxdig = 10^(digits-1)
		}
		// Longer numbers widen maxdig so no digit is lost; shorter ones get leading zeros. Number
		// 7 with digits 3 draws 0, 0, 7, and 1234 with digits 3 draws all four digits.
		for (; number >= (10 * maxdig); maxdig *= 10) {
		} // widen if the number has more digits

		// Draw the digits
		int cellIndex = 0;                                // digit cell index
		while (maxdig > 0)                                  // continue until no digit place left
		{
			int digit = 0;                                  // current digit value
			// When the place value exceeds the remainder, the digit stays 0, which covers both
			// leading and inner zeros.
			if (number >= maxdig) {                      // number still has this digit place
				digit = (number / maxdig);               // how many times maxdig fits in number
				number -= (digit * maxdig);              // subtract that digit's worth, leaving remainder
			}
			// flags is passed both as the sprite anchor and, above, as the centring test.
			GameMain.drawSpriteFrame(graphics, 0, spriteId, x + (cellIndex * spacing), y, flags, digit); // draw this digit frame
			cellIndex++;                                   // advance to next cell
			maxdig /= 10;                                    // move to next lower digit place
		}
	}

	// <summary>
	//draw a number with at most the given digits, without leading zeros
	// </summary>
	// <param name="graphics"></param>
	// <param name="spriteId">digit sprite id</param>
	// <param name="spacing">spacing between digits, add on x</param>
	// <param name="number">number</param>
	// <param name="x">draw at x</param>
	// <param name="y">draw at y</param>
	// <param name="digits">number of digits</param>
	// <param name="flags">draw flags, 1 centres the number</param>
	public void drawUnpaddedNumber(Graphics graphics, int spriteId, int spacing, int number, int x, int y, int digits, int flags) {
		// The loop cuts digits to the real digit count. Setting digits to i + 1 ends the loop on the
		// next check. For 42 with digits 5, i = 1 sets digits to 2; 0 gives 1; a number with more
		// digits than that keeps digits and is widened below.
		int copy = number;
		for (int i = 0; i < digits; i++) {
			// Divide the copy by ten to see if this is the last digit
			copy /= 10;
			if (copy == 0) {
				// This is the last digit, so stop here
				digits = i + 1;
			}
		}
		if ((flags & Graphics.HCENTER) != 0) {
			x -= (spacing * (digits - 1)) / 2;
		}
		// Find the place value of the highest digit
		int maxdig = 1;
		if (number < 0) {
			number *= -1;
		}
		for (int i = 1; i < digits; i++) {
			maxdig *= 10;
		}
		for (; number >= (10 * maxdig); maxdig *= 10) {
		}

		// Draw the digits
		int cellIndex = 0;
		while (maxdig > 0) {
			int digit = 0;
			if (number >= maxdig) {
				digit = (number / maxdig);
				number -= (digit * maxdig);
			}
			GameMain.drawSpriteFrame(graphics, 0, spriteId, x + (cellIndex * spacing), y, flags, digit);
			cellIndex++;
			maxdig /= 10;
		}
	}

	// <summary>
	//draw time in digital format
	// </summary>
	// <param name="graphics"></param>
	// <param name="time"></param>
	// <param name="x"></param>
	// <param name="y"></param>
	// <param name="flags"></param>
	public void drawClock(Graphics graphics, int time, int x, int y, int flags) {
		// Turn any negative time into zero
		if (time < 0) {
			time = 0;
		}

		// Separate the minutes from the rest
		int min = (time / (60 * 100));

		// Draw the tens of minutes
		GameMain.drawSpriteFrame(graphics, 0, 3, x, y, flags, min / 10);
		// Each cell advances x by 5, so the eight cells (two minute digits, a separator, two
		// second digits, a separator, two hundredth digits) sit at x through x + 35. For example
		// 12345 draws 0, 2, 0, 3, 4, 5.
		x += 5;
		// Draw the units of minutes
		GameMain.drawSpriteFrame(graphics, 0, 3, x, y, flags, min % 10);
		x += 5;

		// Draw the minute separator
		GameMain.drawSprite(graphics, 0, 8, x, y, flags);
		x += 5;

		// Separate the seconds from the rest
		int sec = ((time % (60 * 100)) / 100);

		// Draw the tens of seconds
		GameMain.drawSpriteFrame(graphics, 0, 3, x, y, flags, sec / 10);
		x += 5;
		// Draw the units of seconds
		GameMain.drawSpriteFrame(graphics, 0, 3, x, y, flags, sec % 10);
		x += 5;

		// Draw the second separator
		GameMain.drawSprite(graphics, 0, 9, x, y, flags);
		x += 5;

		// Separate the hundredths of a second from the rest
		int hun = (time % 100);

		// Draw the tens of hundredths
		GameMain.drawSpriteFrame(graphics, 0, 3, x, y, flags, hun / 10);
		x += 5;
		// Draw the units of hundredths
		GameMain.drawSpriteFrame(graphics, 0, 3, x, y, flags, hun % 10);
	}

	/**
	 * Draws the menu
	 */
	public void drawMenu(Graphics g, String[] labels, String[] items, int selected) {
		// Work out the largest label width
		int padding = 4;
		// labels must have at least one entry, or labels[0] throws.
		int maxWidth = GameMain.currentFont.stringWidth(labels[0]) + padding * 2;
		for (int i = 1; i < labels.length; i++) {
			int w = GameMain.currentFont.stringWidth(labels[i]) + padding * 2;
			if (w > maxWidth) maxWidth = w;
		}
		// Work out the menu dimensions
		int h = (labels.length + items.length) * (textLineHeight + 2)
				+ padding * 2 + 2;
		// Work out the top Y of the menu
		int y = centerY - h / 2 + padding;
		// Draw the menu labels in white
		g.setColor(0xffffff);
		// y starts half the block height above centerY. Two labels and three items with textLineHeight 12
		// give h = 5 * 14 + 8 + 2 = 80, so the first label sits 36 pixels above centerY.
		for (int i = 0; i < labels.length; i++) {
			g.drawString(labels[i], centerX, y,
					Graphics.TOP | Graphics.HCENTER);
			y += textLineHeight + 2;
		}
		y += padding;
		// Work out the centre of the menu
		int x = centerX;
		// Draw the menu items
		for (int i = 0; i < items.length; i++) {
			// A selected index of -1 or out of range highlights nothing. For non-negative
			// tickCounter the brightness cycles over 10 ticks through 100, 90, 80, 70, 60, 50 and
			// back up.
			if (i == selected) {
				// Draw the selected menu item
				drawFadedText(g, "[" + items[i] + "]",
						x, y, Graphics.TOP | Graphics.HCENTER,
						0xff0000, Math.abs(tickCounter * 10 % 100 - 50) + 50);
			} else {
				// Draw the unselected menu item
				drawShadowedText(g, items[i],
						x, y, Graphics.TOP | Graphics.HCENTER,
						0xffffff, 0x000000, 0x400000);
			}
			// Items step by the same row height as labels, after one padding gap.
			y += textLineHeight + 2;
		}
	}

	// <summary>
	//split the text into a string table ('^' separates rows, ',' separates fields)
	// </summary>
	// <param name="file"></param>
	// <returns></returns>
	public String[][] parseStringTable(byte[] file) {
		// Exceptions are swallowed: a null file returns null, and a failure partway leaves later
		// rows null.
		String[][] list = null;
		String[] text;

		try {
			// Split the text into rows
			while ((text = splitString(new String(file), '^')) == null) ;

			// Rows split on '^' and fields on ','. Empty fields become "", except for empty input,
			// where the single field is null.
			list = new String[text.length][];
			for (int i = 0; i < list.length; i++) {
				String[] line = splitString(text[i], ',');
				list[i] = new String[line.length];
				for (int j = 0; j < list[i].length; j++) {
					list[i][j] = line[j];
				}
			}
		} catch (Exception exception) {
		}

		return list;
	}

	/*
	 * Keeps the player's save data and builds each race, and also shows menu boxes and dialog. A
	 * fixed-layout byte record is read from storage and written back to it, starting with the tables
	 * reset to defaults. loadRace fills the shared static caches in Renderer and GameMain with
	 * textures, meshes, track models and sky images, loading each only if its slot is empty, then sets
	 * up the player and opponent cars. It should run after loadSaveData, because it reads
	 * carUpgradeLevels and it needs playerIndex, targetIndex, courseIndex, mode and carClass set first.
	 * advanceDialog walks the dialog lines that loadRace parses for story modes.
	 */

	// Fills a box with a vertical colour gradient and draws a bevelled frame around it.
	void drawGradientPanel(Graphics graphics, int x, int y, int width, int height, int color) {
		int red = color >> 16 & 0xff;
		int green = color >> 8 & 0xff;
		int blue = color & 0xff;
		int rowY = y;
		int redAcc = 0;
		int greenAcc = 0;
		int blueAcc = 0;
		// Each step is the channel in 16.16 fixed point halved and spread over height-1 rows, so
		// height must be at least 2 or this divides by zero.
		int redStep = (red << 15) / (height - 1);
		int greenStep = (green << 15) / (height - 1);
		int blueStep = (blue << 15) / (height - 1);
		int rows = height - 1;
		// Draws height-1 rows, each one pixel high, darkening toward half the base colour. For
		// example red 200 and height 11 give a step of 655360, so rows show 200, 190, ... down to
		// 110.
		while (rows-- != 0) {
			graphics.setColor(red + (redAcc >> 16), green + (greenAcc >> 16), blue + (blueAcc >> 16));
			redAcc -= redStep;
			greenAcc -= greenStep;
			blueAcc -= blueStep;
			graphics.fillRect(x, rowY, width - 1, 1);
			rowY++;
		}
		// Two dark outlines with a lighter one between them give the bevelled edge.
		graphics.setColor(128, 128, 128);
		graphics.drawRect(x, y, width, height);
		graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
		graphics.setColor(198, 198, 198);
		graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
	}

	private void resetSaveData() {
		// Array sizes come from the constant tables, so changing a table's length changes the save
		// layout that loadSaveData and saveData depend on.
		trackRecords = new int[storyTable.length][12];
		// Seven record rows for each courseTable entry, matching the seven entries of carFlags and
		// carUpgradeLevels.
		courseRecords = new int[courseTable.length * 7][12];
		carFlags = new int[7];
		missionRanks = new byte[missionTable.length];
		challengeRecords = new int[challengeTable.length];
		progress = new int[6];
		carUpgradeLevels = new byte[7];
		for (int i = 0; i < trackRecords.length; i++) {
			for (int j = 0; j < trackRecords[i].length; j++) {
				trackRecords[i][j] = 0;
			}
		}
		for (int i = 0; i < courseRecords.length; i++) {
			for (int j = 0; j < courseRecords[i].length; j++) {
				courseRecords[i][j] = 0;
			}
		}
		for (int i = 0; i < carFlags.length; i++) {
			carFlags[i] = 0;
		}
		for (int i = 0; i < missionRanks.length; i++) {
			missionRanks[i] = 0;
		}
		for (int i = 0; i < progress.length; i++) {
			progress[i] = 0;
		}
		// Progress starts with its first entry at 2 rather than 0.
		progress[0] = 2;
		// Key bindings start as a copy of the first default key set.
		keyBindings = new int[defaultKeys[0].length];
		for (int i = 0; i < keyBindings.length; i++) {
			keyBindings[i] = defaultKeys[0][i];
		}
		menuCursor = 0;
		menuPage = 0;
		cameraView = 2;
		guideMode = 1;
		assistMode = 0;
		alertMode = 1;
		viewMode = 0;
		money = 0;
	}

	private void loadSaveData() {
		// Defaults go in first, so a missing, short or mismatched record still leaves every field
		// valid.
		resetSaveData();
		try {
			// Any exception, including a read failure or an index past the data, is swallowed,
			// leaving defaults plus any fields already parsed.
			byte[] data = StoreIo.readRecordBytes("SysData", 0, 4096);
			// records start with the "SysD" signature
			if (data[0] == 83 && data[1] == 121 && data[2] == 115 && data[3] == 68) {
				// Fields must be read in exactly the order saveData writes them; each int takes 4
				// bytes, and unlock flags, settings and upgrades take 1 byte each.
				int pos = 4;
				for (int i = 0; i < trackRecords.length; i++) {
					for (int j = 0; j < trackRecords[i].length; j++) {
						trackRecords[i][j] = readInt(data, pos);
						pos += 4;
					}
				}
				for (int i = 0; i < courseRecords.length; i++) {
					for (int j = 0; j < courseRecords[i].length; j++) {
						courseRecords[i][j] = readInt(data, pos);
						pos += 4;
					}
				}
				for (int i = 0; i < missionRanks.length; i++) {
					missionRanks[i] = data[pos];
					pos++;
				}
				for (int i = 0; i < challengeRecords.length; i++) {
					challengeRecords[i] = readInt(data, pos);
					pos += 4;
				}
				for (int i = 0; i < carFlags.length; i++) {
					carFlags[i] = readInt(data, pos);
					pos += 4;
				}
				for (int i = 0; i < progress.length; i++) {
					progress[i] = readInt(data, pos);
					pos += 4;
				}
				for (int i = 0; i < keyBindings.length; i++) {
					keyBindings[i] = readInt(data, pos);
					pos += 4;
				}
				soundVolume = data[pos++];
				soundVolume = SoundPlayer.volumeIndex;
				cameraView = data[pos++];
				guideMode = data[pos++];
				alertMode = data[pos++];
				viewMode = data[pos++];
				assistMode = data[pos++];
				money = readInt(data, pos);
				pos += 4;
				for (int i = 0; i < carUpgradeLevels.length; i++) {
					carUpgradeLevels[i] = data[pos];
					pos++;
				}
				return;
			}
			// A record without the signature is replaced with the defaults just set.
			saveData();
		} catch (Exception e) {}
	}

	public void saveData() {
		// The whole record must fit in 4096 bytes, and the same size is used when reading it back.
		byte[] data = new byte[4096];
		int pos = 0;
		data[pos++] = 83;
		data[pos++] = 121;
		data[pos++] = 115;
		data[pos++] = 68;
		for (int i = 0; i < trackRecords.length; i++) {
			for (int j = 0; j < trackRecords[i].length; j++) {
				// writeInt returns the position after the four bytes it wrote, which becomes the
				// new write position.
				pos = writeInt(data, pos, trackRecords[i][j]);
			}
		}
		for (int i = 0; i < courseRecords.length; i++) {
			for (int j = 0; j < courseRecords[i].length; j++) {
				pos = writeInt(data, pos, courseRecords[i][j]);
			}
		}
		for (int i = 0; i < missionRanks.length; i++) {
			data[pos] = missionRanks[i];
			pos++;
		}
		for (int i = 0; i < challengeRecords.length; i++) {
			pos = writeInt(data, pos, challengeRecords[i]);
		}
		for (int i = 0; i < carFlags.length; i++) {
			pos = writeInt(data, pos, carFlags[i]);
		}
		for (int i = 0; i < progress.length; i++) {
			pos = writeInt(data, pos, progress[i]);
		}
		for (int i = 0; i < keyBindings.length; i++) {
			pos = writeInt(data, pos, keyBindings[i]);
		}
		// The current sound level is taken from SoundPlayer.volumeIndex before it is stored.
		soundVolume = SoundPlayer.volumeIndex;
		// Settings are stored as single bytes, so each must fit in a signed byte to load back
		// unchanged.
		data[pos++] = (byte) soundVolume;
		data[pos++] = (byte) cameraView;
		data[pos++] = (byte) guideMode;
		data[pos++] = (byte) alertMode;
		data[pos++] = (byte) viewMode;
		data[pos++] = (byte) assistMode;
		int end = writeInt(data, pos, money);
		// The position after money is where the per-car upgrade bytes go, the last block of the
		// record.
		for (int i = 0; i < carUpgradeLevels.length; i++) {
			data[end] = carUpgradeLevels[i];
			end++;
		}
		StoreIo.writeRecord("SysData", 0, data);
	}

	private void loadRace() {
		int stage = 0;
		// Textures: slots 0 to 6 hold car textures indexed by car number, slot 7 the effects
		// texture, slots 8 and 9 map type 0, and slots 10 and 11 every other map type.
		try {
			GameMain.setProgress(10, 100);
			int player = this.playerIndex;
			int playerTexture = player;
			if (Renderer.textures[playerTexture] == null) {
				Renderer.textures[playerTexture] = Renderer.createTexture(loadImage(new StringBuffer("/car/").append(player).append("/texture.png").toString()));
			}
			if (carTemplates[player] == null) {
				carTemplates[player] = new Car(this, player);
				carTemplates[player].modelIndex = player;
				carTemplates[player].textureIndex = player;
				carTemplates[player].load(true);
			}
			if (this.targetIndex != -1) {
				int opponent = this.targetIndex;
				int opponentTexture = opponent;
				if (Renderer.textures[opponentTexture] == null) {
					Renderer.textures[opponentTexture] = Renderer.createTexture(loadImage(new StringBuffer("/car/").append(opponent).append("/texture.png").toString()));
				}
				if (carTemplates[opponent] == null) {
					carTemplates[opponent] = new Car(this, opponent);
					carTemplates[opponent].modelIndex = opponent;
					carTemplates[opponent].textureIndex = opponent;
					carTemplates[opponent].load(true);
				}
			}
			if (Renderer.textures[7] == null) {
				Renderer.textures[7] = Renderer.createTexture(loadImage("/eff.png"));
			}
			short mapType = courseLayouts[courseIndex][0];
			int slot = 8;
			if (mapType == 0) {
				if (Renderer.textures[slot] == null) {
					Renderer.textures[slot] = Renderer.createTexture(loadImage(new StringBuffer("/map/").append(mapType).append("/map0.png").toString()));
				}
				slot++;
				if (Renderer.textures[slot] == null) {
					Renderer.textures[slot] = Renderer.createTexture(loadImage(new StringBuffer("/map/").append(mapType).append("/road.png").toString()));
				}
			} else {
				slot += 2;
				if (Renderer.textures[slot] == null) {
					// Every non-zero map type loads its textures from the map 1 folder.
					Renderer.textures[slot] = Renderer.createTexture(loadImage("/map/1/map0.png"));
				}
				slot++;
				if (Renderer.textures[slot] == null) {
					Renderer.textures[slot] = Renderer.createTexture(loadImage("/map/1/road.png"));
				}
			}
		} catch (Exception e) {}
		// Failures in this block are swallowed, so the race setup below still runs even if some
		// meshes or the track did not load.
		try {
			if (track == null) {
				track = new TrackMap(this, null);
			}
			short mapType = courseLayouts[courseIndex][0];
			if (mapType > 1) {
				mapType = 1;
			}
			if (Renderer.sprites[0] == null) {
				// The texture index 8 + mapType*2 + 1 picks the road texture: 9 for map type 0 and
				// 11 otherwise.
				createQuadMesh(0, 8 + mapType * 2 + 1, 130);
			}
			if (Renderer.sprites[1] == null) {
				createParticleMesh(1, 64);
			}
			Renderer.sprites[1].color = -14145496;
			if (Renderer.sprites[2] == null) {
				createQuadMesh(2, 7, 4);
			}
			if (Renderer.sprites[3] == null) {
				createQuadMesh(3, 7, 3);
			}
			Renderer.sprites[3].setAlphaBlended(0, 1);
			if (Renderer.sprites[4] == null) {
				createQuadMesh(4, 7, 4);
			}
			if (Renderer.sprites[5] == null) {
				createQuadMesh(5, 7, 3);
			}
			Renderer.sprites[5].setAlphaBlended(0, 1);
			if (Renderer.sprites[6] == null) {
				createQuadMesh(6, 7, 12);
			}
			Renderer.sprites[6].setAlphaBlended(0, 1);
			// twelve quads fanned around the z axis at random angles
			int[] vertices = new int[144];
			short[] texCoords = new short[96];
			// Each blade gets a random extra angle of 4 to 23 degrees inside its 30 degree sector.
			// After the quad is built, the rest of the sector is rotated, so twelve sectors make a
			// full 360 degrees.
			int sector = 30;
			int[] corners = {-4, 60, 160, 4, 60, 160, 8, 160, 60, -8, 160, 60};
			int scale = 4;
			Transform transform = new Transform();
			transform.setIdentity();
			int u = 0;
			int uStep = 4;
			for (int blade = 0; blade < 12; blade++) {
				float angleOffset = (random.nextInt() & 0xff) % (sector - 10) + 4;
				transform.postRotate(angleOffset, 0.0F, 0.0F, 1.0F);
				for (int corner = 0; corner < 4; corner++) {
					// Corner values are scaled by 4/4096 into floats for the Transform, then
					// multiplied by 4096 back into fixed point.
					Vec3 point = new Vec3(corners[corner * 3] * scale / 4096.0F, corners[corner * 3 + 1] * scale / 4096.0F,
							corners[corner * 3 + 2] * scale / 4096.0F);
					float[] coords = {point.x, point.y, point.z, 1.0F};
					transform.transform(coords);
					point.x = coords[0];
					point.y = coords[1];
					point.z = coords[2];
					// Near corners move +1 in depth and far corners -1; on even blades the far
					// corners move -400, which splays alternate blades.
					int depthOffset = 1;
					if (corner >= 2) {
						depthOffset = -1;
						if ((blade & 1) == 0) {
							depthOffset = -400;
						}
					}
					vertices[blade * 12 + corner * 3] = (int) (point.x * 4096.0F);
					vertices[blade * 12 + corner * 3 + 1] = (int) (point.y * 4096.0F);
					vertices[blade * 12 + corner * 3 + 2] = (int) (point.z * 4096.0F) + depthOffset;
				}
				// Each blade uses a strip of the texture 4 texels wide, doubled by texScale: blade
				// 0 covers u 0 to 8 and blade 1 covers u 8 to 16, with v from 128 to 254.
				int texScale = 2;
				int u0 = u * texScale;
				int v0 = 64 * texScale;
				int du = uStep * texScale;
				int dv = 63 * texScale;
				u += uStep;
				// u only wraps after 16 blades, so with twelve blades the strips never repeat.
				if (u >= 64) {
					u = 0;
				}
				texCoords[blade << 3] = (short) u0;
				texCoords[(blade << 3) + 1] = (short) v0;
				texCoords[(blade << 3) + 2] = (short) (u0 + du);
				texCoords[(blade << 3) + 3] = (short) v0;
				texCoords[(blade << 3) + 4] = (short) (u0 + du);
				texCoords[(blade << 3) + 5] = (short) (v0 + dv);
				texCoords[(blade << 3) + 6] = (short) u0;
				texCoords[(blade << 3) + 7] = (short) (v0 + dv);
				transform.postRotate(sector - angleOffset, 0.0F, 0.0F, 1.0F);
			}
			Renderer.sprites[6].copyVertexData(vertices, null, texCoords, 12, 1.0F);
			if (Renderer.sprites[7] == null) {
				createParticleMesh(7, 32);
			}
			Renderer.sprites[7].color = -16764928;
			if (Renderer.sprites[8] == null) {
				createParticleMesh(8, 48);
			}
			Renderer.sprites[8].color = -11513728;
			Renderer.sprites[8].setAlphaBlended(0, 1);
			if (Renderer.sprites[8] != null) {
				// 48 vertical streaks at random positions
				int[] streaks = new int[576];
				int index = 0;
				for (int drop = 0; drop < 48; drop++) {
					// One random int supplies all values: the top byte gives x, the next byte y,
					// the third byte z, each shifted to the range -127 to 128, and the low three
					// bits give a length of 30 to 37.
					int nextInt = random.nextInt();
					int x = (nextInt >> 24 & 0xff) - 127;
					int z = (nextInt >> 8 & 0xff) - 127;
					int y = (nextInt >> 16 & 0xff) - 127;
					int length = (nextInt & 7) + 30;
					// Each streak is a quad four units wide running from y down to y-length, with
					// all coordinates scaled by 8. Shift binds looser than minus, so y - length <<
					// 3 is (y - length) * 8.
					streaks[index++] = x << 3;
					streaks[index++] = y << 3;
					streaks[index++] = z << 3;
					streaks[index++] = (x << 3) + 4;
					streaks[index++] = y << 3;
					streaks[index++] = z << 3;
					streaks[index++] = (x << 3) + 4;
					streaks[index++] = y - length << 3;
					streaks[index++] = z << 3;
					streaks[index++] = x << 3;
					streaks[index++] = y - length << 3;
					streaks[index++] = z << 3;
				}
				try {
					Renderer.sprites[8].copyPositionData(streaks, null, null, 48, 4.0F);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			GameMain.setProgress(20, 100);
			if (cars == null) {
				cars = new Car[2];
			}
			stage++;
			Renderer.setViewVectors(new Vec3(0.0F, 60.0F, 150.0F), null);
			if (cameraRef == null) {
				cameraRef = new HeadingTracker();
				cameraRef.initialize();
			}
			GameMain.setProgress(40, 100);
			stage++;
			if (carSlots == null) {
				carSlots = new Car[2];
				// Both slots start as player-car copies; slot 1 is re-copied from the opponent
				// template each race.
				carSlots[0] = new Car(this, this.playerIndex);
				carSlots[0].copyFrom(carTemplates[this.playerIndex], true);
				carSlots[1] = new Car(this, this.playerIndex);
				carSlots[1].copyFrom(carTemplates[this.playerIndex], true);
			}
			if (trackCache == null) {
				trackCache = new TrackMap[2];
			}
			if (skyImages == null) {
				skyImages = new Image[6];
			}
			// Clamped to 0 or 1 so it indexes trackCache, and the model base (10 or 40) and
			// texture base (8 or 10) match the texture slots filled above.
			short trackType = courseLayouts[courseIndex][0];
			if (trackType > 1) {
				trackType = 1;
			}
			if (trackCache[trackType] == null) {
				trackCache[trackType] = new TrackMap(this, null);
				stage++;
				if (trackType == 0) {
					trackCache[trackType].modelBase = 10;
					trackCache[trackType].textureBase = 8;
				} else {
					trackCache[trackType].modelBase = 40;
					trackCache[trackType].textureBase = 10;
				}
				short type = courseLayouts[courseIndex][0];
				trackCache[trackType].load(type, courseIndex);
				TrackMap.build(trackCache[trackType]);
			}
			// Segment model files are named path + "map0" + a two-digit segment number + ".obac",
			// so segment 3 loads map003.obac and segment 12 loads map012.obac.
			for (int segment = 0; segment < trackCache[trackType].segments.length; segment++) {
				String fileName = new StringBuffer(String.valueOf(trackCache[trackType].path)).append("map0").append(segment < 10 ? "0" : "")
						.append(segment).append(".obac").toString();
				int modelIndex = trackCache[trackType].modelBase + segment;
				if (Renderer.meshes[modelIndex] == null) {
					try {
						byte[] modelData = StoreIo.readResource(fileName);
						if (modelData != null) {
							Renderer.meshes[modelIndex] = new BinaryModel();
							Renderer.meshes[modelIndex].parseAutoScale(modelData);
							Renderer.meshes[modelIndex].setTexture(0, Renderer.textures[trackCache[trackType].textureBase]);
							Renderer.meshes[modelIndex].setTexture(1, Renderer.textures[trackCache[trackType].textureBase + 1]);
							// Segment models load hidden, and only those the track needs get shown
							// later.
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Unlike trackType this is not clamped, so map type 2 gets its own rain sky pair at
			// indices 4 and 5, and the image files come from the shared map 1 path.
			short skyType = courseLayouts[courseIndex][0];
			if (skyType == 2) {
				if (skyImages[skyType << 1] == null) {
					skyImages[skyType << 1] = loadImage(new StringBuffer(String.valueOf(trackCache[trackType].path)).append("rain_sky.png").toString());
				}
				if (skyImages[(skyType << 1) + 1] == null) {
					skyImages[(skyType << 1) + 1] = loadImage(new StringBuffer(String.valueOf(trackCache[trackType].path)).append("rain_skyr.png").toString());
				}
			} else {
				if (skyImages[skyType << 1] == null) {
					skyImages[skyType << 1] = loadImage(new StringBuffer(String.valueOf(trackCache[trackType].path)).append("sky.png").toString());
				}
				if (skyImages[(skyType << 1) + 1] == null) {
					skyImages[(skyType << 1) + 1] = loadImage(new StringBuffer(String.valueOf(trackCache[trackType].path)).append("skyr.png").toString());
				}
			}
		} catch (Exception e) {}
		// With the assets in place, this block picks the track, the sky and the cars for this
		// race.
		try {
			short mapType = courseLayouts[courseIndex][0];
			if (mapType == 0) {
				track = trackCache[0];
			} else {
				track = trackCache[1];
			}
			track.setCourse(courseIndex);
			TrackMap.reset(track);
			// The sky index is mapType*2, plus one for a reversed track, matching how skyImages
			// was filled.
			int skyIndex = mapType << 1;
			if (track.reversed) {
				skyIndex++;
			}
			skyImage = skyImages[skyIndex];
			// Mesh 0 may have been built with the other map's road texture, so its texture is set
			// again for this track every race.
			Renderer.sprites[0].setTexture(0, Renderer.textures[track.textureBase + 1]);
			if (this.targetIndex != -1) {
				carSlots[1].copyFrom(carTemplates[this.targetIndex], false);
				cars[1] = carSlots[1];
				cars[1].driverType = 4;
			} else {
				cars[1] = null;
			}
			GameMain.setProgress(70, 100);
			stage++;
			carSlots[0].copyFrom(carTemplates[this.playerIndex], false);
			cars[0] = carSlots[0];
			cars[0].driverType = 2;
			baseSteerRate = 120;
			steerStep = 20;
			cars[0].rollScale = 16;
			cars[0].gripScale = 128;
			if (carClass == 1) {
				baseSteerRate = 240;
				steerStep = 20;
				cars[0].rollScale = 16;
				cars[0].gripScale = 144;
			}
			// Top speed comes from spec entry 22 divided by 8.
			int topSpeed = cars[0].stats[22];
			Car.setTopSpeed(cars[0], (short) (topSpeed >> 3));
			// Outside mode 1 the opponent gets a speed boost from its upgrade level, with levels
			// outside 0 to 15 treated as 15. For example spec 1000 at level 4 gives 1000 +
			// 1000*5/50 = 1100, and 1100 >> 3 = 137.
			if (cars[1] != null && mode != 1) {
				byte upgrade = carUpgradeLevels[this.targetIndex];
				if (upgrade > 15 || upgrade < 0) {
					upgrade = 15;
				}
				int opponentSpeed = cars[1].stats[22] + cars[1].stats[22] * (1 + upgrade) / 50;
				Car.setTopSpeed(cars[1], (short) (opponentSpeed >> 3));
			}
			GameMain.setProgress(90, 100);
			stage++;
			switch (mode) {
				case 0:
				case 2:
				case 3:
					try {
						// talk.txt is split on '^' into lines; the loop keeps re-reading until
						// split returns a non-null array.
						while ((dialogLines = splitString(new String(StoreIo.readResource("talk.txt"), "UTF-8"), '^')) == null) {}
					} catch (Exception e) {}
					dialogInfo = new int[dialogLines.length][2];
					for (int line = 0; line < dialogLines.length; line++) {
						// Each line is id|portrait|text; the text replaces the line and the two
						// numbers go into dialogInfo for advanceDialog.
						String[] fields = splitString(dialogLines[line], '|');
						dialogInfo[line][0] = parseIntSafe(fields[0]);
						dialogInfo[line][1] = parseIntSafe(fields[1]);
						dialogLines[line] = fields[2];
					}
					dialogParts = null;
					break;
				case 5:
					{
						// Replay blocks start at byte 10. If there is no player car, its block is
						// not skipped, so the opponent block would be read from byte 10.
						int offset = 10;
						if (this.playerIndex != -1) {
							int length = readInt(demoBytes, offset);
							offset += 4;
							byte[] replay = new byte[length];
							System.arraycopy(demoBytes, offset, replay, 0, length);
							offset += length;
							cars[0].loadRecording(replay);
						}
						if (this.targetIndex != -1) {
							int length = readInt(demoBytes, offset);
							offset += 4;
							byte[] replay = new byte[length];
							System.arraycopy(demoBytes, offset, replay, 0, length);
							cars[1].loadRecording(replay);
						}
						break;
					}
				default:
					break;
			}
			GameMain.setProgress(95, 100);
			stage++;
			raceFinished = false;
			racePaused = false;
			showIntro = true;
			raceOver = false;
			delayFrames = 3;
			// Starting at Integer.MAX_VALUE means any completed lap counts as a new best.
			ghostTime = Integer.MAX_VALUE;
			GameMain.setProgress(98, 100);
			resetRaceState();
			GameMain.setProgress(100, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void resetRaceState() {
		camera_X0 = 0;
		camera_Y0 = 0;
		// Mode 2 starts the race clock at -150 instead of -300.
		raceClock = mode == 2 ? -150 : -300;
		camera_angle = 0;
		int driveMode;
		switch (mode) {
			case 2:
			case 6:
				driveMode = 1;
				break;
			default:
				driveMode = Car.PLAYER;
				break;
		}
		// In modes 2 and 6 the lead car drives itself (1) and in all others the player drives it,
		// always from the track's start segment.
		placeCars(track.startSegment, driveMode, 1);
	}

	// Advances to the next speaker/text pair of the dialog with the given id.
	private boolean advanceDialog(int id, boolean restart) {
		boolean found = false;
		try {
			// A restart begins scanning from the first dialog line for the new id, dropping any
			// pair in progress.
			if (restart) {
				this.dialogId = id;
				dialogLine = 0;
				dialogParts = null;
				dialogPos = 0;
			}
			// Parts hold speaker and text pairs; when no pair follows the current one, the scan
			// moves to the next line whose id matches.
			if (dialogParts == null || dialogPos + 2 >= dialogParts.length) {
				while (dialogLine < dialogLines.length) {
					if (this.dialogId != dialogInfo[dialogLine][0]) {
						dialogLine++;
						continue;
					}
					dialogPos = 0;
					dialogParts = splitString(dialogLines[dialogLine], ':');
					// An odd part count is made even: a blank last part is dropped, otherwise an
					// empty text is appended. For example "A:hi:B" becomes A, hi, B, "".
					if (dialogParts.length % 2 != 0) {
						String[] padded = new String[dialogParts[dialogParts.length - 1].trim().equals("") ? dialogParts.length - 1 : dialogParts.length + 1];
						for (int i = 0; i < padded.length; i++) {
							if (i > dialogParts.length - 1) {
								padded[i] = "";
							} else {
								padded[i] = dialogParts[i];
							}
						}
						dialogParts = padded;
					}
					// Slot 53 is the portrait now shown. It stays null when the line's portrait
					// index is negative; otherwise the portrait is loaded once into slot 54+index
					// and shared.
					GameMain.images[53] = null;
					if (dialogInfo[dialogLine][1] >= 0) {
						System.gc();
						if (GameMain.images[54 + dialogInfo[dialogLine][1]] == null) {
							loadImageSlot(54 + dialogInfo[dialogLine][1], new StringBuffer("/f").append(dialogInfo[dialogLine][1]).append("l").toString(), true);
						}
						GameMain.images[53] = GameMain.images[54 + dialogInfo[dialogLine][1]];
						// The portrait goes on the left only for portrait index 0.
						isFirstTalk = dialogInfo[dialogLine][1] == 0;
					}
					found = true;
					break;
				}
				// Moves past the matched line so the next scan starts after it. If no line
				// matched, the method returns false and later calls keep returning false until a
				// restart.
				dialogLine++;
				return found;
			}
			// Still inside the current line, so step to the next speaker and text pair.
			dialogPos += 2;
			found = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return found;
	}

	/*
	 * Runs a small pool of animated sprite-text cells and draws cars, track markers and track objects
	 * in 3D with M3G transforms, using 20.12 fixed-point vector helpers (a scale of 4096). Each cell
	 * is a slot across parallel arrays. addEffect fills a slot, updateEffects advances each slot's state
	 * machine once per call, and drawCells passes the packed size word in cellSizes to drawCellRow,
	 * which draws one tile per 4-bit nibble. The cell arrays and track, cars and random are
	 * dereferenced without checks, so they must be set before these methods run.
	 */

	/**
	 * Places the car at the start of track segment nodeIdx. A nonzero sideOffset moves it sideways
	 * by sideOffset/4096 world units, and a nonzero direction can replace the heading first.
	 */
	private void placeNode(Car car, int nodeIdx, int driveMode, Vec3 direction, int sideOffset) {
		if (car == null) {
			return;
		}
		car.segment = nodeIdx;
		car.position= track.getDirection(nodeIdx, 0);
		car.heading = track.getDirection(nodeIdx, 1);
		if (sideOffset != 0) {
			// A component counts as nonzero only if it is at least 1/4096 in size after
			// truncation, so a tiny direction leaves the segment's heading in place.
			if (direction != null
					&& ((int)(direction.x * 4096.0F) != 0 || (int)(direction.y * 4096.0F) != 0 || (int)(direction.z * 4096.0F) != 0)) {
				car.heading.x = direction.x;
				car.heading.y = direction.y;
				car.heading.z = direction.z;
				car.heading.normalize();
			}
			// shift the position sideways, perpendicular to the heading
			int sideX = ((int)(car.heading.z * 4096.0F) * sideOffset) >> 12;
			car.position.x -= sideX / 4096.0F;
			// With heading (1,0,0) and sideOffset 8192, sideX is 0 and sideZ is 4096*8192>>12 = 8192,
			// so z grows by 2.0. The vector (-z, x) is perpendicular to the heading in the ground
			// plane.
			int sideZ = ((int)(car.heading.x * 4096.0F) * sideOffset) >> 12;
			car.position.z += sideZ / 4096.0F;
		}
		car.place(driveMode, track, nodeIdx);
		if (Car.getVelocity(car) != null && direction != null) {
			// The caller's direction vector is overwritten here with (0,0,-length), where length
			// comes from magnitude in 20.12 and is divided back to world units, and it is then
			// handed to the car.
			int length = magnitude(direction);
			direction.x = 0.0F;
			direction.y = 0.0F;
			direction.z = -length / 4096.0F;
			Car.setVelocity(car, direction);
		}
	}

	public void drawCarModel(HeadingTracker headingTracker, Car car, int grid_x_offset, int grid_y_offset, boolean flag) {
		if (car == null) {
			return;
		}
		int slot = car.modelIndex;
		if (slot < 0) {
			return;
		}
		// Nothing is drawn unless the car has a slot and bit 5 of its flags is set.
		if (((car.flags >> 5) & 0x1) == 0) {
			return;
		}
		if (Car.isVisible(car)) {
			// dimmed needs both bits 5 and 6 of the flags, so it only ever applies to cars that
			// passed the bit-5 check above.
			boolean dimmed = (car.flags & 0x60) == 0x60;
			Transform transform = new Transform(headingTracker.transform);
			transform.postMultiply(car.transform);
			// Equal to 1/4096, which scales fixed-point model units down to world units after the
			// view and car transforms are combined.
			float scale = 0.00024414063F;
			transform.postScale(scale, scale, scale);
			if (dimmed) {
				Renderer.fillLight.setIntensity(0.5F);
			}
			Renderer.meshes[slot].render(Renderer.graphics3D, transform);
			// The shared fill light is put back to 2.0 so that later draws in the frame do not
			// inherit the 0.5 dimming.
			if (dimmed) {
				Renderer.fillLight.setIntensity(2.0F);
			}
		}
	}

	public void drawCarSprite(HeadingTracker headingTracker, Car car) {
		if (car == null) {
			return;
		}
		if (car.modelIndex < 0) {
			return;
		}
		if (((car.flags >> 5) & 0x1) == 0) {
			return;
		}
		// Any exception from the transform or the sprite draw is printed and swallowed, so one bad
		// car does not stop the rest of the frame.
		try {
			if (Car.isVisible(car)) {
				boolean dimmed = (car.flags & 0x60) == 0x60;
				Transform transform = new Transform(headingTracker.transform);
				transform.postMultiply(car.transform);
				float scale = 0.00024414063F;
				transform.postScale(scale, scale, scale);
				if (dimmed) {
					Renderer.fillLight.setIntensity(0.5F);
				}
				// The car's sprite, chosen by meshId, is drawn only while pauseRequested is false.
				if (!pauseRequested) {

					Renderer.sprites[car.meshId].render(Renderer.graphics3D, transform, false);

				}
				if (dimmed) {
					Renderer.fillLight.setIntensity(2.0F);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void drawTrack(HeadingTracker headingTracker, TrackMap trackMap, int grid_x_offset, int grid_y_offset) {

		if(headingTracker==null || trackMap==null)
			return;

		{

			int spin = 0;

			Transform transform = new Transform(trackMap.cameraTransform);
			boolean highlight = true;
			// Sprites 0 and 1 are highlighted only while animating is true and animFrame is
			// nonzero.
			if (!animating) {
				highlight = false;
			}
			if (animFrame == 0) {
				highlight = false;
			}
			float scale = 0.00024414063F;
			transform.postScale(scale, scale, scale);
			Renderer.sprites[0].render(Renderer.graphics3D, transform, highlight);
			Renderer.sprites[1].render(Renderer.graphics3D, transform, highlight);

			if (track.showGuide) {
				// Tests car 0's position, converted to 20.12, against the quad of its current
				// segment. Sprite 7 is drawn steadily when inside is 1, on two of every four ticks
				// when it is 0, and not at all for any other value.
				int inside = track.sideOf(cars[0].segment, (int)(cars[0].position.x * 4096.0F), (int)(cars[0].position.z * 4096.0F), 0);

				if(inside==1)
					Renderer.sprites[7].color=-16744641;
				else
					Renderer.sprites[7].color=-8454144;

				// blink while outside, stay lit while inside
				if ((inside == 0) && (tick % 4 < 2))
					Renderer.sprites[7].render(Renderer.graphics3D, transform, true);
				if(inside==1)
					Renderer.sprites[7].render(Renderer.graphics3D, transform, true);

			}
			// The low 12 bits of a random int give 0..4095, mapped to 0..360 degrees. For example,
			// 1024 gives 90 degrees about the Y axis.
			spin+=random.nextInt();
			spin &= 0xFFF;

			float fraction = spin / 4096.0F;
			float angle = fraction * 360.0F;
			transform.postRotate(angle, 0.0f, 1.0f, 0.0f);

			// The rotation is applied after the sprites were rendered, so only the transform
			// stored in track.identityTransform carries it.
			track.identityTransform.set (transform);

		}

	}

	public void drawTrackObjects(HeadingTracker headingTracker, TrackMap trackMap, int offsetX, int offsetY){

		for (int j=0; j<trackMap.objectCount ; j++)
		{

			// Only active objects are drawn; for each one, a fresh view-relative transform is
			// built from the tracker's matrix.
			if (trackMap.objects [j].active) {

				Transform transform = new Transform();

				float[] matrix=new float[16];
				// M3G returns the 4x4 matrix row-major, so indices 3, 7 and 11 are the
				// translation, and zeroing them leaves only the rotation.
				headingTracker.transform.get(matrix);

				float[] objectMatrix=new float[16];
				System.arraycopy(matrix, 0, objectMatrix, 0, 16);

				// keep only the rotation part of the view matrix
				objectMatrix[3] = 0;
				objectMatrix[7] = 0;
				objectMatrix[11] = 0;

				transform.set(objectMatrix);

				float[] point=new float[4];

				// The object's position is made relative to the camera origin and the tracker
				// position, then rotated by the rotation-only matrix. The result becomes the new
				// translation, giving R*(p - origin - pos).
				point[0] = trackMap.objects [j].vector.x - trackMap.cameraOrigin.x - headingTracker.position.x;
				point[1] = trackMap.objects [j].vector.y - trackMap.cameraOrigin.y - headingTracker.position.y;
				point[2] = trackMap.objects [j].vector.z - trackMap.cameraOrigin.z - headingTracker.position.z;
				point[3] = 1;

				// rotated object offset becomes the translation
				transform.transform(point);
				objectMatrix[3]=point[0];
				objectMatrix[7]=point[1];
				objectMatrix[11]=point[2];

				transform.set(objectMatrix);

				// Object meshes are stored after the first objectModelBase entries of
				// Renderer.meshes; a null entry is skipped.
				int modelIndex = trackMap.objectModelBase + j;

				if (Renderer.meshes [modelIndex] != null) {
					float scale = 1 / 4096.0F;
					transform.postScale(scale, scale, scale);
					Renderer.meshes[modelIndex].render(Renderer.graphics3D, transform);
				}

			}

		}
	}

	public void computeGridSize(float w, float x, float y) {

		int leftX = 240;
		int rightY = 240;
		// Rounds up to a multiple of 8, and the next line to a multiple of 16. 240 stays 240,
		// while 241 would become 248 and 256.
		leftX = ((leftX >> 3) + ((leftX & 0x07) == 0 ? 0 : 1))<< 3;
		rightY = ((rightY >> 4) + ((rightY & 0x0f) == 0 ? 0 : 1))<< 4;

	}

	public int magnitude(Vec3 vec) {
		int vx = (int) (vec.x * 4096.0F);
		int vy = (int) (vec.y * 4096.0F);
		int vz = (int) (vec.z * 4096.0F);
		// A component whose fixed value is above 32767 (about 8.0 in world units) makes the result
		// saturate at Integer.MAX_VALUE instead of computing a root.
		if ((abs(vx) > 32767) || (abs(vy) > 32767)
				|| (abs(vz) > 32767)) {
			return Integer.MAX_VALUE;
		}
		long result = ((long) vx * vx + (long) vy * vy + (long) vz * vz);

		if (result > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		if (result <= 0) {
			return 0;
		}
		// For (3,4,0) the fixed components are 12288 and 16384, the sum is 419430400, and the root
		// is 20480, which is 5.0 in 20.12. A zero vector returns 0.
		return (int) Math.sqrt(result);
	}

	static private int lengthFixed(Vec3 vec) {
		int vx = (int) (vec.x * 4096.0F);
		int vy = (int) (vec.y * 4096.0F);
		int vz = (int) (vec.z * 4096.0F);

		long result = ((long) vx * vx + (long) vy * vy + (long) vz * vz);

		// scale down until the sum fits in an int, then scale the root back up
		int shift = 0;
		// Each quartering of the sum halves the root, so shift is how far to shift back. For a sum
		// of 2^33, two steps give 2^29, whose root 23170 shifted left by 2 is 92680, close to the
		// true 92681.
		while (result >= Integer.MAX_VALUE) {
			result >>= 2;
			shift++;
		}
		result = (int) Math.sqrt(result);
		return (((int) result) << shift);
	}

	/** Projects v1 onto v2 in 20.12 fixed point. */
	private static Vec3 projectVector(Vec3 v1, Vec3 v2) {
		int v2x = (int) (v2.x * 4096.0F);
		int v2y = (int) (v2.y * 4096.0F);
		int v2z = (int) (v2.z * 4096.0F);

		// The dot product of two 20.12 values has 24 fraction bits; the extra shift by 12 keeps 12
		// fraction bits after dividing by the 24-bit squared length.
		long num = (long) v2x * (int) (v1.x * 4096.0F) + (long) v2y * (int) (v1.y * 4096.0F) + (long) v2z * (int) (v1.z * 4096.0F);
		num = (num << 12);

		long denom = (long) v2x * v2x + (long) v2y * v2y + (long) v2z * v2z;
		// A zero v2 makes denom 0, and this long division then throws ArithmeticException.
		num = num / denom;
		// For v1 (1,1,0) and v2 (2,0,0): num is 2048 (0.5), x is 2048*8192>>12 = 4096, and the
		// result is (1,0,0).
		long x = (int) (num * v2x >> 12);
		long y = (int) (num * v2y >> 12);
		long z = (int) (num * v2z >> 12);

		return new Vec3(x / 4096.0F, y / 4096.0F, z / 4096.0F);
	}

	void drawCellRow(Graphics graphics, int x, int y, int rowIdx, int sizes, int spacing, int angle, int cellIdx) {
		int cellW = 32;
		int cellH = 32;
		int distance = 0;
		// The row draws one tile per frame entry in parsedRecords[rowIdx]. Tile i takes its size
		// from nibble i of sizes, and tiles are stepped along a direction given by GameMain.sin of
		// -angle.
		int numCells = GameMain.parsedRecords[rowIdx].length;

		int rowAngle = -angle;
		int px;
		int py;
		int w;
		int h;
		int scaleX;

		// x of -1 centres the row on screen
		if (x == -1)
			x = (GameMain.viewWidth - (GameMain.parsedRecords[rowIdx].length * ((((sizes) & 0xf) << 3) * GameMain.fixedOne >> 16)) >> 1);
		// A nibble of 0 skips drawing but still advances the position by the full spacing,
		// because dWidth stays at 65536.
		for (int i = 0; i < numCells; i++) {
			int dWidth = 65536;

			// each cell takes its size from the next 4 bits of sizes
			if ((sizes & 0x0f) != 0) {
				// The nibble times 8 is scaled by GameMain.fixedOne in 16.16. A nibble of 3 gives
				// 24*fixedOne>>16, and the tile is centred in its 32-pixel slot.
				w = ((((sizes) & 0xf) << 3) * GameMain.fixedOne) >> 16;
				h = ((((sizes) & 0xf) << 3) * GameMain.fixedOne) >> 16;

				// The scale relative to a 32-pixel tile, in 16.16. A 16-pixel tile gives 32768,
				// which halves its step.
				scaleX = (w << 16) / cellW;

				dWidth = scaleX;

				// distance is how far the row has gone, turned into x and y offsets
				// through the two sin channels with a >>15 scale.
				px = x + ((-distance * GameMain.sin(0, rowAngle)) >> 15);
				py = y + ((-distance * GameMain.sin(1, rowAngle)) >> 15);

				// The source tile is taken from an atlas eight tiles wide with 32-pixel tiles.
				// Frame 13 reads from column 5, row 1, which is pixel (160, 32).
				if(GameMain.images [66]!= null)
					GameMain.drawImagePart(graphics, GameMain.images [66], px + ((cellW - w) >> 1) + cellOffX[cellIdx][i],	py + ((cellH - h) >> 1) + cellOffY[cellIdx][i], w, h, (GameMain.parsedRecords[rowIdx][i] & 7) << 5, (GameMain.parsedRecords[rowIdx][i] >> 3) << 5, 32, 32, 0);
				else{
					// Without image 66, a white rectangle of the same size and position is drawn.
					graphics.setColor(0xffffff);
					graphics.fillRect(px + ((cellW - w) >> 1) + cellOffX[cellIdx][i],	py + ((cellH - h) >> 1) + cellOffY[cellIdx][i], w, h);
				}
			}

			sizes >>= 4;

			// The step is spacing scaled by the tile's size. A full 32-pixel tile steps exactly
			// spacing pixels.
			distance += (spacing * dWidth) >> 16;
		}

	}

	/** Clears every cell and its offsets. */
	void clearAllCells() {
		for (int i = 0; i < cellState.length; i++) {
			cellState[i] = 0;

			// Only the first six tile offsets are reset, matching the six-entry rows used
			// throughout.
			for (int j = 0; j < 6; j++){

				cellOffX[i][j] = 0;
				cellOffY[i][j] = 0;

			}
		}
	}

	void clearEffects() {

		// Frees the cells through removeEffect, then sets the effect handles to -1 and speedBadgeTime
		// to 0.
		for(int q=0; q<6 ; q++)
			removeEffect(q);

		speedBadgeEffect = -1;
		speedBadgeLevel = -1;
		driftEffect = -1;
		crashEffect = -1;

		boostEffect = -1;
		speedBadgeTime= 0;

		crashFrames = -1;

		lastHintTime =-1;

		airEffect = -1;

	}

	// clears one cell; indices outside 0..4 are ignored
	void removeEffect(int index) {

		if(index<0 || index >4)
			return;

		cellState[index] = 0;
		for (int j = 0; j < 6; j++){

			cellOffX[index][j] = 0;
			cellOffY[index][j] = 0;
		}

	}

	// index -1 picks the first free cell; returns the cell used, or -1 if none is free
	int addEffect(int index, int animNum, int renderMode, int cellX, int cellY, int spacing, int angle, int jitter) {
		int result = -1;
		int i;
		// An explicit index is claimed without checking whether it is free, so any running
		// animation there is restarted. The state starts at 1, so updateEffects runs the mode's
		// entry step next.
		if (index != -1) {
			cellState[index] = 1;
			i = index;
			cellSizes[i] = 0;

			cellTicks[i] = 0;
			cellMode[i] = (byte)renderMode;

			cellRow[i] = (byte)animNum;
			this.cellX[i] = cellX;
			this.cellY[i] = cellY;
			this.cellAngle[i] = angle;
			this.cellSpacing[i] = spacing;
			this.cellParam[i] = jitter;

			for (int j = 0; j < 6; j++){
				cellOffX[index][j] = 0;
				cellOffY[index][j] = 0;
			}
			return i;
		}

		// Otherwise the lowest free index is taken. The result is -1 when every slot is busy, and
		// nothing is changed in that case.
		for (i = 0; i < cellState.length; i++) {
			if (cellState[i] == 0) {
				cellState[i] = 1;

				cellSizes[i] = 0;

				cellTicks[i] = 0;
				cellMode[i] = (byte)renderMode;
				cellRow[i] = (byte)animNum;
				this.cellX[i] = cellX;
				this.cellY[i] = cellY;

				cellAngle[i] = angle;
				cellSpacing[i] = spacing;
				cellParam[i] = jitter;

				for (int j = 0; j < 6; j++){
					cellOffX[i][j] = 0;
					cellOffY[i][j] = 0;
				}

				result = i;
				break;
			}
		}
		return result;
	}

	// advances each active cell's state machine; cellState holds the state, cellMode the render mode
	void updateEffects() {
		int cellIndex = 0;

		// c only counts iterations; cellIndex visits the slots in ascending order, once each.
		for (int c = cellState.length-1; c >= 0; c--) {

			if (cellState[cellIndex] == 0) {
				cellIndex++;
				continue;
			}

			switch (cellMode[cellIndex]) {

				// Mode 0: set a size word, wait one extra update, then hold for six updates and
				// free the slot.
				case 0:
					switch (cellState[cellIndex]) {
						case 1:
							cellSizes[cellIndex] = 125269879;
							cellTicks[cellIndex] = 0;
							cellState[cellIndex]++;
							break;
						case 2:
							// The post-increment means the first update in state 2 sees 0 and
							// waits; the second sees 1 and advances.
							if (cellTicks[cellIndex]++ > 0) {
								cellSizes[cellIndex] = 53687091;
								cellTicks[cellIndex] = 0;
								cellState[cellIndex]++;
							}
							break;
						case 3:
							// The counter restarts at 0 on entering state 3, and the check is true
							// when it reads 5, so the slot is freed on the sixth update.
							if (cellTicks[cellIndex]++ > 4) {
								cellSizes[cellIndex] = 0;
								cellState[cellIndex] = 0;
							}
							break;
					}
					break;

				case 1:
					// random jitter until the final state
					if (cellState[cellIndex] != 3) {

						for (int i = 0; i < GameMain.parsedRecords[cellRow[cellIndex]].length; i++) {
							// With cellParam 0x0A06, the x offset is 5 - randomInt(10) and the y
							// offset is 3 - randomInt(6), recomputed on every update until state 3
							// zeroes them.
							cellOffX[cellIndex][i] = (cellParam[cellIndex] >> 8 >> 1) - GameMain.randomInt(cellParam[cellIndex] >> 8);
							cellOffY[cellIndex][i] = ((cellParam[cellIndex] & 0xff) >> 1) - GameMain.randomInt(cellParam[cellIndex] & 0xff);
						}
					}
					switch (cellState[cellIndex]) {
						case 1:
							cellSizes[cellIndex] = 71582788;

							cellTicks[cellIndex] = 0;
							cellState[cellIndex]++;
							break;
						case 2:

							if (cellTicks[cellIndex]++ > 0) {
								cellSizes[cellIndex] = 53687091;

								cellTicks[cellIndex] = 0;
								cellState[cellIndex]++;

								for (int i = 0; i < 6; i++) {
									cellOffX[cellIndex][i] = 0;
									cellOffY[cellIndex][i] = 0;
								}
							}
							break;
						case 3:
							if (cellTicks[cellIndex]++ > 4) {
								cellSizes[cellIndex] = 0;
								cellState[cellIndex] = 0;
							}

							break;
					}
					break;

				// Mode 2 never changes its state, so the cell jitters with a fixed size until it
				// is cleared from outside.
				case 2:
					cellSizes[cellIndex] = 53687091;
					for (int i = 0; i < GameMain.parsedRecords[cellRow[cellIndex]].length; i++) {
						cellOffX[cellIndex][i] = (cellParam[cellIndex] >> 8 >> 1) - GameMain.randomInt(cellParam[cellIndex] >> 8);
						cellOffY[cellIndex][i] = ((cellParam[cellIndex] & 0xff) >> 1) - GameMain.randomInt(cellParam[cellIndex] & 0xff);
					}
					break;

				case 3:
					switch (cellState[cellIndex]) {
						case 1:
							// cellParam is reused as the count of revealed tiles, so any jitter
							// ranges passed to addEffect are discarded here.
							cellParam[cellIndex] = 0;
							cellSizes[cellIndex] = 0;
							cellTicks[cellIndex] = 0;
							cellState[cellIndex]++;
							cellSizes[cellIndex] = 6;
							break;

						// reveal one cell per update
						case 2:
							if (cellParam[cellIndex] == 0) {
								cellSizes[cellIndex] = 3;
							}
							else{
								// Each update sets the next tile's nibble to 3. A four-tile row
								// reaches 0x3333 after four updates, then moves to state 3.
								cellSizes[cellIndex] |= 3 << (cellParam[cellIndex] << 2);
							}

							cellParam[cellIndex]++;
							if (cellParam[cellIndex] >= GameMain.parsedRecords[cellRow[cellIndex]].length) {
								cellParam[cellIndex] = 0;
								cellTicks[cellIndex] = 0;
								cellState[cellIndex]++;
							}
							break;
						case 3:
							if (cellTicks[cellIndex]++ > 4) {
								cellSizes[cellIndex] = 0;
								cellState[cellIndex] = 0;
							}
							break;
					}
					break;

				case 4:

					for (int i = 0; i < GameMain.parsedRecords[cellRow[cellIndex]].length; i++) {
						// In mode 4, bits 16 and up of cellParam hold the wait count, so the x
						// range is masked to 8 bits.
						cellOffX[cellIndex][i] = ((((cellParam[cellIndex] >> 8) & 0xff) >> 1) - GameMain.randomInt((cellParam[cellIndex] >> 8) & 0xff));
						cellOffY[cellIndex][i] = ((cellParam[cellIndex] & 0xff) >> 1) - GameMain.randomInt(cellParam[cellIndex] & 0xff);
					}

					switch (cellState[cellIndex]) {
						case 1:

							cellSizes[cellIndex] = 0;
							cellTicks[cellIndex] = 0;
							cellRevealed[cellIndex] = 0;
							cellState[cellIndex]++;

							cellSizes[cellIndex] = 0;
							cellSizes[cellIndex] = 4;
							break;
						case 2:
							// wait (cellParam >> 16) updates between cells
							if (cellTicks[cellIndex]++ < (cellParam[cellIndex] >> 16)) break;

							// With a wait of 2, the counter check passes on the third update, so
							// one tile is revealed every wait+1 updates.
							cellTicks[cellIndex] = 0;
							if (cellRevealed[cellIndex] == 0)
								cellSizes[cellIndex] = 3;
							else
								cellSizes[cellIndex] |= 3 << (cellRevealed[cellIndex] << 2);
							cellRevealed[cellIndex]++;
							if (cellRevealed[cellIndex] >= GameMain.parsedRecords[cellRow[cellIndex]].length) {
								// Mode 4 has no state-3 branch, so a fully revealed cell keeps
								// jittering until it is cleared.
								cellState[cellIndex]++;
							}
							break;
					}
					break;

				case 5:
					switch (cellState[cellIndex]) {
						case 1:
							cellParam[cellIndex] = 0;
							cellSizes[cellIndex] = 0;
							cellTicks[cellIndex] = 0;
							cellState[cellIndex]++;

							cellSizes[cellIndex] = 3;
							break;
						// reveal one cell per update
						case 2:
							if (cellParam[cellIndex] == 0) {
								// Mode 5 reveals tiles the same way as mode 3 but with nibble 2,
								// which gives smaller tiles.
								cellSizes[cellIndex] = 2;
							}
							else{
								cellSizes[cellIndex] |= 2 << (cellParam[cellIndex] << 2);
							}
							cellParam[cellIndex]++;

							if (cellParam[cellIndex] >= GameMain.parsedRecords[cellRow[cellIndex]].length) {
								cellParam[cellIndex] = 0;
								cellTicks[cellIndex] = 0;
								cellState[cellIndex]++;
							}

							break;
						case 3:
							if (cellTicks[cellIndex]++ > 4) {
								cellSizes[cellIndex] = 0;
								cellState[cellIndex] = 0;
							}
							break;
					}
					break;

				// Mode 6 holds the slot for sixteen updates in state 2, then frees it. drawCells
				// never draws it, so it only reserves a slot.
				case 6:
					switch (cellState[cellIndex]) {
						case 1:
							cellTicks[cellIndex] = 0;
							cellState[cellIndex]++;
							break;
						case 2:
							if (cellTicks[cellIndex]++ > 14) {
								cellSizes[cellIndex] = 0;
								cellState[cellIndex] = 0;
							}
							break;
					}
					break;
			}
			cellIndex++;
		}
	}

	void drawCells(Graphics g) {
		int cellIndex = 0;
		for (int i = cellState.length - 1; i >= 0; i--) {
			// Skips free slots and mode 6. cellSizes supplies the tile sizes, cellSpacing the spacing
			// and cellAngle the direction argument.
			if (cellState[cellIndex] != 0 && cellMode[cellIndex] != 6) {
				drawCellRow(g, cellX[cellIndex], cellY[cellIndex], cellRow[cellIndex], cellSizes[cellIndex], cellSpacing[cellIndex], cellAngle[cellIndex], cellIndex);
			}
			cellIndex++;
		}
	}

	/*
	 * Places the race cars on the grid and picks and aims the race camera for each frame, using M3G
	 * transforms. Race setup places the one or two cars through placeCars, which also resets the
	 * camera rig, and then builds a first view through updateCameraShot. updateCameraShot and
	 * updateFollowCamera share one pattern: they move track.cameraOrigin, rewrite each car's world
	 * translation relative to that origin, then aim the rig with points expressed relative to the
	 * origin. Values switch between floats and fixed-point integers where 4096 stands for 1.0 and
	 * products are scaled back with >> 12.
	 */

	/**
	 * Prepares the grid for the current mode: it marks only the first checkpoint as active, takes
	 * the time limit from that checkpoint, places the cars near track.startLine and finally records
	 * a fixed-point point ahead of the lead car. It needs at least one checkpoint and a non-null
	 * cars[0].
	 */
	private void setupGrid() {
		this.bonusStep = 0;
		this.raceClock = -320;
		this.camera_angle = 0;
		this.timeLimit = TrackMap.getCheckpoints(track)[0][1];
		// Column 2 works as an active flag: checkpoint 0 gets 1 and the loop clears every later
		// one, so a repeated setup starts from the same state.
		TrackMap.getCheckpoints(track)[0][2] = 1;
		for (int i = 1; i < TrackMap.getCheckpoints(track).length; ++i) {
			TrackMap.getCheckpoints(track)[i][2] = 0;
		}
		int startNode = track.startLine;
		this.applyCarFlags();
		// The last two arguments go to placeNode for cars[0] and cars[1]; in case 1 the second car
		// gets 0 when there is no second car and 2 otherwise.
		switch (this.mode) {
			case 0: {
				this.placeCars(startNode, Car.PLAYER, 1);
				break;
			} case 1: {
				if (this.cars[1] == null) {
					this.placeCars(startNode, Car.PLAYER, Car.PARKED);
					break;
				}
				this.placeCars(startNode, Car.PLAYER, Car.PLAYBACK);
				break;
			} case 2: {
				// Mode 2 places only the lead car directly, without the reset of node, offset and
				// speed and without the rig reset that placeCars does.
				this.raceClock = -150;
				short steering = this.missionTable[this.stageIndex][2];
				boolean hasSteering = steering != 0;
				this.placeNode(this.cars[0], startNode, 4, null, 0);
				if (hasSteering) {
					// A non-zero value sets the car moving and activates it; a value of 2048 gives
					// a velocity z of 2048 * 1113 / 4096 = 556.5. A zero value leaves the car
					// inactive.
					Car.getVelocity(this.cars[0]).z = steering * 1113 / 4096.0f;
					this.cars[0].active = true;
					break;
				}
				this.cars[0].active = false;
				break;
			} case 3: {
				this.placeCars(startNode, Car.PLAYER, Car.PARKED);
				break;
			} case 4: {
				this.placeCars(startNode, Car.PLAYER, 1);
				break;
			} case 5: {
				this.placeCars(startNode, 1, 1);
				break;
			} case 6: {
				this.raceClock = -150;
				this.placeCars(startNode, 1, 1);
				break;
			}
			default:
				break;
		}
		Car car = this.cars[0];
		// The direction is scaled by 10000 in fixed point: position.x 1.0 and direction.x 0.5 give
		// 4096 + (2048 * 10000 >> 12) = 9096.
		this.mapCenterX = (int)(car.position.x * 4096.0f) + ((int)(car.direction.x * 4096.0f) * 10000 >> 12);
		this.mapCenterZ = (int)(car.position.z * 4096.0f) + ((int)(car.direction.z * 4096.0f) * 10000 >> 12);
	}
	/**
	 * Returns the race to its starting state. It places the cars again at the lead car's node,
	 * kept away from the track end, and re-enables every car. It builds the first shot and clears
	 * the shot, blink, sound and cell state. cameraView is passed as the shot, so its value
	 * decides which case of updateCameraShot runs first.
	 */
	private void resetRace() {
		this.countdownTimer = -300;
		this.countdownActive = 1;
		int startNode = this.cars[0].resetSegment;
		// Keeps the grid at least 10 nodes short of finishLine on the side that matches the driving
		// direction: with finishLine 200, node 195 becomes 190; mirrored with finishLine 50, node 55 becomes
		// 60.
		if (this.track.reversed) {
			if (startNode < this.track.finishLine + 10) {
				startNode = this.track.finishLine + 10;
			}
		} else if (startNode > this.track.finishLine - 10) {
			startNode = this.track.finishLine - 10;
		}
		this.placeCars(startNode, Car.PLAYER, 1);
		if (this.introState == 0) {
			SoundPlayer.play(2, 1);
		}
		// Added to the previous value rather than assigned, so the result depends on what timeLimit
		// held before.
		this.timeLimit += 6000;
		int courseTime = 0;
		// Sums column 1 of all checkpoints; a sum of 1500 gives each car (1500 + 500) / 10 = 200
		// as its first startRecording argument.
		for (int i = 0; i < TrackMap.getCheckpoints(track).length; ++i) {
			courseTime += TrackMap.getCheckpoints(track)[i][1];
		}
		for (int i = 0; i < this.cars.length; ++i) {
			Car car = this.cars[i];
			// Unlike the camera loops, this loop walks the whole array and skips empty slots.
			if (car == null) continue;
			Car.setVisible(this.cars[i], true);
			car.startRecording((courseTime + 500) / 10, 4, -1);
			Car.setSteerable(car, true);
			Car.setCollidable(car, true);
			Car.setControllable(car, true);
			Car.setAnimated(car, true);
		}
		// Must follow the placement above, because every shot reads cars[0]'s position, direction
		// and track position.
		this.updateCameraShot(this.cameraView, 0);
		this.showHud = true;
		this.dirty = true;
		this.skidPlaying = false;
		this.skidCooldown = 0;
		this.skidSound = -1;
		this.skidCandidate = -1;
		this.skidFrames = 0;
		TrackMap.setArrows(this.track, 0);
		TrackMap.setDrawOffset(this.track, 0);
		this.driftFrames = 0;
		this.camera_X0 = 0;
		this.camera_Y0 = 0;
		this.soundId = -1;
		// Clears the cell table before the single start cell is added; its y argument is 70 pixels
		// above the vertical middle of the view.
		this.clearEffects();
		this.addEffect(-1, 38, 2, -1, (GameMain.viewHeight >> 1) - 40 - 30, 28, 32, 522);
		// Set only in stage 0 of modes 0 and 2; in every other case the flag keeps its
		// previous value.
		if (this.mode == 2 && this.stageIndex == 0 || this.mode == 0 && this.stageIndex == 0) {
			this.track.showGuide = true;
		}
		this.track.viewSegment = 0;
		this.track.cachedSegment = -1;
		this.camera_angle = 0;
	}

	/**
	 * Gives the lead car flag group 48 and the second car 48, or 0 in modes 1 and 2.
	 * placeCars tests bit 0x20 of the second car's flags, so clearing them in those modes
	 * puts both cars at the same placement offset.
	 */
	private void applyCarFlags() {
		int leadFlags = 48;
		int secondFlags = 48;
		switch (this.mode) {
			case 1: {
				secondFlags = 0;
				break;
			} case 2: {
				secondFlags = 0;
				break;
			}
			default:
				break;
		}
		if (this.cars[1] != null) {
			this.cars[1].flags = secondFlags;
		}
		if (this.cars[0] != null) {
			this.cars[0].flags = leadFlags;
		}
	}

	/**
	 * Places both cars at nodeIdx with zero for both placement arguments.
	 */
	private void parkCars(int nodeIdx) {
		this.placeCars(nodeIdx, Car.PARKED, Car.PARKED);
	}

	/**
	 * Places the cars at node nodeIdx. Each car loses its
	 * node, offset, speed and active state and is passed to placeNode, cars[0] with leadDriveMode and
	 * cars[1] with secondDriveMode. The rig is reset after placement, and cars[0] must be non-null.
	 */
	private void placeCars(int nodeIdx, int leadDriveMode, int secondDriveMode) {
		this.applyCarFlags();
		Car car = this.cars[0];
		Car car1 = this.cars[1];
		// With a second car whose flags hold 0x20 (as group 48 does), cars[1] gets offset +150 and
		// cars[0] gets -150; otherwise both get 0.
		boolean centred = false;
		if (car1 == null) {
			centred = true;
		} else if ((car1.flags & 0x20) == 0) {
			centred = true;
		}
		if (car1 != null) {
			car1.resetSegment = -1;
			car1.offset = 0;
			car1.active = false;
			car1.speed = 0;
			this.placeNode(this.cars[1], nodeIdx, secondDriveMode, null, centred ? 0 : 150);
		}
		car.resetSegment = -1;
		car.offset = 0;
		car.active = false;
		car.speed = 0;
		this.placeNode(this.cars[0], nodeIdx, leadDriveMode, null, centred ? 0 : -150);
		this.cameraRef.resetState();
	}

	/**
	 * Builds one camera view for shot: -1 a roadside view, -2 and -3 the segment-driven follow
	 * camera, -4 a chase view at the rig's current height, 0 to 2 three car-relative views. Each
	 * case moves track.cameraOrigin, rewrites both cars' translations relative to it and aims the
	 * rig with points relative to the origin. value is not read.
	 */
	private void updateCameraShot(int shot, int value) {
		Car car = this.cars[0];
		Vec3 flatDir = new Vec3();
		// Recorded before the switch; shots -2 and -3 overwrite it inside updateFollowCamera.
		this.segmentRef = car.segment;
		this.animating = true;
		switch (shot) {
			case -1: {
				this.animating = false;
				Vec3 heading = this.track.getDirection(car.segment, 1);
				Vec3 roadPoint = this.track.getDirection(car.segment, 0);
				// Lifts the origin 100 fixed-point units (100/4096) above the road point.
				roadPoint.y += 0.024414062f;
				int distance = 480;
				this.track.cameraOrigin.x = roadPoint.x;
				this.track.cameraOrigin.y = roadPoint.y;
				this.track.cameraOrigin.z = roadPoint.z;
				int i = 0;
				while (i < 2) {
					if (this.cars[i] != null) {
						float[] world = new float[16];
						// M3G returns the matrix in row-major order, so elements 3, 7 and 11 are
						// the translation; only those change and the rotation stays as it was.
						this.cars[i].transform.get(world);
						world[3] = this.cars[i].position.x - this.track.cameraOrigin.x;
						world[7] = this.cars[i].position.y - this.track.cameraOrigin.y;
						world[11] = this.cars[i].position.z - this.track.cameraOrigin.z;
						this.cars[i].transform.set(world);
					}
					++i;
				}
				this.cameraRef.setOrigin(0.009765625f, 4.8828125f, 85.0f);
				roadPoint.x = 0.0f;
				roadPoint.y = 0.0f;
				roadPoint.z = 0.0f;
				// The first point lies 480 units along the getDirection kind 1 vector and 110
				// units up; the second point is the origin itself.
				int dx = (int)(heading.x * 4096.0f) * distance >> 12;
				int dz = (int)(heading.z * 4096.0f) * distance >> 12;
				this.cameraRef.setSegment(roadPoint.x + dx / 4096.0f, roadPoint.y + 0.026855469f, roadPoint.z + dz / 4096.0f, roadPoint.x, roadPoint.y, roadPoint.z);
				break;
			}
			// Falls through into -3 after clearing the preset and the segment, so the follow
			// camera starts again at segment 1 as a new zone.
			case -2: {
				this.cameraPreset = 0;
				this.segmentIndex = -1;
			}
			case -3: {
				try {
					this.updateFollowCamera(car.segment);
					// Hides the lead car only under preset 3; an exception from the follow camera
					// is printed and swallowed, and the frame carries on.
					Car.setVisible(car, this.cameraPreset != 3);
					break;
				} catch (Exception ex) {
					ex.printStackTrace();
					break;
				}
			}
			case -4: {
				Vec3 carDir = car.direction;
				Vec3 carPos = new Vec3();
				carPos.x = car.position.x;
				carPos.y = car.position.y;
				carPos.z = car.position.z;
				// rigHeight is the rig's current height in fixed point; when the car's height above
				// the origin plus 700 exceeds it, the height rises by 10 units on that frame.
				int rigHeight = (int)(this.cameraRef.position.y * 4096.0f);
				int car_y = (int)((car.position.y - this.track.cameraOrigin.y) * 4096.0f);
				this.cameraRef.setOrigin(0.061035156f, 4.8828125f, 85.0f);
				this.track.cameraOrigin.x = carPos.x;
				this.track.cameraOrigin.y = carPos.y;
				this.track.cameraOrigin.z = carPos.z;
				int idx = 0;
				while (idx < 2) {
					if (this.cars[idx] != null) {
						float[] world = new float[16];
						this.cars[idx].transform.get(world);
						world[3] = this.cars[idx].position.x - this.track.cameraOrigin.x;
						world[7] = this.cars[idx].position.y - this.track.cameraOrigin.y;
						world[11] = this.cars[idx].position.z - this.track.cameraOrigin.z;
						this.cars[idx].transform.set(world);
					}
					++idx;
				}
				carPos.x = 0.0f;
				carPos.y = 0.0f;
				carPos.z = 0.0f;
				// The first point trails 530 units behind the car along its direction, the second
				// is 200 units above the car, and the roll is speed / -4.
				int dx = (int)(carDir.x * 4096.0f) * 530 >> 12;
				int dz = (int)(carDir.z * 4096.0f) * 530 >> 12;
				this.cameraRef.setSegmentRotated(carPos.x - dx / 4096.0f, (rigHeight + (car_y + 700 > rigHeight ? 10 : 0)) / 4096.0f, carPos.z - dz / 4096.0f, carPos.x, carPos.y + 0.048828125f, carPos.z, car.speed / -4);
				break;
			}
			case 0: {
				Vec3 carDir = car.direction;
				Vec3 carPos = car.position;
				int forwardOffset = 350;
				int distance = 710;
				flatDir.x = carDir.x;
				flatDir.z = carDir.z;
				flatDir.y = 0.0f;
				flatDir.normalize();
				// The origin lies 350 units ahead of the car and 60 units up; position.x 1.0 and
				// direction.x 0.5 give car_x = 4096 + (2048 * 350 >> 12) = 4270.
				int car_x = (int)(carPos.x * 4096.0f) + ((int)(carDir.x * 4096.0f) * forwardOffset >> 12);
				int car_z = (int)(carPos.z * 4096.0f) + ((int)(carDir.z * 4096.0f) * forwardOffset >> 12);
				int car_y = (int)(carPos.y * 4096.0f) + 60;
				// The heading is flattened and normalized, so the 710-unit backward offset stays
				// level on slopes; the first point is also 125 units up, and the roll is speed /
				// 3.
				int dx = (int)(flatDir.x * 4096.0f) * -distance >> 12;
				int dz = (int)(flatDir.z * 4096.0f) * -distance >> 12;
				int dy = 125;
				this.cameraRef.setOrigin(0.012207031f, 4.8828125f, 85.0f);
				this.track.cameraOrigin.x = car_x / 4096.0f;
				this.track.cameraOrigin.y = car_y / 4096.0f;
				this.track.cameraOrigin.z = car_z / 4096.0f;
				int idx = 0;
				while (idx < 2) {
					if (this.cars[idx] != null) {
						float[] world = new float[16];
						this.cars[idx].transform.get(world);
						world[3] = this.cars[idx].position.x - this.track.cameraOrigin.x;
						world[7] = this.cars[idx].position.y - this.track.cameraOrigin.y;
						world[11] = this.cars[idx].position.z - this.track.cameraOrigin.z;
						this.cars[idx].transform.set(world);
					}
					++idx;
				}
				int targetZ = 0;
				int targetY = 0;
				int targetX = 0;
				this.cameraRef.setSegmentRotated((targetX + dx) / 4096.0f, (targetY + dy) / 4096.0f, (targetZ + dz) / 4096.0f, targetX / 4096.0f, targetY / 4096.0f, targetZ / 4096.0f, car.speed / 3);
				break;
			}
			case 1: {
				Vec3 carDir = car.direction;
				Vec3 carPos = new Vec3();
				carPos.x = car.position.x;
				carPos.y = car.position.y;
				carPos.z = car.position.z;
				// Cases 1 and 2 call computeGridSize here where the other cases call setOrigin.
				this.computeGridSize(0.012207031f, 4.8828125f, 85.0f);
				int rigWeight = 2;
				this.track.cameraOrigin.x = carPos.x;
				this.track.cameraOrigin.y = carPos.y;
				this.track.cameraOrigin.z = carPos.z;
				int idx = 0;
				while (idx < 2) {
					if (this.cars[idx] != null) {
						float[] world = new float[16];
						this.cars[idx].transform.get(world);
						world[3] = this.cars[idx].position.x - this.track.cameraOrigin.x;
						world[7] = this.cars[idx].position.y - this.track.cameraOrigin.y;
						world[11] = this.cars[idx].position.z - this.track.cameraOrigin.z;
						this.cars[idx].transform.set(world);
					}
					++idx;
				}
				carPos.x = 0.0f;
				carPos.y = 0.0f;
				carPos.z = 0.0f;
				// Blend the new eye height with the camera's current height
				int eyeHeight = (((int)(carPos.y * 4096.0f) + 100) * (10 - rigWeight) + (int)(this.cameraRef.position.y * 4096.0f) * rigWeight) / 10;
				// The second point is 500 units ahead along the car's direction and 100 units
				// above the origin.
				int dx = (int)(carDir.x * 4096.0f) * 500 >> 12;
				int dz = (int)(carDir.z * 4096.0f) * 500 >> 12;
				this.cameraRef.setSegment(carPos.x, eyeHeight / 4096.0f, carPos.z, carPos.x + dx / 4096.0f, carPos.y + 0.024414062f, carPos.z + dz / 4096.0f);
				break;
			}
			case 2: {
				Vec3 carDir = car.direction;
				Vec3 carPos = new Vec3();
				// Speed pushes the second point further ahead and lower: speed 80 gives lookAhead
				// 680 and lookHeight 60, and speed 200 brings the height to 0. The first point sits
				// 500 units behind and 300 up, and the roll is speed / 4.
				int absSpeed = this.abs(car.speed);
				int lookAhead = 600 + absSpeed;
				int baseElevation = 100;
				int lookHeight = baseElevation - (absSpeed >> 1);
				carPos.x = car.position.x;
				carPos.y = car.position.y;
				carPos.z = car.position.z;
				this.computeGridSize(0.012207031f, 3.6621094f, 85.0f);
				this.track.cameraOrigin.x = carPos.x;
				this.track.cameraOrigin.y = carPos.y;
				this.track.cameraOrigin.z = carPos.z;
				int idx = 0;
				while (idx < 2) {
					if (this.cars[idx] != null) {
						float[] world = new float[16];
						this.cars[idx].transform.get(world);
						world[3] = this.cars[idx].position.x - this.track.cameraOrigin.x;
						world[7] = this.cars[idx].position.y - this.track.cameraOrigin.y;
						world[11] = this.cars[idx].position.z - this.track.cameraOrigin.z;
						this.cars[idx].transform.set(world);
					}
					++idx;
				}
				carPos.x = 0.0f;
				carPos.y = 0.0f;
				carPos.z = 0.0f;
				int dx = (int)(carDir.x * 4096.0f) * 500 >> 12;
				int dz = (int)(carDir.z * 4096.0f) * 500 >> 12;
				int aheadX = (int)(carDir.x * 4096.0f) * lookAhead >> 12;
				int aheadZ = (int)(carDir.z * 4096.0f) * lookAhead >> 12;
				this.cameraRef.setSegmentRotated(carPos.x - dx / 4096.0f, carPos.y + 0.07324219f, carPos.z - dz / 4096.0f, carPos.x + aheadX / 4096.0f, carPos.y + lookHeight / 4096.0f, carPos.z + aheadZ / 4096.0f, car.speed / 4);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Picks a camera segment from the track's table for carSegment and applies it. Each row has a
	 * type in column 0 and a track segment range in columns 1 and 2; the type decides how the other
	 * columns are read. A change of segment resets the rig and rebuilds the segment's start state.
	 * Otherwise the stored focusPoint is reused and eased from frame to frame.
	 */
	private void updateFollowCamera(int carSegment) {
		this.segmentRef = carSegment;
		this.animating = false;
		if (this.focusPoint == null) {
			this.focusPoint = new Vec3();
		}
		int idx;
		// With no segment yet, segment 1 is forced; preset 1 pins segment 0; presets 2 to 4 leave
		// the segment table alone.
		if (this.segmentIndex < 0) {
			idx = 1;
		} else if (this.cameraPreset == 1) {
			idx = 0;
		} else {
			if (this.cameraPreset == 2) {
				this.updateCameraShot(0, 0);
				return;
			}
			if (this.cameraPreset == 3) {
				this.updateCameraShot(1, 0);
				return;
			}
			if (this.cameraPreset == 4) {
				this.updateCameraShot(2, 0);
				return;
			}
			idx = this.segmentIndex;
			// Look ahead for the camera segment that covers the car's segment
			if (TrackMap.getCameraSegments(this.track)[idx][1] > carSegment || TrackMap.getCameraSegments(this.track)[idx][2] < carSegment) {
				// Only later rows are searched; if none of them covers carSegment, idx stays on the
				// current segment.
				int j = idx + 1;
				while (j < TrackMap.getCameraSegments(this.track).length) {
					int[] seg = TrackMap.getCameraSegments(this.track)[j];
					if (seg[1] <= carSegment && carSegment <= seg[2]) {
						idx = j;
						break;
					}
					++j;
				}
			}
			// Segment 2 takes over whenever its range covers carSegment, even after a match was
			// found above.
			if (TrackMap.getCameraSegments(this.track)[2][1] <= carSegment && TrackMap.getCameraSegments(this.track)[2][2] >= carSegment) {
				idx = 2;
			}
		}
		boolean newZone = idx != this.segmentIndex;
		int[] info = TrackMap.getCameraSegments(this.track)[idx];
		Car car = this.cars[0];
		if (newZone) {
			this.segmentIndex = idx;
			this.cameraRef.resetState();
		}
		// A null row leaves only the rig reset done above.
		if (info == null) {
			return;
		}
		switch (info[0]) {
			case 0: 
			case 1: {
				// Types 0 and 1: column 3 is a track position and columns 4 to 6 a fixed-point
				// offset for the anchor, column 7 a weight and column 8 a mode.
				int weight = info[7];
				Vec3 eye = new Vec3();
				Vec3 target = new Vec3();
				if (newZone) {
					this.focusPoint = this.track.getDirection(info[3], 0);
					this.focusPoint.x = this.focusPoint.x + info[4] / 4096.0f;
					this.focusPoint.y = this.focusPoint.y + info[5] / 4096.0f;
					this.focusPoint.z = this.focusPoint.z + info[6] / 4096.0f;
					this.cameraRef.setOrigin(0.024414062f, 4.8828125f, 85.0f);
				}
				// y uses a shift of 8 where x and z use 9, so the offset counts twice as much
				// vertically: direction 0.5 and offset 10 give 40 on x but 80 on y.
				int car_x = (int)(car.basePosition.x * 4096.0f) + ((int)(car.direction.x * 4096.0f) * car.offset >> 9);
				int car_y = (int)(car.basePosition.y * 4096.0f) + ((int)(car.direction.y * 4096.0f) * car.offset >> 8);
				int car_z = (int)(car.basePosition.z * 4096.0f) + ((int)(car.direction.z * 4096.0f) * car.offset >> 9);
				int focus_x = (int)(this.focusPoint.x * 4096.0f);
				int focus_y = (int)(this.focusPoint.y * 4096.0f);
				int focus_z = (int)(this.focusPoint.z * 4096.0f);
				// Mode 0 holds the focus weight units short of the car on the anchor-to-car line,
				// and mode 1 moves it weight units from the anchor toward the car. With the car at
				// 4096 and the anchor at 0 on x, weight 1024 gives 3072 and 1024. Skipping equal
				// points keeps normalize off a zero vector.
				if (weight != 0 && (focus_x != car_x || focus_y != car_y || focus_z != car_z)) {
					Vec3 toCar = new Vec3((car_x - focus_x) / 4096.0f, (car_y - focus_y) / 4096.0f, (car_z - focus_z) / 4096.0f);
					toCar.normalize();
					int dx = (int)(toCar.x * 4096.0f) * weight >> 12;
					int dy = (int)(toCar.y * 4096.0f) * weight >> 12;
					int dz = (int)(toCar.z * 4096.0f) * weight >> 12;
					if (info[8] == 0) {
						focus_x = car_x - dx;
						focus_y = car_y - dy;
						focus_z = car_z - dz;
					} else {
						focus_x += dx;
						focus_y += dy;
						focus_z += dz;
					}
				}
				// In mode 1 segmentRef is pinned to the anchor's track position.
				if (info[8] == 1) {
					this.segmentRef = info[3];
				}
				eye.x = focus_x / 4096.0f;
				eye.y = focus_y / 4096.0f;
				eye.z = focus_z / 4096.0f;
				// The focus point becomes the origin, and the second point is the car's offset
				// from it.
				target.x = (car_x - focus_x) / 4096.0f;
				target.y = (car_y - focus_y) / 4096.0f;
				target.z = (car_z - focus_z) / 4096.0f;
				this.track.cameraOrigin.x = eye.x;
				this.track.cameraOrigin.y = eye.y;
				this.track.cameraOrigin.z = eye.z;
				int i = 0;
				while (i < 2) {
					if (this.cars[i] != null) {
						float[] world = new float[16];
						this.cars[i].transform.get(world);
						world[3] = this.cars[i].position.x - this.track.cameraOrigin.x;
						world[7] = this.cars[i].position.y - this.track.cameraOrigin.y;
						world[11] = this.cars[i].position.z - this.track.cameraOrigin.z;
						this.cars[i].transform.set(world);
					}
					++i;
				}
				eye.x = 0.0f;
				eye.y = 0.0f;
				eye.z = 0.0f;
				this.cameraRef.setSegment(eye.x, eye.y, eye.z, target.x, target.y, target.z);
				break;
			}
			case 2: {
				// Type 2: column 3 is a distance scale, 4 a height target and 5 an angle where
				// 4096 is a full turn, so 1024 gives 90 degrees; column 6 is the easing factor.
				int weight = info[3];
				if (newZone) {
					Vec3 heading = this.track.getDirection(car.segment, 1);
					this.rotation = new Transform();
					this.rotation.setIdentity();
					this.rotation.postRotate(info[5] % 4096 * 360 / 4096.0f, 0.0f, 1.0f, 0.0f);
					this.focusPoint.x = heading.x;
					this.focusPoint.y = heading.y;
					this.focusPoint.z = heading.z;
					float[] p = new float[]{this.focusPoint.x, this.focusPoint.y, this.focusPoint.z, 1.0f};
					this.rotation.transform(p);
					this.focusPoint.set(p[0], p[1], p[2]);
					// The rotated point is scaled by weight / 4096; the first zoom argument is
					// capped at 100 units, so weight 80 gives 60.
					this.focusPoint.x = ((int)(this.focusPoint.x * 4096.0f) * weight >> 12) / 4096.0f;
					this.focusPoint.y = ((int)(this.focusPoint.y * 4096.0f) * weight >> 12) / 4096.0f;
					this.focusPoint.z = ((int)(this.focusPoint.z * 4096.0f) * weight >> 12) / 4096.0f;
					int zoomDist = this.min(100, weight * 3 / 4);
					this.cameraRef.setOrigin(zoomDist / 4096.0f, 4.8828125f, 85.0f);
				}
				Vec3 rotatedDir = new Vec3();
				rotatedDir.x = car.direction.x;
				rotatedDir.y = car.direction.y;
				rotatedDir.z = car.direction.z;
				float[] p = new float[]{rotatedDir.x, rotatedDir.y, rotatedDir.z, 1.0f};
				// Uses the rotation built when this segment started.
				this.rotation.transform(p);
				rotatedDir.set(p[0], p[1], p[2]);
				// Flattened to the ground plane; a vertical heading leaves a zero vector, which is
				// not normalized and gives dx = dz = 0.
				rotatedDir.y = 0.0f;
				if (rotatedDir.x != 0.0f || rotatedDir.z != 0.0f) {
					rotatedDir.normalize();
				}
				int easing = info[6];
				int targetHeight = info[4];
				int dx = (int)(rotatedDir.x * 4096.0f) * weight >> 12;
				int dz = (int)(rotatedDir.z * 4096.0f) * weight >> 12;
				// Ease the focus point towards the rotated heading
				int eyeX = dx + (((int)(this.focusPoint.x * 4096.0f) - dx) * easing >> 12);
				this.focusPoint.x = eyeX / 4096.0f;
				int eyeZ = dz + (((int)(this.focusPoint.z * 4096.0f) - dz) * easing >> 12);
				this.focusPoint.z = eyeZ / 4096.0f;
				// Read as (targetHeight + y) >> 1, so the height moves halfway to the height target
				// on each frame: a target of 200 and a height of 100 give 150.
				int eyeY = targetHeight + (int)(this.focusPoint.y * 4096.0f) >> 1;
				this.focusPoint.y = eyeY / 4096.0f;
				Vec3 pos = new Vec3();
				pos.x = car.position.x;
				pos.y = car.position.y;
				pos.z = car.position.z;
				this.track.cameraOrigin.x = pos.x;
				this.track.cameraOrigin.y = pos.y;
				this.track.cameraOrigin.z = pos.z;
				int i = 0;
				while (i < 2) {
					if (this.cars[i] != null) {
						float[] world = new float[16];
						this.cars[i].transform.get(world);
						world[3] = this.cars[i].position.x - this.track.cameraOrigin.x;
						world[7] = this.cars[i].position.y - this.track.cameraOrigin.y;
						world[11] = this.cars[i].position.z - this.track.cameraOrigin.z;
						this.cars[i].transform.set(world);
					}
					++i;
				}
				pos.x = 0.0f;
				pos.y = 0.0f;
				pos.z = 0.0f;
				// The focus point is passed first and the car-centred origin second, with roll
				// speed / 3.
				this.cameraRef.setSegmentRotated(this.focusPoint.x, this.focusPoint.y, this.focusPoint.z, pos.x, pos.y, pos.z, car.speed / 3);
				break;
			}
			default:
				break;
		}
	}
}
