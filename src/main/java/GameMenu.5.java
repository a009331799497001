/*
 * Paints a menu screen made of three stacked horizontal rows, each showing one panel chosen by
 * mode: a sliding item strip, a side strip, a titled image card, or a framed text list.
 * paintSelection reads the selection fields (cursorRow, carSelect, selIndex, altIndex and the
 * incoming otherIndex, otherAltIndex, prevCarSelect) and the data tables, and draws through
 * GameMain's static sprite and image helpers. While messageTimer is nonzero, the highlighted row
 * is drawn twice: the current item and the next one, 240 pixels apart, so a change of selection
 * slides sideways. Arrow sprites follow arrowFlags. In states 2 and 3, a fade and a step-by-step
 * intro overlay are painted on top. The only field the method writes is prevCarSelect, which it
 * overwrites in modes 2 and 3.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds the menu's selection state and lookup tables; clipX, clipY, viewWidth and viewHeight form
 * the clip that is restored after a list panel is drawn.
 */
public class GameMenu implements GameScreen {

    int alpha = 255;
    int alphaMin = 0;
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int clipX;
    public static int clipY;
    public static int bottomY;
    public static int rightEdge;
    public int mode2;
    public boolean active2 = true;
    String[] labels = null;
    final int[] levels2;
    String[] labelsB;
    int levelIndex;
    private String[] names;
    private String[][] frameNames;
    private String[][] optionsB;
    private String[][] extras;
    private final short[][] segmentTable;
    /**
     * Icon offsets added to 39 to pick an image: entry 0 is for the selection row, 1 for the side
     * row, and 2 for the incoming item while sliding; -1 in entry 0 or 1 hides that icon.
     */
    private int[] counters;
    /**
     * Drives the sideways slide: (messageTimer << 6) modulo the strip width gives the current
     * panel's x offset, and its sign decides on which side the next panel appears; zero means no
     * slide.
     */
    private int messageTimer;
    private int countdown;
    private int countdownSub;
    private int cursorRow;
    private int carSelect;
    private int selIndex;
    private int altIndex;
    /**
     * carSelect value shown on the incoming panel while sliding; paintSelection itself overwrites
     * it with otherAltIndex in modes 2 and 3.
     */
    private int prevCarSelect;
    private int otherIndex;
    private int otherAltIndex;
    /**
     * Bit 1 shows the left arrow and bit 2 the right arrow; bits 4 and 8 pick the two vertical
     * arrow sprites and are tested together and separately.
     */
    private int arrowFlags;
    int stageCount;
    private int[][] recordTable;
    /**
     * One int per carSelect value; a set bit at stage * bonusTable.length + altIndex marks that
     * combination, so the index must stay below 32.
     */
    private int[] clearMasks;
    /**
     * Rank per mission index, turned into a medal sprite in mode 2; values outside 1 to 7 show no
     * medal.
     */
    private byte[] missionRanks;
    /**
     * One entry per challenge; only the top byte is read here, as the rank.
     */
    private int[] challengeResults;
    /**
     * 255 makes paintSelection draw nothing; 2 and 3 add the fade, and 3 also adds the intro
     * overlay.
     */
    public int state;
    /**
     * Rows are read as pairs that form an image index: 26 + (row[0] << 1) + row[1].
     */
    private short[][] cellTableA;
    private final short[][] carTable;
    private final short[][] bonusTable;
    private final short[][] missionTable;
    private final short[][] challengeTable;
    private int tick;
    private int resultType;
    private int mode;
    private int titleRow;
    private String[][] levelNames;

