/*
 * Runs an options screen: initialize is a per-frame step that, on state 255, loads images, copies
 * the current settings into choiceIndices and switches to state 1. In state 1 it only counts
 * ticks; in state 2 it saves, stops the sound and returns 1 instead of 7. drawMenu paints only in
 * state 1 and lists five option rows from chapters, with the selected row pulsing. Other helpers
 * step fadeLevel within 0..3 and map a value to a band from 3 down to 0, using bounds stored in
 * columns 3 to 6 of the short tables.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameMenu implements GameScreen {

    int alpha = 0xff;
    int alphaMin = 0;
    public static int viewHeight, centerX, centerY, bottomY;
    public int mode2;
    public Random random;
    public int phase4;
    public int difficulty2 = 0x2;
    public boolean active2 = true;
    String[] labels = null;
    final int[] levels2;
    int levelIndex;

    private int selectedIndex;
    private int[] choiceIndices;
    private int subState;
    private boolean confirmed;
    private String[][] chapters;
    // 1: option screen shown, 2: leaving the option screen, 255: option screen being set up
    public int state;
    private int weather;
    private int lifecount;

    private int alert;
    private int viewMode;
    private final short[][] carTable;
    private final short[][] bitWidths;
    private final short[][] cameraKeys;
    private final short[][] bonusTable;
    private int tick;
    private int fadeLevel;
    int soundId;
    private int redrawFlag;

    /**
     * Returns 7 while the screen stays open and 1 once state is 2. handleOption runs before the
     * switch, so any state change it makes is acted on in this same call.
     */
    private int initialize() {
        int slot = 7;
        handleOption(KeyInput.pressedKeys);
        switch (state) {
            case 255:
                GameMain.setSoftKeyIds(5, 0);

                loadImageSlot(15, "/plate02", true);
                loadImageSlot(12, "/optc", true);

                // The order must match the rows drawn in drawMenu, where row i shows
                // chapters[i][choiceIndices[i] + 1].
                choiceIndices[0] = difficulty2;
                choiceIndices[1] = weather;
                choiceIndices[2] = alert;
                choiceIndices[3] = viewMode;
                choiceIndices[4] = lifecount;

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

            saveState();

            slot = 1;

            SoundPlayer.stopSound(soundId, false);
            // Setting soundId to -1 marks that no sound is held, so the stop is not repeated on
            // this id.
            soundId = -1;
        }

        return slot;
    }

    public void drawMenu(Graphics g2D, int n) {
        if (state != 1) {
            return;
        }
        int centerX2 = GameMain.images[15].getWidth();
        int height = GameMain.images[15].getHeight();
        int x2 = centerX - centerX2 / 2;
        int x3 = centerX + centerX2 / 2;
        int y = centerY - 20 - height / 2;
        int maxY = mode2 - 1;

        GameMain.drawBackgroundBand(g2D, tick);

        GameMain.drawSprite(g2D, 2, 6, 0, 0, (0x10 | 0x4));
        GameMain.drawSprite(g2D, 2, 7, 0, viewHeight, (0x20 | 0x4));
        // Draws a 25-pixel-high strip of images[7] chosen by levels2[levelIndex]; for example, a
        // value of 2 starts the strip at source y 50.
        GameMain.drawImageRegion(
                g2D,
                GameMain.images[7],
                0,
                10,
                0,
                25 * levels2[levelIndex],
                GameMain.images[7].getWidth(),
                25,
                0);

        drawImageSlot(g2D, 15, centerX, y, (0x1 | 0x10));
        g2D.drawImage(GameMain.images[12], GameMain.viewWidth, GameMain.viewHeight - 12 - 5, (0x8 | 0x20));

        int n2 = y + 6;
        int n3 = x2 + 10;
        final int n4 = 22;
        // The row count is fixed at five, so chapters and choiceIndices need at least five
        // entries. Rows start 6 pixels below the plate and are spaced 22 pixels apart.
        for (int i = 0; i < 5; ++i) {
            final String string2 = chapters[i][0];
            // Column 0 holds the row title and choice k sits at column k + 1, so each chapters row
            // needs one more entry than its largest choice.
            final String string3 = "[" + chapters[i][choiceIndices[i] + 1] + "]";
            if (i == selectedIndex) {
                // Pulses between 50 and 100 every 10 ticks; at tick 3, 30 - 50 gives 20 after abs,
                // and adding 50 gives 70.
                final int n5 = Math.abs(tick * 10 % 100 - 50) + 50;
                drawFadedText(g2D, string2, n3, n2, (0x10 | 0x4), 16711680, n5);
                drawFadedText(g2D, string3, n3 + 130, n2, (0x10 | 0x4), 16711680, n5);
            } else {
                drawShadowedText(g2D, string2, n3, n2, (0x10 | 0x4), 16777215, 8388608, 4194304);
                drawShadowedText(g2D, string3, n3 + 130, n2, (0x10 | 0x4), 16777215, 8388608, 4194304);
            }
            n2 += n4;
        }
    }

    /**
     * Passing true lowers fadeLevel toward 0 and false raises it toward 3; the method returns
     * false when already at that limit and leaves fadeLevel unchanged.
     */
    public boolean changeLevel(boolean b) {
        boolean b2 = true;
        if (b && fadeLevel > 0) {
            --fadeLevel;
        } else if (!b && fadeLevel < 3) {
            ++fadeLevel;
        } else {
            b2 = false;
        }
        return b2;
    }

    /**
     * Tables 1 and 4 share bitWidths, and any other n leaves both bounds at 0. The method counts
     * half-steps from column 3 up to column 4; with bounds 10 and 30 and n3 = 25, it goes 10, 20,
     * then stops at 30 and returns 1, while n3 = 35 returns 0.
     */
    private int findRangeIndex(int n, final int n2, final int n3) {
        if (n3 == 0) {
            return -1;
        }
        short n4 = 0;
        short n5 = 0;
        if (n == 0) {
            n4 = this.carTable[n2][3];
            n5 = this.carTable[n2][4];
        } else if (n == 1 || n == 4) {
            n4 = this.bitWidths[n2][3];
            n5 = this.bitWidths[n2][4];
        } else if (n == 2) {
            n4 = this.cameraKeys[n2][3];
            n5 = this.cameraKeys[n2][4];
        } else if (n == 3) {
            n4 = this.bonusTable[n2][3];
            n5 = this.bonusTable[n2][4];
        }
        final int n6 = n4;
        final int n7 = (n5 - n6) / 2;
        int n8 = 3;
        int i = n6;
        while (i <= n5) {
            if (n3 <= i) {
                break;
            }
            --n8;
            i += n7;
        }
        return n8;
    }

    /**
     * Mirrors findRangeIndex but walks down from column 5 to column 6; with bounds 30 and 10, n3 =
     * 25 stops at 20 and returns 2, and n3 = 5 returns 0.
     */
    private int findRangeIndexDescending(int n, final int n2, final int n3) {
        int n4 = 3;
        short n5 = 0;
        short n6 = 0;
        if (n == 0) {
            n5 = this.carTable[n2][6];
            n6 = this.carTable[n2][5];
        } else if (n == 1 || n == 4) {
            n5 = this.bitWidths[n2][6];
            n6 = this.bitWidths[n2][5];
        } else if (n == 2) {
            n5 = this.cameraKeys[n2][6];
            n6 = this.cameraKeys[n2][5];
        } else if (n == 3) {
            n5 = this.bonusTable[n2][6];
            n6 = this.bonusTable[n2][5];
        }
        final int n7 = n6;
        final int n8 = (n7 - n5) / 2;
        for (int i = n7; i >= n5; --n4, i -= n8) {
            if (n3 >= i) {
                break;
            }
        }
        return n4;
    }

    /**
     * Returns 7 only when n2 is 0 and n3 is below column 2 of bonusTable row n; otherwise it
     * returns 6.
     */
    private int selectVariant(int n, final int n2, final int n3) {
        int n4 = 6;
        if (n2 == 0 && n3 < this.bonusTable[n][2]) {
            n4 = 7;
        }
        return n4;
    }


}
