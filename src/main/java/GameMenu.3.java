/*
 * Drives a front-end menu as a two-level state machine. alpha selects the top-level mode, and in
 * mode 2, phase4 selects one of eight sub-views; each sub-view has an update handler called from
 * switchSubView and a painter called from paintPage. update() computes shared screen geometry and
 * puts alpha at 255, after which getState runs a one-time setup and moves to mode 2. Each sub-view
 * handler returns the phase to run next. A change of phase resets the shared tick counters and
 * sets state to 255, so the next handler starts at its setup step. loadConfig parses the text
 * tables and loads the core images that later phases use, and updateMenu can play an opening
 * animation before showing the menu.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameMenu implements GameScreen {
    /**
     * Top-level mode read by getState and render: 255 runs the setup branch once, 2 runs the
     * sub-view machine, and 1 cycles difficulty on a key press.
     */
    int alpha = 255;
    int alphaMin = 0;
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
    /**
     * Index of the current sub-view, 0 to 7, read by both switchSubView and paintPage; any other
     * value makes switchSubView move to 99.
     */
    public int phase4;
    public boolean active2 = true;
    String[] labels = null;
    String[] menuItems;
    String[] labelsA;
    String[] labelsB;
    private String[] names;
    private String[][] frameNames;
    static int demoIndex = 0;
    static String[] messages = null;
    static String[][] demoData = null;
    private String[] listItems;
    private String[][] rules;
    private String[][] optionsB;
    private String[][] extras;
    private int[] choiceIndices;
    private String[][] chapters;
    static int tickCounter = 0;
    static int subTick = 0;
    int comboTimer = 0;
    String[] hints;
    int extent;
    int[] frameCounts;
    /**
     * Opening animation records parsed from op.dat: one array per sequence and four ints per
     * frame. They are dropped when the menu images load.
     */
    int[][][] animFrames;
    int introDone = 0;
    public String[] helpLines;
    /**
     * Step within the current sub-view. 255 marks a sub-view just entered: paintPage shows it as a
     * black screen, and updateMenu treats it as its setup step.
     */
    public int state;
    private int difficulty;
    private int tick = 0;
    private int targetIndex;
    private int playerIndex = 0;
    private int mode = 0;
    private int animPhase = 0;
    private int flashTimer = 0;
    private int stepCount = 0;
    private String[][] aboutLines;
    private String[] creditsA;
    private String[] altMenuItems;
    private String[][] levelNames;
    private String[] actionLabels;
    private String[] leftLabels;
    private String[] modeNames;
    /**
     * Sound started by updateMenu; -1 means none is marked as playing. In that case state 0 starts
     * sound 2, and leaving for phase 2 stops the sound and sets this back to -1.
     */
    int soundId;
    int loadedId;
    private int redrawFlag;

    public void update() {
        // Renderer is set up for the current view size before the geometry fields are derived from
        // the same GameMain values.
        Renderer.initialize(GameMain.viewWidth, GameMain.viewHeight);
        viewWidth = GameMain.viewWidth;
        viewHeight = GameMain.viewHeight;
        screenWidth = GameMain.viewWidth;
        screenHeight = GameMain.viewHeight;
        // Screen size equals view size here, so the edges reduce to 0 and the full extent. For
        // example, a 176 by 208 view gives centerX 88, clipX 0, 176 stored in bestScore, centerY
        // 104, clipY 0 and bottomY 208.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        clipX = centerX - viewWidth / 2;
        bestScore = centerX + viewWidth / 2;
        clipY = centerY - viewHeight / 2;
        bottomY = centerY + viewHeight / 2;
        this.random = new Random();
        this.mode2 = GameMain.lineHeight;
        // Half the line height, rounded down by integer division; a height of 15 gives 7.
        this.cellHalf = (this.mode2 / 2);
        GameMain.setFont(GameMain.smallFont);
        // Resetting to 255 makes the next getState call run the setup branch again, and makes
        // render skip drawing until it has.
        this.alpha = 255;
    }

    public void reset() {
    }

    public int getState() {
        // The switch is on the top-level mode. The method always returns 0, so callers get no
        // information from the result.
        switch (this.alpha) {
            case 1:
                if (KeyInput.isPressed(2)) {
                    // Cycles 0, 1, 2 and back to 0 on each press of key 2.
                    this.difficulty = ((this.difficulty + 1) % 3);
                    System.out.println("gSvLastView " + this.difficulty);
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
                // Fog is configured and loadState is run only when Renderer reports ready; the
                // transition and the move to mode 2 happen either way.
                if (Renderer.ready) {
                    Renderer.fog.setLinear(1.5F, 20000.0F);
                    Renderer.fog.setColor(16777215);
                    this.loadState();
                }

                GameMain.startTransition(1, 0, 100);
                this.alpha = 0;
                this.alpha = 2;
                // Leaving with state 255 means the first sub-view paints black until a handler
                // sets another state.
                this.state = 255;
        }

        return 0;
    }

    public void render(Graphics screen) {
        // The mask matches every alpha from 240 to 255, so nothing is drawn while the setup in
        // mode 255 is pending.
        if ((this.alpha & 240) == 240) return;
        switch (this.alpha) {
            case 2:
                int page = 0;
                // Any positive GameMain.selectedIndex selects page 1; zero or a negative value
                // selects page 0.
                if (GameMain.selectedIndex > 0) {
                    page = 1;
                }

                paintPage(screen, page);
        }
    }

    public void switchSubView() {
        // 99 is the result for an unknown phase4, since no case assigns it.
        int nextPhase = 99;
        switch (this.phase4) {
            case 0:
                nextPhase = loadConfig();
                break;
            case 1:
                nextPhase = updateMenu();
                break;
            case 2:
                nextPhase = update2();
                break;
            case 3:
                nextPhase = updateState();
                break;
            case 4:
                nextPhase = updateScreen();
                break;
            case 5:
                nextPhase = updateMode();
                break;
            case 6:
                nextPhase = updatePlate();
                break;
            case 7:
                nextPhase = initialize();
        }

        // Only a real phase change resets the shared counters, sets state 255 so the new handler
        // starts with its setup step, and requests garbage collection. A handler that returns its
        // own phase keeps running with its counters intact.
        if (this.phase4 != nextPhase) {
            subTick = 0;
            tickCounter = 0;
            this.state = 255;
            this.phase4 = nextPhase;
            System.gc();
        }
    }

    public void paintPage(Graphics screen, int page) {
        try {
            if (this.state != 255) {
                switch (this.phase4) {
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
                        paintScreen2(screen, page);
                        break;
                    case 4:
                        paintScreen(screen, page);
                        break;
                    case 5:
                        paintOverlay(screen, page);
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
            GameMain.drawSoftKeys(screen, (this.phase4 == 3 && (this.state == 5 || this.state == 6 || this.state == 7)));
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
            this.labelsA = splitString(sections[index], '|');
            index++;
            this.modeNames = splitString(sections[index], '|');
            index++;
            String[] groups = splitString(sections[index], '~');
            index++;
            this.chapters = new String[groups.length][];
            for (int i = 0; i < groups.length; ++i) {
                this.chapters[i] = splitString(groups[i], '|');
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
            this.levelNames = new String[groups.length][];
            for (int i = 0; i < groups.length; ++i) {
                this.levelNames[i] = splitString(groups[i], '|');
            }

            this.names = splitString(sections[index], '|');
            index++;
            groups = splitString(sections[index], '~');
            index++;
            this.frameNames = new String[groups.length][];
            for (int i = 0; i < groups.length; ++i) {
                this.frameNames[i] = splitString(groups[i], '|');
            }

            groups = null;
            groups = splitString(sections[index], '~');
            index++;
            this.optionsB = new String[groups.length][];
            for (int i = 0; i < groups.length; ++i) {
                this.optionsB[i] = splitString(groups[i], '|');
            }

            groups = null;
            groups = splitString(sections[index], '~');
            index++;
            this.extras = new String[groups.length][];
            for (int i = 0; i < groups.length; ++i) {
                this.extras[i] = splitString(groups[i], '|');
            }

            groups = null;
            this.actionLabels = splitString(sections[index], '|');
            index++;
            this.leftLabels = splitString(sections[index], '|');
            index++;
            this.creditsA = splitString(sections[index], '|');
            index++;
            this.altMenuItems = splitString(sections[index], '|');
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
            this.aboutLines = new String[groups.length][];
            for (int i = 0; i < groups.length; ++i) {
                this.aboutLines[i] = splitString(groups[i], '|');
            }

            groups = null;
            groups = splitString(sections[index], '~');
            index++;
            demoData = new String[groups.length][];
            for (int i = 0; i < groups.length; ++i) {
                demoData[i] = splitString(groups[i], '|');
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

            // One choice index per chapter group, all starting at 0.
            this.choiceIndices = new int[this.chapters.length];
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
                // demoData must hold at least one group, which loadConfig provides; with an empty
                // table this modulo would throw an ArithmeticException.
                demoIndex = (demoIndex + 1) % demoData.length;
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
                this.animPhase = 0;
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
                this.extent += 1;
                // extent advances one step per call. Once it reaches the last sequence index, for
                // example 9 with ten sequences, every image slot is emptied and state 0 reloads
                // the menu images.
                if (this.extent >= this.animFrames.length - 1) {
                    this.state = 0;
                    for (int slot = 0; slot < GameMain.images.length; ++slot) {
                        GameMain.images[slot] = null;
                    }

                    System.gc();
                }
                break;
            case 255:
                // The opening animation is loaded only while GameMain.softKeysEnabled is set. That
                // flag is cleared below, so a later return to this setup step goes straight to
                // state 0.
                if (GameMain.softKeysEnabled) {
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
                    demoIndex = (demoIndex + 1) % demoData.length;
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
                this.animPhase = 0;
                this.stepCount = 0;
                this.flashTimer = 0;
                if (GameMain.softKeysEnabled) {
                    GameMain.softKeysEnabled = false;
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
}