    /**
     * Draws one frame in this order: background, selection row, list panel, side row, title card,
     * arrows, then any fade or intro, so later parts paint over earlier ones. The Graphics clip is
     * narrowed for the list panel and reset to clipX, clipY, viewWidth, viewHeight afterwards.
     */
    public void paintSelection(Graphics g, int screenState) {
        // Local copies, so modes 2, 3 and 4 can redirect which row counts as highlighted and which
        // carSelect is shown for this frame without changing the fields.
        int cursorRow = this.cursorRow;
        int carSelect = this.carSelect;
        int selIndex = this.selIndex;
        int altIndex = this.altIndex;
        int rowSpacing = 60;
        int startX = 0;
        int startY = 0;
        // State 255 paints nothing at all, not even the background.
        if (state == 255) {
            return;
        }
        GameMain.drawBackgroundBand(g, tick);
        GameMain.drawSprite(g, 2, 6, 0, 0, 4 | 0x10);
        GameMain.drawSprite(g, 2, 7, 0, viewHeight, 4 | 0x20);
        // Copies a 25-pixel-high band of image 7 to y 10; the band row comes from
        // levels2[levelIndex], so a value of 3 reads source rows 75 to 99.
        GameMain.drawImageRegion(g, GameMain.images[7], 0, 10, 0, 25 * levels2[levelIndex], GameMain.images[7].getWidth(), 25, 0);

        // Three stacked rows: top and bottom are taller than the middle one
        int atWidth = 84;
        // slotsX holds each row's vertical center despite its name. With GameMain.viewHeight 320,
        // the middle row spans 140 to 200 with center 170, the top row 56 to 140 with center 98,
        // and the bottom row 200 to 284 with center 242.
        int[] rowTop = new int[3];
        int[] rowBottom = new int[3];
        int[] slotsX = new int[3];
        int itemH = 60;
        slotsX[1] = (GameMain.viewHeight >> 1) + 10;
        rowTop[1] = slotsX[1] - (itemH >> 1);
        rowBottom[1] = slotsX[1] + (itemH >> 1);
        rowTop[0] = rowTop[1] - atWidth;
        rowBottom[0] = rowTop[1];
        slotsX[0] = rowTop[0] + (atWidth >> 1);
        rowTop[2] = rowBottom[1];
        rowBottom[2] = rowTop[2] + atWidth;
        slotsX[2] = rowTop[2] + (atWidth >> 1);

        // Which row shows which panel; -1 hides the panel
        int selItem = 0;
        int leftItem = 1;
        int rightItem = 2;
        int panelItem = -1;
        // Mode 0 puts the selection on top and the side strip at the bottom; mode 1 puts the
        // selection on top and the title card at the bottom; other values keep the defaults 0, 1,
        // 2.
        switch (mode) {
            case 0:
                selItem = 0;
                leftItem = 2;
                rightItem = -1;
                break;
            case 1:
                selItem = 0;
                leftItem = -1;
                rightItem = 2;
                break;
            case 2:
                // With cursorRow 1, the top row becomes the text list and the bottom row the title
                // card. Otherwise the selection strip moves to the bottom row and the card to the
                // top, and the local cursorRow is forced to 1 so the bottom strip is drawn
                // highlighted and shows altIndex.
                if (this.cursorRow == 1) {
                    selItem = -1;
                    leftItem = -1;
                    rightItem = 2;
                    panelItem = 0;
                    break;
                }
                selItem = 2;
                leftItem = -1;
                rightItem = 0;
                panelItem = -1;
                cursorRow = 1;
                carSelect = this.altIndex;
                // Writes the field, not a local, so later frames also show otherAltIndex on the
                // incoming panel.
                this.prevCarSelect = otherAltIndex;
                break;
            case 3:
                if (this.cursorRow == 1) {
                    selItem = -1;
                    leftItem = -1;
                    rightItem = 2;
                    panelItem = 0;
                    break;
                }
                selItem = 2;
                leftItem = -1;
                rightItem = 0;
                panelItem = -1;
                cursorRow = 1;
                carSelect = this.altIndex;
                this.prevCarSelect = otherAltIndex;
                break;
            case 4:
                // cursorRow 0 or 1 keeps the selection on top and the side strip at the bottom;
                // cursorRow 2 puts the side strip on top and is drawn as if cursorRow were 1.
                if (this.cursorRow < 2) {
                    selItem = 0;
                    leftItem = 2;
                    rightItem = -1;
                    break;
                }
                cursorRow = 1;
                selItem = -1;
                leftItem = 0;
                rightItem = 2;
                break;
            default:
                break;
        }

        if (selItem != -1) {
            int n4 = rowTop[selItem];
            int n1OldStateIdle = 0;
            int scrollN1 = 0;
            int endOff = 20;
            int n2OldState = 180 - endOff;
            // The strip slides only when highlighted, that is with cursorRow 0, or cursorRow 1
            // while the strip sits in the bottom row; any other case draws the fixed image 34.
            if (cursorRow != 0 && (cursorRow != 1 || selItem != 2)) {
                g.drawImage(GameMain.images[34], 0, n4, 0);
            } else {
                // Java's remainder keeps the dividend's sign. messageTimer 2 gives 128, with the
                // incoming copy at 128 - 240 = -112; messageTimer -1 gives -64, with the incoming
                // copy at 176. The two copies always stay 240 pixels apart.
                n1OldStateIdle = (messageTimer << 6) % 240;
                if (messageTimer > 0) {
                    scrollN1 = n1OldStateIdle - 240;
                }
                if (messageTimer < 0) {
                    scrollN1 = n1OldStateIdle + 240;
                }
                int limitX = 180 - endOff;
                if (n1OldStateIdle == 0) {
                    g.drawImage(GameMain.images[32], 0, n4, 0);
                } else {
                    g.drawImage(GameMain.images[32], 0 + n1OldStateIdle, n4, 0);
                }
                if (scrollN1 != 0) {
                    g.drawImage(GameMain.images[32], 0 + scrollN1, n4, 0);
                }
            }
            // Icons sit 25 pixels above the row's vertical center and move with the same offsets
            // as the strip.
            int n6 = slotsX[selItem] - 25;
            int iconX = 40;
            if (counters[0] != -1) {
                g.drawImage(GameMain.images[39 + counters[0]], iconX + n1OldStateIdle, n6, 4 | 0x10);
            }
            if (scrollN1 != 0) {
                g.drawImage(GameMain.images[39 + counters[2]], iconX + scrollN1, n6, 4 | 0x10);
            }

            // shows car name
            int nameY = rowTop[selItem] + GameMain.images[32].getHeight();
            // carSelect may hold altIndex here when mode 2 or 3 moved the strip to the bottom row;
            // the incoming panel reads prevCarSelect.
            int choiceOpts = carSelect;
            int prevCarSelect = this.prevCarSelect;
            drawImageSlot(g, 17 + choiceOpts, 212 + n1OldStateIdle, nameY - 2 + 2, 8 | 0x20);
            if (scrollN1 != 0) {
                drawImageSlot(g, 17 + prevCarSelect, 212 + scrollN1, nameY - 2 + 2, 8 | 0x20);
            }
            g.setColor(16776960);
            // Shows column 1, a dash, then column 0 of the levelNames row, right-anchored 30
            // pixels in from viewWidth and offset with the slide.
            g.drawString(levelNames[carSelect][1] + "-" + levelNames[carSelect][0],
                    GameMain.viewWidth - 30 + n1OldStateIdle, nameY + 2, 8 | 0x10);
            if (scrollN1 != 0) {
                g.drawString(levelNames[this.prevCarSelect][1] + "-" + levelNames[this.prevCarSelect][0],
                        GameMain.viewWidth - 30 + scrollN1, nameY + 2, 8 | 0x10);
            }
            GameMain.drawSprite(g, 4, 1, 0, rowTop[selItem], 4 | 0x20);
        }

        // Reached only in modes 2 and 3 with cursorRow 1, where panelItem is always the top row.
        if (panelItem != -1) {
            int panelY = rowTop[panelItem];
            g.drawImage(GameMain.images[34], 0, panelY, 0);
            if (mode == 2) {
                drawImageSlot(g, 17, 0, rowTop[panelItem] + GameMain.images[32].getHeight() - 2 + 2, 4 | 0x20);
                int parkImgW = GameMain.images[46].getWidth();
                int parkImgH = GameMain.images[46].getHeight();
                int parkPosX = 80;
                int parkPosY = rowTop[0] + 6;
                g.drawImage(GameMain.images[46], parkPosX, parkPosY, 4 | 0x10);
                int lastPage = mode2 - 1;
                // Clips to the framed box so the scrolling list cannot draw outside it; the list
                // is then inset by 3 and 2 pixels.
                g.setClip(parkPosX, parkPosY, parkImgW, parkImgH);
                parkPosY += 2;
                parkPosX += 3;
                g.setColor(0);
                // Element 0 of each optionsB row is the title shown on the card row, so the list
                // gets the rest. Every row needs at least one element, or the array size would be
                // -1 and throw NegativeArraySizeException.
                String[] itemsArr = new String[optionsB[selIndex].length - 1];
                for (int n21 = 0; n21 < itemsArr.length; n21++) {
                    itemsArr[n21] = optionsB[selIndex][n21 + 1];
                }
                GameMain.drawScrollingList(g, itemsArr, parkPosX, parkPosY, parkImgW - 6, parkImgH - 2);
                // Restores the full-view clip that the rest of the drawing relies on.
                g.setClip(clipX, clipY, viewWidth, viewHeight);
            } else if (mode == 3) {
                drawImageSlot(g, 25, 0, rowTop[panelItem] + GameMain.images[32].getHeight() - 2 + 2, 4 | 0x20);
                int parkImgW = GameMain.images[46].getWidth();
                int parkImgH = GameMain.images[46].getHeight();
                int parkPosX = 80;
                int parkPosY = rowTop[0] + 6;
                g.drawImage(GameMain.images[46], parkPosX, parkPosY, 4 | 0x10);
                int lastPage = mode2 - 1;
                g.setClip(parkPosX, parkPosY, parkImgW, parkImgH);
                parkPosY += 2;
                parkPosX += 3;
                g.setColor(0);
                // Same layout as mode 2, but with the extras text and image slot 25.
                String[] stringArray = new String[extras[selIndex].length - 1];
                for (int n21 = 0; n21 < stringArray.length; n21++) {
                    stringArray[n21] = extras[selIndex][n21 + 1];
                }
                GameMain.drawScrollingList(g, stringArray, parkPosX, parkPosY, parkImgW - 6, parkImgH - 2);
                g.setClip(clipX, clipY, viewWidth, viewHeight);
            }
        }

        if (leftItem != -1) {
            int n30 = rowTop[leftItem];
            int limitX = 180 - 20;
            int scrollX = 0;
            int nextScrollX = 0;
            // Highlighted and sliding when cursorRow is 0 with the strip on top, or cursorRow is 1
            // with it at the bottom; otherwise image 35 is drawn in place.
            if (cursorRow == 0 && leftItem == 0 || cursorRow == 1 && leftItem == 2) {
                scrollX = (messageTimer << 6) % 240;
                if (messageTimer > 0) {
                    nextScrollX = scrollX - 240;
                }
                if (messageTimer < 0) {
                    nextScrollX = scrollX + 240;
                }
                if (scrollX == 0) {
                    g.drawImage(GameMain.images[32], 0, n30, 0);
                } else {
                    g.drawImage(GameMain.images[32], 0 + scrollX, n30, 0);
                }
                if (nextScrollX != 0) {
                    g.drawImage(GameMain.images[32], 0 + nextScrollX, n30, 0);
                }
            } else {
                g.drawImage(GameMain.images[35], 0, n30, 0);
            }
            int iconY = slotsX[leftItem] - 25;
            int iconX = 40;
            if (counters[1] != -1) {
                g.drawImage(GameMain.images[39 + counters[1]], iconX + scrollX, iconY, 4 | 0x10);
            }
            if (nextScrollX != 0) {
                g.drawImage(GameMain.images[39 + counters[2]], iconX + nextScrollX, iconY, 4 | 0x10);
            }
            // Mode 0 reads carTable and every other mode reads segmentTable. Element 2 of the row
            // picks both the image slot (17 + value) and the levelNames row.
            short[] selectionState = mode == 0 ? carTable[selIndex] : segmentTable[selIndex];
            int nameY = rowTop[leftItem] + GameMain.images[32].getHeight();
            drawImageSlot(g, 17 + selectionState[2], 212 + scrollX, nameY - 2 + 2, 8 | 0x20);
            short car = selectionState[2];
            String carPrefix = levelNames[car][1];
            g.setColor(16776960);
            g.drawString(carPrefix + "-" + levelNames[car][0], GameMain.viewWidth - 30 + scrollX, nameY + 2, 8 | 0x10);
            if (nextScrollX != 0) {
                // The incoming panel reads the otherIndex row of the same table.
                short[] nextState = mode == 0 ? carTable[otherIndex] : segmentTable[otherIndex];
                drawImageSlot(g, 17 + nextState[2], 212 + nextScrollX, nameY - 2 + 2, 8 | 0x20);
                short nextCar = nextState[2];
                String nextPrefix = levelNames[nextCar][1];
                g.setColor(16776960);
                g.drawString(nextPrefix + "-" + levelNames[nextCar][0], GameMain.viewWidth - 30 + nextScrollX, nameY + 2, 8 | 0x10);
            }
            int labelY = rowTop[leftItem];
            if (mode == 0) {
                // Picks the middle label sprite: selIndex 0, 1 and 2 map to frames 4, 5 and 6, and
                // anything else to 7.
                int n34 = 7;
                if (this.selIndex == 0) {
                    n34 = 4;
                }
                if (this.selIndex == 1) {
                    n34 = 5;
                }
                if (this.selIndex == 2) {
                    n34 = 6;
                }
                // Three label sprites are chained left to right, each placed after the previous
                // one by element 2 of its frame entry; the first shows frame selIndex + 1.
                GameMain.drawSpriteFrame(g, 4, 8, 0, labelY, 4 | 0x20, this.selIndex + 1);
                short n37 = GameMain.spriteFrames[4][8][2];
                GameMain.drawSprite(g, 4, n34, n37, labelY, 4 | 0x20);
                GameMain.drawSprite(g, 4, 3, n37 + GameMain.spriteFrames[4][n34][2], labelY, 4 | 0x20);
            } else if (mode == 4) {
                GameMain.drawSprite(g, 4, 3, 0, labelY, 4 | 0x20);
            }
        }

        if (rightItem != -1) {
            int rowY = rowTop[rightItem];
            int offsetX = 0;
            int firstIcon = -1;
            int secondIcon = -1;
            String title = "";
            String nextTitle = "";
            int image;
            int nextImage;
            String name;
            String nextName;
            // Mode 1 and the default read frameNames directly. Modes 2 and 3 find a cellTableA row
            // through column 0 of missionTable or challengeTable; for example, a cellTableA row of
            // (1, 1) gives image 26 + 2 + 1 = 29.
            switch (mode) {
                case 1:
                    image = 26 + selIndex;
                    nextImage = 26 + otherIndex;
                    name = frameNames[selIndex][0];
                    nextName = frameNames[otherIndex][0];
                    break;
                case 2:
                    image = 26 + (cellTableA[missionTable[selIndex][0]][0] << 1) + cellTableA[missionTable[selIndex][0]][1];
                    nextImage = 26 + (cellTableA[missionTable[otherIndex][0]][0] << 1) + cellTableA[missionTable[otherIndex][0]][1];
                    name = optionsB[selIndex][0];
                    nextName = optionsB[otherIndex][0];
                    break;
                case 3:
                    image = 26 + (cellTableA[challengeTable[selIndex][0]][0] << 1) + cellTableA[challengeTable[selIndex][0]][1];
                    nextImage = 26 + (cellTableA[challengeTable[otherIndex][0]][0] << 1) + cellTableA[challengeTable[otherIndex][0]][1];
                    name = extras[selIndex][0];
                    nextName = extras[otherIndex][0];
                    break;
                default:
                    image = 26 + altIndex;
                    nextImage = 26 + otherAltIndex;
                    name = frameNames[altIndex][0];
                    nextName = frameNames[otherAltIndex][0];
                    break;
            }
            int scrollX = 0;
            int nextScrollX = 0;
            int scrolling = 0;
            // Only the bottom row slides here, and only while cursorRow is 1. The current offset
            // wraps at 200 while the incoming copy still sits 240 away, so messageTimer 4 gives
            // 256 % 200 = 56 and an incoming copy at -184.
            if (rightItem == 2 && cursorRow == 1) {
                scrolling = 1;
                scrollX = (messageTimer << 6) % 200;
                if (messageTimer > 0) {
                    nextScrollX = scrollX - 240;
                }
                if (messageTimer < 0) {
                    nextScrollX = scrollX + 240;
                }
            }
            g.setColor(16777215);
            // Image 32 frames the card while sliding and image 33 otherwise; the picture is
            // centered 3 pixels below the frame's middle.
            if (image > 0) {
                if (scrolling == 1) {
                    g.drawImage(GameMain.images[32], centerX + scrollX, rowY, 1 | 0x10);
                } else {
                    g.drawImage(GameMain.images[33], centerX + scrollX, rowY, 1 | 0x10);
                }
                g.drawImage(GameMain.images[image], centerX + scrollX, rowY + 3 + (GameMain.images[32].getHeight() >> 1), 1 | 2);
            }
            if (nextScrollX != 0 && nextImage > 0) {
                g.drawImage(GameMain.images[32], centerX + nextScrollX, rowY, 1 | 0x10);
                g.drawImage(GameMain.images[nextImage], centerX + nextScrollX, rowY + 3 + (GameMain.images[32].getHeight() >> 1), 1 | 2);
            }
            if (mode != 2 && mode != 3) {
                if (mode == 1) {
                    int recordY = rowTop[rightItem] + GameMain.images[32].getHeight() + 2;
                    int recordX = 2;
                    // Records are stored seven per selIndex, so selIndex 2 with carSelect 3 reads
                    // recordTable[17]; column 2 goes to formatRecord. The incoming copy uses
                    // otherIndex and prevCarSelect.
                    int recordIndex = mode == 1 ? selIndex * 7 + carSelect : selIndex;
                    int record = recordTable[recordIndex][2];
                    int nextRecordX = 2;
                    int nextRecordIndex = mode == 1 ? otherIndex * 7 + this.prevCarSelect : otherIndex;
                    int nextRecord = recordTable[nextRecordIndex][2];
                    // The label and the record use the same three colors, with the label one font
                    // height plus 6 pixels above the record.
                    drawOutlinedText(g, "\u8bb0\u5f55 ", 25 + scrollX, recordY - GameMain.fontHeight - 6, 4 | 0x20, 16744576, 10485760, 4194304);
                    drawOutlinedText(g, formatRecord(record), 25 + scrollX, recordY - 2, 4 | 0x20, 16744576, 10485760, 4194304);
                    if (nextScrollX != 0) {
                        drawOutlinedText(g, "\u8bb0\u5f55 ", 25 + nextScrollX, recordY - GameMain.fontHeight - 6, 4 | 0x20, 16744576, 10485760, 4194304);
                        drawOutlinedText(g, formatRecord(nextRecord), 25 + nextScrollX, recordY - 2, 4 | 0x20, 16744576, 10485760, 4194304);
                    }
                } else if (mode == 4) {
                    int medalY = rowTop[rightItem] + GameMain.images[32].getHeight() - 10;
                    int medalX = 21;
                    // The stage comes from column 2 of the segmentTable row. The tested bit is 1
                    // << (stage * bonusTable.length + altIndex), since * and + bind tighter than
                    // <<; with 3 bonus entries, stage 2 and altIndex 1 test bit 7.
                    short stage = segmentTable[selIndex][2];
                    int mask = clearMasks[carSelect];
                    // one cleared bit per stage and bonus slot
                    if ((mask & 1 << stage * bonusTable.length + altIndex) != 0) {
                        GameMain.drawSprite(g, 1, 27, medalX + scrollX, medalY, 4 | 0x20);
                    }
                    if (nextScrollX != 0 && (mask & 1 << stage * bonusTable.length + otherAltIndex) != 0) {
                        GameMain.drawSprite(g, 1, 27, medalX + nextScrollX, medalY, 4 | 0x20);
                    }
                }
            } else {
                // Modes 2 and 3 show a rank medal in place of a record.
                int rank = 0;
                int nextRank = 0;
                int medalX = 21;
                int medalY = rowTop[rightItem] + GameMain.images[32].getHeight() - 10;
                if (mode == 2) {
                    rank = missionRanks[selIndex];
                    nextRank = missionRanks[otherIndex];
                }
                if (mode == 3) {
                    // The rank is the top byte of the result, so 0x05000123 gives rank 5.
                    rank = challengeResults[selIndex] >> 24 & 0xff;
                    nextRank = challengeResults[otherIndex] >> 24 & 0xff;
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
                        GameMain.drawSprite(g, 1, medal, medalX + scrollX, medalY, 4 | 0x20);
                        // Rank 6 adds two star sprites and rank 5 adds one, 16 pixels higher,
                        // placed right after the medal by element 2 of the medal's frame entry.
                        if (rank == 6) {
                            short starX = GameMain.spriteFrames[1][medal][2];
                            GameMain.drawSprite(g, 1, 37, medalX + scrollX + starX, medalY - 16, 4 | 0x20);
                            GameMain.drawSprite(g, 1, 37, medalX + scrollX + (starX + GameMain.spriteFrames[1][37][2]), medalY - 16, 4 | 0x20);
                        }
                        if (rank == 5) {
                            GameMain.drawSprite(g, 1, 37, medalX + scrollX + GameMain.spriteFrames[1][medal][2], medalY - 16, 4 | 0x20);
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
                    GameMain.drawSprite(g, 1, medal, 3 + nextScrollX, medalY, 4 | 0x20);
                    if (nextRank == 6) {
                        short starX = GameMain.spriteFrames[1][medal][2];
                        GameMain.drawSprite(g, 1, 37, medalX + nextScrollX + starX, medalY - 16, 4 | 0x20);
                        GameMain.drawSprite(g, 1, 37, medalX + nextScrollX + (starX + GameMain.spriteFrames[1][37][2]), medalY - 16, 4 | 0x20);
                    }
                    if (nextRank == 5) {
                        GameMain.drawSprite(g, 1, 37, medalX + nextScrollX + GameMain.spriteFrames[1][medal][2], medalY - 16, 4 | 0x20);
                    }
                }
            }
            // The title text sits 2 pixels below the image-32 height of the row, centered at half
            // viewWidth and offset with the slide.
            int titleY = rowTop[rightItem] + GameMain.images[32].getHeight() + 2;
            g.setColor(16776960);
            g.drawString(name, (GameMain.viewWidth >> 1) + scrollX, titleY, 1 | 0x10);
            if (nextScrollX != 0) {
                g.drawString(nextName, (GameMain.viewWidth >> 1) + nextScrollX, titleY, 1 | 0x10);
            }
            int labelY = rowTop[rightItem];
            if (mode == 2) {
                GameMain.drawSprite(g, 4, 0, 0, labelY, 4 | 0x20);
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
                GameMain.drawSpriteFrame(g, 4, 8, digitX, labelY, 4 | 0x20, tens);
                digitX += 12;
                if (ones >= 0) {
                    GameMain.drawSpriteFrame(g, 4, 8, digitX, labelY, 4 | 0x20, ones);
                }
            } else if (mode == 3) {
                GameMain.drawSprite(g, 4, 2, 0, labelY, 4 | 0x20);
                int digitX = GameMain.spriteFrames[4][2][2];
                int tens = selIndex + 1;
                int ones = -1;
                if (tens > 9) {
                    tens = (selIndex + 1) / 10;
                    ones = (selIndex + 1) % 10;
                }
                GameMain.drawSpriteFrame(g, 4, 8, digitX, labelY, 4 | 0x20, tens);
                digitX += 12;
                if (ones >= 0) {
                    GameMain.drawSpriteFrame(g, 4, 8, digitX, labelY, 4 | 0x20, ones);
                }
            } else if (mode == 4 || mode == 1) {
                GameMain.drawSprite(g, 4, 0, 0, labelY, 4 | 0x20);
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
            GameMain.drawSprite(g, 2, 9, GameMain.viewWidth >> 1, upArrowY - bounce, 1 | 0x20);
            GameMain.drawSprite(g, 2, 10, GameMain.viewWidth >> 1, rowBottom[2] + 16 + bounce, 1 | 0x10);
        } else if ((arrowFlags & 4) != 0) {
            GameMain.drawSprite(g, 2, 9, GameMain.viewWidth >> 1, upArrowY - bounce, 1 | 0x20);
        } else if ((arrowFlags & 8) != 0) {
            GameMain.drawSprite(g, 2, 10, GameMain.viewWidth >> 1, upArrowY - bounce, 1 | 0x20);
        }
        // The side arrows sit just inside clipX and rightEdge and bounce inward.
        if ((arrowFlags & 1) != 0) {
            GameMain.drawSprite(g, 2, 2, clipX + 2 + bounce, arrowY + 4, 4 | 0x10);
        }
        if ((arrowFlags & 2) != 0) {
            GameMain.drawSprite(g, 2, 3, rightEdge - 2 - bounce, arrowY + 4, 8 | 0x10);
        }

        if (state == 2 || state == 3) {
            // The third argument rises as countdown falls, by integer division: 3 gives 0, 2 gives
            // 34, 1 gives 67 and 0 gives 100.
            drawFadeOverlay(g, 3, 100 - countdown * 100 / 3, 16777215);
            if (state == 3) {
                // Intro screen: panels slide in step by step
                g.setClip(0, 0, GameMain.viewWidth, GameMain.viewHeight);
                GameMain.drawBackgroundBand(g, 0);
                GameMain.drawSprite(g, 2, 6, 0, 0, 4 | 0x10);
                GameMain.drawSprite(g, 2, 7, 0, viewHeight, 4 | 0x20);
                g.drawImage(GameMain.images[48], 0, 64, 0);
                // Each piece starts at its own countdownSub step: the result panel and logo at 0,
                // the banner at 2 and the name at 4, so they arrive in turn.
                int resultStep = countdownSub - 0;
                if (resultStep >= 0) {
                    // Slides in from the left by half a view per step. With viewWidth 240, step 0
                    // draws at -240, step 1 at -120, and step 2 and later at 0.
                    int slideX = resultStep * (viewWidth / 2);
                    if (slideX > viewWidth) {
                        slideX = viewWidth;
                    }
                    if (resultType == 0) {
                        g.drawImage(GameMain.images[51], slideX - viewWidth, 140, 0);
                    } else {
                        g.drawImage(GameMain.images[52], slideX - viewWidth, 140, 0);
                    }
                }
                int bannerStep = countdownSub - 2;
                if (bannerStep >= 0) {
                    int slideX = bannerStep * (viewWidth / 3);
                    if (slideX > viewWidth) {
                        slideX = viewWidth;
                    }
                    // Enters from the right by a third of a view per step; titleRow picks a
                    // 24-pixel band of image 49.
                    GameMain.drawImageRegion(g, GameMain.images[49], viewWidth - slideX, GameMain.viewHeight - 128, 0, titleRow * 24, 240, 24, 0);
                }
                int nameStep = countdownSub - 4;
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
                    g.drawString(stageName, slideX - viewWidth + centerX + 1, GameMain.viewHeight - 97 + textOffset, 1 | 0x10);
                    g.drawString(stageName, slideX - viewWidth + centerX - 1, GameMain.viewHeight - 97 + textOffset, 1 | 0x10);
                    g.drawString(stageName, slideX - viewWidth + centerX, GameMain.viewHeight - 97 + textOffset + 1, 1 | 0x10);
                    g.drawString(stageName, slideX - viewWidth + centerX, GameMain.viewHeight - 97 + textOffset - 1, 1 | 0x10);
                    g.setColor(16777215);
                    g.drawString(stageName, slideX - viewWidth + centerX, GameMain.viewHeight - 97 + textOffset, 1 | 0x10);
                }
                int logoStep = countdownSub - 0;
                if (logoStep >= 0) {
                    // The logo moves 25 pixels per step, capped at 100. It is right-anchored at
                    // viewWidth + 100 - logoX, so from step 4 its right edge meets viewWidth.
                    int logoX = logoStep * 25;
                    if (logoX > 100) {
                        logoX = 100;
                    }
                    g.drawImage(GameMain.images[47], viewWidth + 100 - logoX, 42, 8 | 0x10);
                }
            }
        }
    }
}
