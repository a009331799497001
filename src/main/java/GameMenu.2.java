/*
 * Declares state only, with no behaviour beyond an empty constructor: fixed lookup tables of
 * bytes, shorts and ints, string arrays that start as null, counters, cursor and HUD values, short
 * scratch buffers and an M3G Background. Because no method here reads or writes these fields,
 * every value comes from the field initializers, which run each time an instance is created.
 * Several numeric tables continue one another's numbering, as noted on each table. The mask tables
 * share the same single-bit values.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;

public class GameMenu implements GameScreen
{

    /**
     * Public and starts at Java's default of 0.
     */
    public int selectedIndex;

    /**
     * Holds 0 to 10 once each but not in order, because 10 sits between 5 and 6. Position 6 yields
     * 10, and positions 7 to 10 yield 6 to 9.
     */
    final int[] levels = {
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

    String[] menuItems = null;
    String[] labelsA = null;
    String[] labelsB = null;
    int levelIndex = 0;

    /**
     * Static, so it is one value shared by every instance, and a write through any instance is
     * seen by all of them.
     */
    public static int centerX = 0;

    int phase = 0;
    private String names[] = null;

    /**
     * Five rows of four consecutive numbers, so row r, column c holds 4*r + c; for example, row 3,
     * column 2 is 14. Every value stays far below the byte limit of 127.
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

    private String[][] frameNames = null;
    private String[] listItems = null;
    private String[][] rules = null;
    private String[][] optionsB = null;
    private String[][] extras = null;

    /**
     * Its thirteen values run 20 to 32, picking up where scriptTable ends at 19.
     */
    private final byte paletteBytesA[] =
    {
        20, 21, 22, 23, 24, 25, 26, 
        27, 28, 29, 30, 31, 32
    };

    /**
     * Its twenty-four values run 33 to 56, continuing from paletteBytesA, so element i is 33 + i.
     */
    private final byte paletteBytesB[] =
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
    private final short segmentTable[][] =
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

    private String[][] chapters = null;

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
    private Car[] carModels = new Car[7];

    private int counters[] = new int[3];
    private Scene loader = null;

    /**
     * Index 0 gives "0" and index 1 gives "1", so an int known to be 0 or 1 maps straight to its
     * digit text.
     */
    private final String binaryLabels[] = 
    {
        "0", "1"
    };

    String[] hints = null;
    int extent = 0;

    /**
     * These four constants hold 0 to 3 in sequence, not measured sizes.
     */
    final int screenWidth = 0;
    final int screenHeight = 1;
    final int centerX2 = 2;
    final int centerY = 3;

    int[] frameCounts = null;
    int[][][] animFrames = null;
    int listScroll = 0;
    int introDone = 0;
    int repeatCount = 0;
    int phase2 = 0;
    
    int hudX = 120;
    int hudY = 20;
    int steerDirection = 0;
    int replayMode = 1;
    
    int animFrame = 1;
    int phaseCounter = 0;
    int endFlag = 0;
    int idleFrames = 0;
    int subIndex = 0;
    
    int hudY2 = 0;
    int hudAlpha = 0;
    
    Background background = new Background();

    public int state = 0;
    
    /**
     * Two runs of constants that each restart at 0: slotLimitSlot and maxSlotsSlot hold 0 and 1,
     * while startSlotSlot through slotBaseSlot hold 0 to 3.
     */
    private final int slotLimitSlot = 0;
    private final int maxSlotsSlot = 1;
    private int difficulty = 0;
    private final int startSlotSlot = 0;
    private final int endSlotSlot = 1;
    private final int slotStepSlot = 2;
    private final int slotBaseSlot = 3;
    
    /**
     * Has 43 rows of differing lengths, so any reader must use the length of the row it is
     * reading. Each row begins with a value from 0 to 2 and a flag of 0 or 1, then runs in pairs
     * whose last second member is 0. When the flag is 1, the first members of the pairs descend,
     * as in row 1 going from 704 down to 13. When the flag is 0, they ascend. Rows 9 to 18 carry
     * -1 in their middle pair. Unlike its neighbours, this table is not final.
     */
    private short[][] cellTableA =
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
    private final short carTable[][] =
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
    private final short bitWidths[][] =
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
    private final short cameraKeys[][] =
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
     * Column 0 runs 19 to 42, continuing from cameraKeys. Column 1 is 0 in the first twelve rows
     * and 1 in the last twelve, and column 2 is nonzero only where column 1 is 0. The largest
     * value, 22360, still fits in a short.
     */
    private final short bonusTable[][] =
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
     * Holds bit values also found in bitMasks, plus a 0 at index 2 and 32768 at both indices 3 and
     * 5. The 0 entry adds nothing when ORed, and ANDing any value with it always gives 0.
     */
    private int[] actionMasks = {8192, 16384, 0, 32768, 4096, 32768, 65536};
    
    int currentSide = -1;
    int cursorY = 0;
    private int flashTimer = 0;
    private int stepCount = 0;
    private int pending = 0;
    private int hintValue = 0;
    private int cameraSpeed = 0;
    private int resetFlag = 0;
    
    private String[][] aboutLines = null;
    
    /**
     * Ascends, with consecutive entries differing by 1, 4, 3 and 3.
     */
    private int[] indexSteps = new int[] {0, 1, 5, 8, 11};
    private String[] creditsA = null;
    private String[] altMenuItems = null;
    private int tableCount = 1;
    
    private Scene cameraRef = null;
    private Track track = null;
    
    private Track[] itemsA = null;
    private Car[] cars = new Car[2];
    private Car[] carPair = null;
    
    boolean active = false;
    int dialogType = 0;
    int flashCount = 0;
    
    private String[] actionLabels = null;
    private String[] leftLabels = null;
    
    /**
     * The constants in the groups below repeat values across groups: spriteHeight and atlasHeight
     * both hold 3, and hitboxBottom, gridStep and reflectionSize all hold 0.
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
    
    private String[] modeNames = null;
    
    /**
     * A single row holding the same six values as actionMasks less one of its two 32768 entries,
     * with the order changed after index 2.
     */
    private final int[][] paletteIndex = new int[][] {
        {8192, 16384, 0, 65536, 4096, 32768}
    };
    
    int tileSize = 0;
    /**
     * Equals 1/4096, so multiplying by it is the same as dividing by 4096; for example, 8192
     * becomes 2.0F.
     */
    float scaleFactor = 0.00024414062F;
    
    Image image = null;
    int imageIndex = 0;
    
    /**
     * Every instance allocates 1560 + 768 + 384 + 1560 = 4272 zeroed shorts here, which comes to
     * 8544 bytes. bufferMedium is exactly twice the length of bufferSmall.
     */
    short[] bufferLarge = new short[1560];
    short[] bufferMedium = new short[768];
    short[] bufferSmall = new short[384];
    short[] bufferLargeAlt = new short[1560];
    
    /**
     * Starts at -1, while loadedId starts at 0, so the two begin unequal.
     */
    int soundId = -1;
    int loadedId = 0;

    private final int meshSlotA = 8;
    /**
     * 255 is the largest value an unsigned byte can hold.
     */
    private final int meshSlotB = 255;
    int meshCount = 0;
    int meshIndex = 0;
    public int meshSize = 0;
    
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
     * These start at -1, a value no array index can take, whereas slotBase starts at 0.
     */
    int iconA = -1;
    int iconAKind = -1;
    int iconB = -1;
    int iconBId = -1;
    int slotV = -1;
    
    int iconC = -1;
    int iconD = -1;
    int slotY = -1;
    int slotBase = 0;
    
    /**
     * All five byte buffers and the six cell arrays below have length 6, so one index from 0 to 5
     * reaches matching entries in each.
     */
    byte[] byteBufferA = new byte[6];
    byte[] byteBufferB = new byte[6];
    byte[] byteBufferC = new byte[6];
    byte[] byteBufferD = new byte[6];
    byte[] byteBufferE = new byte[6];
    
    int[] cellTimer = new int[6];
    int[] cellX = new int[6];
    int[] cellY = new int[6];
    int[] cellH = new int[6];
    int[] cellParam = new int[6];
    int[] cellW = new int[6];
    
    /**
     * Row i of cellOffX and of cellOffY each holds six further ints, all starting at 0.
     */
    int[][] cellOffX = new int[6][6];
    int[][] cellOffY = new int[6][6];

    /**
     * The body is empty, so construction consists only of the field initializers, which run in
     * textual order before this body. Each new instance therefore rebuilds every table, buffer and
     * Background, while the static centerX stays shared.
     */
    public GameMenu()
    {
    }
}
