/*
 * Holds the state of a GameScreen implementation as fields only: counters, timers, flags, lookup
 * tables, text arrays, and references to Car, Track, Loader and Point objects, plus an M3G
 * Background and Transform and LCDUI Images. Static fields keep values that every instance shares,
 * such as view and screen sizes, a best score, a demo index and cached images, while instance
 * fields belong to one screen. Many final fields have no initializer, so Java requires every
 * constructor to assign each of them exactly once before it returns.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;

public class GameMenu implements GameScreen {

	/**
	 * Starts at 255, with alphaMin at 0 as the lower value; both are plain ints, so nothing in
	 * these declarations keeps alpha between them.
	 */
	int alpha = 255;
	int alphaMin = 0;

	/**
	 * Static, so one copy is shared by every GameMenu and can be read as GameMenu.viewWidth
	 * without an instance; like all int fields they hold 0 until some code assigns them.
	 */
	public static int viewWidth;
	public static int viewHeight;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static int clipX;
	public static int clipY;
	public static int bottomY;
	public static int bestScore;
	public int mode2;
	public int cellHalf;
	public Random random;
	public int phase4;
	/**
	 * Given explicit starting values: dirty2 and gameOver begin false, difficulty2 begins at 2 and
	 * active2 begins true.
	 */
	public boolean dirty2 = false;
	public boolean gameOver = false;
	public int difficulty2 = 2;
	public boolean active2 = true;
	String[] labels = null;
	/**
	 * Final with no initializer, so it must be definitely assigned once in each constructor; only
	 * the reference is fixed, and the array contents can still change.
	 */
	final int[] levels2;
	String[] menuItems;
	String[] labelsA;
	String[] labelsB;
	int levelIndex;
	int phase;
	private String[] names;
	private final byte[][] scriptTable;
	private String[][] frameNames;
	/**
	 * Static, so the demo index and the message and demo tables are shared by all instances and
	 * survive when a new GameMenu is created.
	 */
	static int demoIndex = 0;
	static String[] messages = null;
	static String[][] demoData = null;
	private String[] listItems;
	private String[][] rules;
	private String[][] optionsB;
	private String[][] extras;
	private final byte[] paletteBytesA;
	private final byte[] paletteBytesB;
	private final short[][] segmentTable;
	private int selectedIndex;
	private int[] choiceIndices;
	private int subState;
	private boolean confirmed;
	private String[][] chapters;
	private final int[] bitMasks;
	private Car[] carModels;
	private int[] counters;
	private Loader loader;
	private int messageTimer;
	private int pauseTimer;
	private int countdown;
	private int stageCount;
	private int idleTimer;
	private int cursorRow;
	private int carSelect;
	private int selIndex;
	private int modeSelect;
	private int prevCarSelect;
	private int otherIndex;
	private int altIndex;
	public String[] optionTexts;
	private int arrowFlags;
	private int pageIndex;
	private int rowIndex;
	private final String[] binaryLabels;
	private String archiveTitle;
	private String[][] archiveNames;
	private int archiveCursor;
	private byte[] demoBytes;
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
	 * The four box bounds are final, so they are fixed once construction ends and cannot follow
	 * later changes to the static screen sizes.
	 */
	final int boxLeft;
	final int boxTop;
	final int boxWidth;
	final int boxHeight;
	int[] rowValues;
	int[][][] layoutTable;
	int layoutRow;
	int layoutCol;
	boolean layoutReady;
	int confirmIndex;
	// "Yes" / "No" choice labels
	static String[] yesNo = {"\u662f", "\u5426"};
	/**
	 * Holds the outcome of the yes/no choice above; it starts at 0 like any int field.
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
	 * An M3G Background, null until assigned.
	 */
	Background background;
	private int[][] stageBlocks;
	private byte[] cooldowns;
	private int[][] laneRows;
	private int[] bitmaskRow;
	private byte[] flagsB;
	private int[] colors;
	private int[] levels;
	private int checkpoint;
	public int phase3;
	private int scoreCursor;
	private int[] scores;
	private int cellCount;
	/**
	 * The slot limits, bounds and step are final, so each is set once per instance during
	 * construction and stays constant for that instance's lifetime.
	 */
	private final int slotLimit;
	private final int maxSlots;
	private int difficulty;
	private final int startSlot;
	private final int endSlot;
	private final int slotStep;
	private final int slotBase2;
	private int gearIndex;
	private int cellWidth;
	private int alertMode;
	private int viewMode;
	private short[][] cellTableA;
	private final short[][] carTable;
	private final short[][] bitWidths;
	private final short[][] cameraKeys;
	private final short[][] bonusTable;
	private int tick;
	private int[] actionMasks;
	private int targetIndex;
	private int playerIndex;
	private int mode;
	private int replayMode2;
	private int animPhase;
	private int carClass;
	int bonusCount2;
	int flashTimer;
	int stepCount;
	private int pending;
	private int hintValue;
	private int cameraSpeed;
	private int resetFlag;
	private int holdTimer;
	private int waitTicks;
	private int scrollStep;
	private String[][] aboutLines;
	private int[] indexSteps;
	private String[] creditsA;
	private String[] altMenuItems;
	private int tableCount;
	private String[][] levelNames;
	private Loader cameraRef;
	private Track track;
	private Track[] itemsA;
	private Car[] cars;
	private Car[] carPair;
	private int actionFlags;
	private int fadeLevel;
	private int countdown2;
	private String[] dialogLines;
	private int[][] dialogCodes;
	private String[] dialogParts;
	private int dialogKey;
	private int dialogIndex;
	private int dialogPart;
	private boolean isFirstTalk;
	private int blinkTick;
	private boolean hitFlag;
	private int blinkCount;
	private boolean dialogOpen;
	private boolean hudVisible;
	private boolean dirty;
	private int overlayX;
	private int overlayY;
	boolean active;
	int dialogType;
	int flashCount;
	private int dialogSelected;
	private String[] actionLabels;
	private boolean battleOver;
	private int lastSpawn;
	private int nextStep;
	private String[] leftLabels;
	/**
	 * An M3G Transform, which wraps a 4x4 matrix; the field stays null until an object is
	 * assigned.
	 */
	private Transform rotation;
	private Point focusPoint;
	/**
	 * Tile, atlas, frame, sprite, hitbox and grid sizes are all final ints set once per instance
	 * during construction.
	 */
	private final int tileCols;
	private final int tileRows;
	private final int atlasWidth;
	private final int atlasHeight;
	private final int frameWidth;
	private final int frameHeight;
	private final int originX;
	private final int originY;
	private final int spriteWidth;
	private final int spriteHeight;
	private final int hitboxLeft;
	private final int hitboxTop;
	private final int hitboxRight;
	private final int hitboxBottom;
	private final int gridCols;
	private final int gridRows;
	private final int gridStep;
	private final int gridPad;
	private int segmentIndex;
	private int cameraPreset;
	private String[] enemyNames;
	private int enemyCounter;
	private int[] enemyTable;
	private int clockBase;
	private boolean animating;
	private int pendingSound;
	private int shotDuration;
	private int shotStep;
	private int shotPhase;
	private boolean shotDone;
	private int resultSpeed;
	private int bonusTotal;
	private int bonusStep;
	private int isNew;
	private int cameraPitch;
	private int cameraYawTarget;
	private int cameraAngle;
	private int lowTicks;
	private int bottomSlot;
	private int rankScore;
	private String[] modeNames;
	private final int[][] paletteIndex;
	int flashCountUnused;
	float scaleFactor;
	Image image;
	/**
	 * Static and explicitly null, so one Image array is shared by every instance and must be
	 * created before any element is read.
	 */
	static Image[] images = null;
	int imageIndex;
	/**
	 * Each short buffer stays null until an array is allocated for it.
	 */
	short[] bufferLarge;
	short[] bufferMedium;
	short[] bufferSmall;
	short[] bufferLargeAlt;
	int soundId;
	int loadedId;
	/**
	 * The mesh slots are final, while meshCount and meshIndex below stay mutable.
	 */
	private final int meshSlotA;
	private final int meshSlotB;
	int meshCount;
	int meshIndex;
	private int redrawFlag;
	public int meshSize;
	/**
	 * The camera, light, fog, shadow, reflection, blur and glow settings are final ints fixed per
	 * instance during construction.
	 */
	private final int cameraFov;
	private final int cameraNear;
	private final int cameraFar;
	private final int cameraAspect;
	private final int lightCount;
	private final int lightIndex;
	private final int ambientLevel;
	private final int fogStart;
	private final int fogEnd;
	private final int fogDensity;
	private final int shadowLevel;
	private final int shadowSize;
	private final int reflectionLevel;
	private final int reflectionSize;
	private final int blurLevel;
	private final int blurSize;
	private final int glowLevel;
	private final int glowSize;
	int iconA;
	int iconAKind;
	int iconB;
	int iconBId;
	int slotV;
	int iconC;
	int iconD;
	int slotY;
	int iconBTimer;
	int slotBase;
	int lastIconDist;
	int lastIconDist2;
	/**
	 * Each byte buffer is null until an array is assigned.
	 */
	byte[] byteBufferA;
	byte[] byteBufferB;
	byte[] byteBufferC;
	byte[] byteBufferD;
	byte[] byteBufferE;
	/**
	 * These int arrays start null; before indexing, each must be allocated with at least as many
	 * entries as the largest index used.
	 */
	int[] cellTimer;
	int[] cellX;
	int[] cellY;
	int[] cellH;
	int[] cellParam;
	int[] cellW;
	/**
	 * Arrays of int arrays; in Java each row can have its own length, and each row is null until
	 * it is allocated.
	 */
	int[][] cellOffX;
	int[][] cellOffY;
}
