/*
 * Drives a two-car racing game one frame at a time through a numbered state machine kept in the
 * field state: pre-race dialog, race setup, live racing, finish coasting, result recording,
 * post-race dialog, replay, replay saving, tutorial playback and stage loading. Each call to
 * updateState reads input, runs the case for the current state, and then either returns early or
 * renders the track. Several setup cases run on into their per-frame case, so a new phase does its
 * setup and its first update in the same call. The cars live in features (index 0 is the player,
 * index 1 an optional rival) and share the track, the race clock, combo counters and effect
 * handles kept as fields. The value returned is 3 unless a leaving or reloading path picks
 * another.
 */
import java.util.Random;

/**
 * Holds all menu, race and record state as instance or static fields. Most fields are written and
 * read across many states of updateState, so changing one case can affect later frames.
 */
public class GameMenu implements GameScreen {
    int alpha = 255;
    int fadeLevel = 0;
    /**
     * Subtracted from scrollPos when deciding whether the scrolling text in a replay has finished.
     */
    public static int scrollOffset;
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutRight;
    public static int layoutBottom;
    public static int centerX;
    public static int centerY;
    public static int clipX;
    public static int clipY;
    /**
     * Per-line height used with a 2-pixel gap to measure how far the replay text must scroll.
     */
    public int lineHeight;
    public int lineWidth;
    public Random random;
    public int pageIndex;
    public boolean paused = false;
    public int soundVolume = 2;
    public boolean vibrationEnabled = true;
    String[] messageLines = null;
    /**
     * Final and assigned once; its contents are not touched by updateState.
     */
    final int[] layoutValues;
    String[] labelsA;
    String[] labelsB;
    int frameCount;
    /**
     * Dialog ids indexed as [animPhase][slot]: slot 0 is read before a mode 0 race, and slots 1 to
     * 3 after it, chosen by race outcome.
     */
    private final byte[][] scriptTable;
    private String[][] tableLabels;
    static int demoIndex = 0;
    static String[][] demoData = null;
    /**
     * Pre-race dialog id for each animPhase in mode 2; a negative entry skips the dialog.
     */
    private final byte[] paletteBytesA;
    /**
     * Pre-race dialog id for each animPhase in mode 3; a negative entry skips the dialog.
     */
    private final byte[] paletteBytesB;
    /**
     * Indexed by the player's meshId to pick the model copied into the ghost car for time trials.
     */
    private Car[] carPair;
    private String saveTitle;
    /**
     * Four save slot descriptions filled from readSaveInfo; entry 7 of each is blanked before the
     * slot screen is shown.
     */
    private String[][] saveSlots;
    private int saveSlot;
    /**
     * Only its first five bytes are read, as mode, stage, player, driver and target of the demo.
     */
    private byte[] demoBytes;
    /**
     * Banked drift combo points for the current run; it becomes the score half of a ranking entry
     * and of stageScores.
     */
    int recordCount;
    /**
     * Combo points still pending; they are banked into recordCount once comboTimer runs out, or at
     * the finish line.
     */
    int comboPoints;
    int prevComboPoints;
    int comboGain;
    /**
     * Frames left before pending combo points are banked; reloaded to 15 on each continued drift
     * frame.
     */
    int comboTimer;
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
    /**
     * Whether the last frame had a drift with slip above 100, so new drift starts and continued
     * drifts can be told apart.
     */
    boolean wasDrifting;
    int hintIndex;
    /**
     * Steering rate restored whenever no steering flag is active.
     */
    int baseSteerRate;
    int steerStep;
    /**
     * Side of the current steering ramp: -1 for the 0x2000 flag, 1 for 0x4000, 0 for none.
     */
    int steerDir;
    /**
     * When 1, turns on the automatic steering used while off track, and enables the time-limit
     * check that ends a race.
     */
    int assistMode;
    String statusText;
    int replayTick;
    /**
     * Set to 3 on a time-out, or when mode 3 picks variant 7, so the finish coast ends early; when
     * set to 1 the finish camera is held and finishTicks counts.
     */
    int finishType;
    int finishTicks;
    /**
     * When 1, a race setup keeps recordCount instead of zeroing it.
     */
    int replayMode;
    /**
     * Per-stage record blocks: entries 2 to 11 hold five (time, score) pairs, best time first,
     * with 0 marking an empty time.
     */
    private int[][] stageBlocks;
    /**
     * Loss count per opponent, capped at 15; it raises that opponent's engine power in later
     * races.
     */
    private byte[] loseStreak;
    /**
     * Time trial rankings indexed by animPhase * 7 + driverIndex, in the same layout as
     * stageBlocks.
     */
    private int[][] timeTrialRecords;
    /**
     * Bit set per driver for mode 4 clears, one bit for each (target, course) pair.
     */
    private int[] clearedMask;
    /**
     * Best stored rank per stage for mode 2, kept as rank + 1 so that 0 means none.
     */
    private byte[] flagsB;
    /**
     * Mode 3 result per stage: score in the low 24 bits and rank + 1 in the bits above.
     */
    private int[] stageScores;
    /**
     * Accumulated in thousands of distanceUnits at each committed race end.
     */
    private int odometer;
    public int state;
    /**
     * Value 1 clears the player's flag Q, the same flag used to hide cars that are far away.
     */
    private int viewMode;
    /**
     * Chooses between the two viewport and perspective setups applied when a stage loads.
     */
    private int hudLayout;
    private short[][] cellTableA;
    /**
     * Rows are read as [playerIndex, driverIndex, targetIndex] per stage; the last row is the
     * final stage.
     */
    private final short[][] carTable;
    private final short[][] courseTable;
    /**
     * Row [0] gives the player index when the tutorial hands over to mode 2.
     */
    private final short[][] diaryTable;
    private int tick;
    /**
     * Entry 3 is an action flag that is added to or removed from actionFlags for automatic
     * steering and passed to both cars while they coast after the finish.
     */
    private int[] keyMap;
    private int targetIndex;
    /**
     * Selects portraits, the time-trial record row, the clearedMask word, and whether the speed
     * hint is shown.
     */
    private int driverIndex;
    private int mode;
    private int playerIndex;
    private int animPhase;
    int overlayX;
    int overlayY;
    private int timeRule;
    private int flashCounter;
    private int stepCount;
    private int replayFlag;
    private int countdownTimer;
    private int countdownActive;
    private int tutorialHint;
    /**
     * Maps a stage index to a linked stage; a reverse search of this array turns a linked stage
     * back into a mode 0 stage.
     */
    private int[] indexSteps;
    /**
     * Used only to test whether the rival's position is visible, for culling.
     */
    private HeadingTracker hitEffect;
    private TrackMap track;
    /**
     * The live race cars: index 0 is the player and must exist; index 1 is the rival and may be
     * null.
     */
    private Car[] features;
    /**
     * Spare car instances; index 1 is copied from carPair to become the time-trial ghost.
     */
    private Car[] carModels;
    /**
     * Input bitmask built each race frame; 0x2000 and 0x4000 are the two steering directions. It
     * is cleared after control so nothing carries over.
     */
    private int actionFlags;
    private int replayTimer;
    /**
     * Frame delay used before dialog input and as the post-finish coast length; it is reused by
     * several states.
     */
    private int countdown2;
    /**
     * Consecutive frames for which sideOf reported the player's heading as negative; nonzero
     * enables assisted steering.
     */
    private int offTrackFrames;
    private boolean timerRunning;
    private int driftFrames;
    private boolean dialogOpen;
    private boolean showHud;
    private boolean showStartSign;
    /**
     * Smoothed look-ahead point in 4096-scaled units, halved toward the new target each frame.
     */
    private int cameraTargetX;
    private int cameraTargetZ;
    boolean pauseRequested;
    private boolean replayPlaying;
    /**
     * Best qualifying time from earlier time-trial runs; a run at or under it replaces the ghost.
     */
    private int lastSpawn;
    /**
     * Chosen exit path (0 or 1) handed to the later states 21, 30 and 31.
     */
    private int nextStep;
    private String[] scrollLines;
    /**
     * Advances one per replay frame while text lines are set, and is checked against scrollOffset
     * and line height.
     */
    private int scrollPos;
    private int[] scrollColors;
    /**
     * Segment around which replay and tutorial cars stay visible, and the segment the track is
     * rendered from.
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
    private int driftBonus;
    private int distanceUnits;
    private int lapMarker;
    /**
     * Used as the race clock: it rises by 10 or 12 per frame, launches the cars when it steps onto
     * 0, and is stored as the finish time.
     */
    private int cameraPitch;
    /**
     * Time limit compared with the clock; checkpoints and combo banking can raise it.
     */
    private int cameraYawTarget;
    /**
     * Race outcome: 1 for a time-out, 2 when the player wins or finishes alone, 3 for the other
     * side of the line test, and 7 for the mode 3 variant.
     */
    private int cameraAngle;
    /**
     * Rank index from the finish time; added to bottomSlot to give rankScore.
     */
    private int lowTicks;
    private int bottomSlot;
    private int rankScore;
    int soundId;
    int loadedId;
    /**
     * Effect handles below are -1 when no effect is shown and are passed to removeEffect before
     * they are replaced.
     */
    int speedBadgeEffect;
    int speedBadgeLevel;
    int driftEffect;
    int crashEffect;
    int boostEffect;
    int airEffect;
    int crashFrames;
    int lastHintTime;
    int speedBadgeTime;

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
            handleKey3(KeyInput.pressedKeys);
            // Cases 2, 4, 6, 8, 10 and 32 have no break and run on into 3, 5, 7, 9, 12 and 33, so
            // each phase's setup shares a call with its first update.
            switch (state) {
                case 2: {
                    // Modes other than 0, 2 and 3 keep -1 and skip straight to race setup.
                    byte dialog = -1;
                    switch (mode) {
                        case 0:
                            dialog = scriptTable[animPhase][0];
                            break;
                        case 2:
                            dialog = paletteBytesA[animPhase];
                            break;
                        case 3:
                            dialog = paletteBytesB[animPhase];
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
                    for (int i = 0; i < features.length; i++) {
                        Car car = features[i];
                        if (car != null) {
                            Car.setFlagT(car, false);
                            Car.setFlagR(car, false);
                            Car.setFlagS(car, false);
                            Car.setFlagU(car, false);
                            Car.setFlagQ(car, true);
                        }
                    }
                    // The final story stage hides the player model during its dialogs; the
                    // post-race dialog repeats this test.
                    if (mode == 0 && animPhase == 4) {
                        Car.setFlagQ(features[0], false);
                    }
                    focusOn(track.startX);
                    updateCameraShot(-1, 500);
                    dialogOpen = true;
                    // Dialog input is ignored for 5 frames after it opens.
                    countdown2 = 5;
                    soundId = 4;
                    SoundPlayer.play(soundId, 0);
                    loadedId = 0;
                    state = 3;
                }
                // 赛前对话结束后继续
                case 3: {
                    // Waits out countdown2, then keeps calling changeLevel(true) while dialogOpen.
                    // Once the dialog closes, the phase ends when changeLevel(false) returns
                    // false.
                    if (countdown2 > 0) {
                        countdown2--;
                    } else if (!dialogOpen) {
                        if (!changeLevel(false)) {
                            SoundPlayer.stopSound(4, false);
                            state = 4;
                            // On a story stage with no recorded best time, a zero flagsB for its
                            // linked stage and animPhase below 4, the race is diverted: phase 0
                            // goes to state 31 with nextStep 0, and phases 1 to 3 go to state 30
                            // with nextStep 1.
                            if (mode == 0 && flashCounter == 0) {
                                int nextStage = indexSteps[animPhase];
                                int requiredRank = 2;
                                if (stageBlocks[animPhase][2] == 0 && flagsB[nextStage] == 0 && animPhase < 4) {
                                    GameMain.setSoftKeyIds(-1, -1);
                                    if (animPhase > 0) {
                                        state = 30;
                                        nextStep = 1;
                                    } else {
                                        state = 31;
                                        nextStep = 0;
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
                    if (replayFlag == 0) {
                        GameMain.setSoftKeyIds(2, 1);
                    }
                    // Engine power is stats[22] shifted right by 3; for example 800 gives 100.
                    int power = features[0].stats[22];
                    Car.setPower(features[0], (short) (power >> 3));
                    if (features[1] != null) {
                        // In mode 1 the rival keeps the player's raw power; in other modes it
                        // gains (1 + streak) / 50 of its own. For example, 800 with streak 4 gives
                        // 800 + 4000 / 50 = 880, which sets power 110.
                        if (mode != 1) {
                            // 连败次数越多，对手越强
                            byte streak = loseStreak[targetIndex];
                            // A byte streak can read negative or too large; both are treated as
                            // the maximum of 15.
                            if (streak > 15 || streak < 0) {
                                streak = 15;
                            }
                            power = features[1].stats[22] + features[1].stats[22] * (1 + streak) / 50;
                        }
                        Car.setPower(features[1], (short) (power >> 3));
                    }
                    setupRace();
                    // Sums column 1 of every checkpoint; the pace target is (sum + 500) / 10, so
                    // 3000 + 2500 gives 600.
                    int courseTime = 0;
                    for (int i = 0; i < TrackMap.getCheckpoints(track).length; i++) {
                        courseTime += TrackMap.getCheckpoints(track)[i][1];
                    }
                    for (int i = 0; i < features.length; i++) {
                        Car car = features[i];
                        if (car != null) {
                            Car.setFlagQ(features[i], true);
                            car.setPace((courseTime + 500) / 10, 4, -1);
                            Car.setFlagT(car, true);
                            Car.setFlagR(car, true);
                            Car.setFlagS(car, true);
                            Car.setFlagU(car, true);
                        }
                    }
                    // Run after the loop so view mode 1 can still hide the player model.
                    Car.setFlagQ(features[0], viewMode != 1);
                    updateCameraShot(viewMode, 0);
                    showHud = true;
                    showStartSign = true;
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
                    // Making cachedSegment differ from viewSegment forces rebuildView at the end
                    // of this frame.
                    track.viewSegment = 0;
                    track.cachedSegment = -1;
                    SoundPlayer.startOnChannel(10, 1, 1);
                    // Values above 1 are clamped, so track music is sound 5 or 6; for example a
                    // cell value of 3 plays sound 6.
                    short bgm = cellTableA[playerIndex][0];
                    if (bgm > 1) {
                        bgm = 1;
                    }
                    soundId = 5 + bgm;
                    SoundPlayer.play(soundId, 0);
                    loadedId = 0;
                    // A resumed race keeps the points banked before the pause.
                    if (replayMode != 1) {
                        recordCount = 0;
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
                    finishType = 0;
                }
                // 比赛进行中
                case 5: {
                    Car player = features[0];
                    Car rival = features[1];
                    // While replayFlag is 1 the race logic is skipped, but the track is still
                    // rendered after the switch.
                    if (replayFlag == 1) {
                        replayTimer = 0;
                        break;
                    }
                    // A pause stops music and the skid channel and keeps camera and player flags
                    // current, but no car moves.
                    if (pauseRequested) {
                        SoundPlayer.stopSound(soundId, false);
                        SoundPlayer.stopSound(10, false);
                        skidSound = -1;
                        skidFrames = 0;
                        updateCameraShot(viewMode, 2);
                        Car.setFlagQ(player, viewMode != 1);
                        Car.setFlagR(player, Car.getDisplayFlag(player));
                        Car.setFlagT(player, Car.getDisplayFlag(player));
                        break;
                    }
                    changeLevel(true);
                    statusText = "";
                    // The launch block only runs when the clock is exactly 0, so the clock must
                    // step onto 0 from a negative multiple of the step.
                    if (cameraPitch <= 150) {
                        hintIndex = -1;
                        switch (cameraPitch) {
                            case 0:
                                showStartSign = false;
                                removeEffect(0);
                                if (player != null) {
                                    player.running = true;
                                    // Bit 4 of flags re-places the player at its reset segment
                                    // when the race starts.
                                    if ((player.flags & 4) != 0) {
                                        player.place(3, track, player.resetSegment);
                                    }
                                }
                                if (rival != null) {
                                    rival.running = true;
                                    // The final story stage raises the rival's aiLevel to 48 and
                                    // time trials set 96; other modes keep the current value.
                                    switch (mode) {
                                        case 0:
                                            if (animPhase == carTable.length - 1) {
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
                                showStartSign = false;
                                removeEffect(0);
                                if (player != null) {
                                    player.running = true;
                                    if ((player.flags & 4) != 0) {
                                        player.place(3, track, player.resetSegment);
                                    }
                                }
                                if (rival != null) {
                                    rival.running = true;
                                    switch (mode) {
                                        case 0:
                                            if (animPhase == carTable.length - 1) {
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
                        actionFlags |= readInput();
                        // While key mask 65536 is held, the car steers with the curve sign:
                        // negative sets 0x2000 and positive sets 0x4000. The steering rate is
                        // raised to at least 500, and keyMap[3] is removed while drifting.
                        if (KeyInput.isHeld(65536)) {
                            int minSteer = 500;
                            actionFlags |= keyMap[3];
                            if (TrackMap.getCurve(track) < 0) {
                                actionFlags |= 0x2000;
                                if (features[0].steerRate < minSteer) {
                                    features[0].steerRate = minSteer;
                                }
                                if (player.drifting) {
                                    actionFlags &= ~keyMap[3];
                                }
                            }
                            if (TrackMap.getCurve(track) > 0) {
                                actionFlags |= 0x4000;
                                if (features[0].steerRate < minSteer) {
                                    features[0].steerRate = minSteer;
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
                        if (offTrackFrames > 0 && assistMode == 1) {
                            // 偏离赛道时按赛道方向自动转向
                            Vec3 trackDir = track.getDirection(features[0].segment, 1);
                            Vec3 heading = features[0].heading;
                            int dirX = (int) (trackDir.x * 4096.0F);
                            int dirZ = (int) (trackDir.z * 4096.0F);
                            int headX = (int) (heading.x * 4096.0F);
                            int cross = dirX * (int) (heading.z * 4096.0F) - dirZ * headX >> 12;
                            if (cross > 0) {
                                actionFlags |= 0x2000;
                                actionFlags &= ~0x4000;
                            } else if (cross < 0) {
                                actionFlags |= 0x4000;
                                actionFlags &= ~0x2000;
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
                        if ((actionFlags & 0x2000) != 0 && steerDir <= 0) {
                            steerDir = -1;
                            features[0].steerRate += steerStep;
                            if (features[0].steerRate > 1000) {
                                features[0].steerRate = 1000;
                            }
                        } else if ((actionFlags & 0x4000) != 0 && steerDir >= 0) {
                            steerDir = 1;
                            features[0].steerRate += steerStep;
                            if (features[0].steerRate > 1000) {
                                features[0].steerRate = 1000;
                            }
                        } else {
                            steerDir = 0;
                            features[0].steerRate = baseSteerRate;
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
                            Car.setFlagQ(features[1], false);
                        } else {
                            Car.setFlagQ(features[1], true);
                        }
                        rival.move(track, player);
                        rival.updateModel();
                    }
                    updateCameraShot(viewMode, 2);
                    Car.setFlagQ(player, viewMode != 1);
                    Car.setFlagR(player, Car.getDisplayFlag(player));
                    Car.setFlagT(player, Car.getDisplayFlag(player));
                    if (rival != null) {
                        rival.culled = !hitEffect.isVisible(rival.position);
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
                    cameraTargetX += (int) (player.position.x * 4096.0F) + ((int) (player.heading.x * 4096.0F) * 10000 >> 12);
                    cameraTargetZ += (int) (player.position.z * 4096.0F) + ((int) (player.heading.z * 4096.0F) * 10000 >> 12);
                    cameraTargetX >>= 1;
                    cameraTargetZ >>= 1;
                    // The last checkpoint is skipped. Column 2 marks a checkpoint as passed, so
                    // each one counts once. Under timeRule 0 its column 1 extends the time limit,
                    // and a rival with flags 0 is re-placed where it stands.
                    for (int i = 0; i < TrackMap.getCheckpoints(track).length - 1; i++) {
                        int[] checkpoint = TrackMap.getCheckpoints(track)[i];
                        if (checkpoint[2] == 0 && (track.reversed ? checkpoint[0] >= player.segment : checkpoint[0] <= player.segment)) {
                            checkpoint[2] = 1;
                            if (timeRule == 0) {
                                cameraYawTarget += checkpoint[1];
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
                            if (features[0].speed > 120) {
                                boostEffect = addEffect(5, 14, 0, effectX, effectY, 28, 32, 0);
                            } else if (features[0].speed > 60) {
                                boostEffect = addEffect(5, 13, 1, effectX, effectY, 28, 32, 257);
                            } else if (features[0].speed > 30) {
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
                        if (features[0].speed > 145) {
                            if (airEffect == -1) {
                                airEffect = addEffect(-1, 36, 0, effectX, effectY, 28, 32, 0);
                            }
                        } else if (features[0].speed > 100) {
                            if (airEffect == -1) {
                                airEffect = addEffect(-1, 35, 0, effectX, effectY, 28, 32, 0);
                            }
                        } else if (features[0].speed > 0 && airEffect == -1) {
                            airEffect = addEffect(-1, 34, 0, effectX, effectY, 28, 32, 0);
                        }
                    } else if (player.colliding) {
                        // A collision replaces the drift effect; the fast tier is drawn 10 pixels
                        // further left.
                        if (driftEffect != -1) {
                            removeEffect(driftEffect);
                        }
                        driftEffect = -1;
                        if (features[0].speed > 120) {
                            if (crashEffect == -1) {
                                crashFrames = 0;
                                crashEffect = addEffect(3, 29, 1, effectX - 10, effectY, 28, 32, 771);
                            }
                        } else if (features[0].speed > 60) {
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
                        if (features[0].speed > 130) {
                            if (driftEffect == -1) {
                                driftEffect = addEffect(-1, 18, 4, -1, effectY - 10, 34, 29, 66050);
                            }
                        } else if (features[0].speed > 90) {
                            if (features[0].meshId == 0) {
                                if (driftEffect == -1) {
                                    driftEffect = addEffect(-1, 23, 1, effectX, effectY, 28, 32, 257);
                                }
                            } else if (driftEffect == -1) {
                                driftEffect = addEffect(-1, 17, 4, -1, effectY - 10, 34, 29, 66050);
                            }
                        } else if (features[0].speed > 5) {
                            if (features[0].meshId == 0) {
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
                        if (features[0].speed > 120) {
                            if (speedBadgeLevel != 2) {
                                if (speedBadgeLevel != -1) {
                                    removeEffect(speedBadgeEffect);
                                }
                                speedBadgeLevel = 2;
                                speedBadgeEffect = addEffect(-1, 2, 4, -1, effectY - 30, 34, 29, 66050);
                                speedBadgeTime = cameraPitch;
                            }
                        } else if (features[0].speed > 60) {
                            if (speedBadgeLevel != 1) {
                                if (speedBadgeLevel != -1) {
                                    removeEffect(speedBadgeEffect);
                                }
                                speedBadgeLevel = 1;
                                speedBadgeEffect = addEffect(-1, 1, 4, -1, effectY - 30, 34, 29, 66050);
                                speedBadgeTime = cameraPitch;
                            }
                        } else if (features[0].speed > 30 && speedBadgeLevel != 0) {
                            if (speedBadgeLevel != -1) {
                                removeEffect(speedBadgeEffect);
                            }
                            speedBadgeLevel = 0;
                            speedBadgeEffect = addEffect(-1, 0, 4, -1, effectY - 30, 34, 29, 66050);
                            speedBadgeTime = cameraPitch;
                        }
                        if (cameraPitch - speedBadgeTime > 300 && speedBadgeLevel != -1) {
                            removeEffect(speedBadgeEffect);
                        }
                        // Driver 0 above speed 105 gets this hint at most once every 200 clock
                        // units.
                        if (features[0].speed > 105 && driverIndex == 0 && cameraPitch - lastHintTime > 200) {
                            addEffect(5, 49, 5, GameMain.viewHeight >> 1, (GameMain.viewHeight >> 1) + 32, 28, 32, 0);
                            lastHintTime = cameraPitch;
                        }
                    }
                    // 漂移连击计分
                    if (!wasDrifting && player.drifting && abs(player.slipAngle) > 100) {
                        comboGain = 5;
                        if (features[0].speed > 150) {
                            comboGain += 20;
                        } else if (features[0].speed > 125) {
                            comboGain += 13;
                        } else if (features[0].speed > 100) {
                            comboGain += 8;
                        } else if (features[0].speed > 80) {
                            comboGain += 5;
                        }
                    }
                    if (comboTimer > 0) {
                        comboTimer--;
                    }
                    prevComboPoints = comboPoints;
                    // Points build only from the second drift frame on and only once the clock is
                    // past 200. Each such frame reloads the 15-frame bank delay.
                    if (wasDrifting && player.drifting && cameraPitch > 200) {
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
                        recordCount += comboPoints;
                        if (mode == 3 && timeRule == 1) {
                            int extraTime = comboPoints / 30 * 100;
                            cameraYawTarget += extraTime;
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
                    if (track.reversed ? player.segment <= track.endX : player.segment >= track.endX) {
                        if (rival != null) {
                            if (track.reversed ? rival.segment <= track.endX : rival.segment >= track.endX) {
                                // 两车都过线时按终点线两侧判定先后
                                int relX = (int) ((player.position.x - rival.position.x) * 4096.0F);
                                int relZ = (int) ((player.position.z - rival.position.z) * 4096.0F);
                                int[] vertices = track.vertices;
                                int base = track.endX * 16;
                                int edgeX;
                                int edgeZ;
                                if (track.reversed) {
                                    edgeX = vertices[base + 6] - vertices[base + 9];
                                    edgeZ = vertices[base + 8] - vertices[base + 11];
                                } else {
                                    edgeX = vertices[base + 0] - vertices[base + 3];
                                    edgeZ = vertices[base + 2] - vertices[base + 5];
                                }
                                cameraAngle = edgeZ * relX - edgeX * relZ > 0 ? 2 : 3;
                                if (mode == 1) {
                                    cameraAngle = 2;
                                }
                            } else {
                                cameraAngle = 2;
                            }
                        } else {
                            cameraAngle = 2;
                        }
                        // 按本帧越线比例修正成绩
                        int moveX = (int) ((player.position.x - player.prevPosition.x) * 4096.0F);
                        int moveZ = (int) ((player.position.z - player.prevPosition.z) * 4096.0F);
                        int[] vertices = track.vertices;
                        int base = track.endX * 16 + 0;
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
                            edgeX = vertices[base + 0] - vertices[base + 3];
                            edgeZ = vertices[base + 2] - vertices[base + 5];
                            toEdgeX = vertices[base + 3] - (int) (player.prevPosition.x * 4096.0F);
                            toEdgeZ = vertices[base + 5] - (int) (player.prevPosition.z * 4096.0F);
                        }
                        int cross = edgeZ * moveX - edgeX * moveZ;
                        int edgeCross = edgeZ * toEdgeX - edgeX * toEdgeZ;
                        int overshoot = 0;
                        if (cross != 0) {
                            overshoot = edgeCross / (cross / 10);
                        }
                        if (overshoot >= 10) {
                            overshoot = 9;
                        } else if (overshoot < 0) {
                            overshoot = 0;
                        }
                        cameraPitch -= overshoot;
                        // Points still pending at the line are banked, since the combo timer will
                        // not run again.
                        if (comboPoints > 0) {
                            recordCount += comboPoints;
                        }
                        state = 6;
                        finishTime = cameraPitch;
                    } else if (cameraYawTarget - cameraPitch - 10 <= 0 && mode != 2 && assistMode == 1) {
                        cameraAngle = 1;
                        state = 6;
                        finishTime = 0;
                    }
                    if (player.colliding) {
                        driftBonus += player.slideAmount;
                    }
                    // A skid candidate needs ground contact, drifting, a running clock and music
                    // playing.
                    skidCandidate = -1;
                    if (Car.getAirTime(player) == 0) {
                        if (player.drifting) {
                            if (cameraPitch > 0 && soundId != -1) {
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
                    if (features[0].drifting) {
                        driftFrames++;
                    } else {
                        driftFrames = 0;
                    }
                    // The clock gains 10 per frame below 150 and 12 from then on. A time-out
                    // rounds it down to a multiple of 100, so 1234 becomes 1200.
                    if (countdownTimer >= 0) {
                        if (cameraPitch < 150) {
                            cameraPitch += 10;
                        } else {
                            cameraPitch += 12;
                        }
                        if (cameraAngle == 1) {
                            cameraPitch -= cameraPitch % 100;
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
                    finishType = 0;
                    finishTicks = 0;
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
                    if (cameraAngle == 1) {
                        finishType = 3;
                    }
                    // A mode 3 win is re-graded by selectVariant using score under timeRule 0, or
                    // remaining time otherwise; variant 7 is handled like a time-out.
                    if (mode == 3 && cameraAngle == 2) {
                        if (timeRule == 0) {
                            cameraAngle = selectVariant(animPhase, timeRule, recordCount);
                        } else {
                            cameraAngle = selectVariant(animPhase, timeRule, cameraYawTarget - cameraPitch - 10);
                        }
                        if (cameraAngle == 7) {
                            finishType = 3;
                        }
                    }
                    // The time rank and score rank are summed into rankScore; saved results use it
                    // as rankScore + 1.
                    lowTicks = findRangeIndex(mode, animPhase, cameraPitch);
                    bottomSlot = findRangeIndexDescending(mode, animPhase, recordCount);
                    this.rankScore = lowTicks + bottomSlot;
                    features[0].place(1, track, features[0].resetSegment);
                    Car.setFlagR(features[0], true);
                    Car.setFlagS(features[0], true);
                    TrackMap.setZone(track, 0);
                    // Cars coast for up to 70 frames after the finish.
                    countdown2 = 70;
                    // Outside modes 2 and 3, sound 18 plays unless the outcome is 2; in those
                    // modes it plays only on a time-out.
                    if (mode != 2 && mode != 3) {
                        soundId = cameraAngle != 2 ? 18 : 19;
                    } else {
                        soundId = cameraAngle == 1 ? 18 : 19;
                    }
                    if (soundVolume > 0) {
                        SoundPlayer.play(soundId, 1);
                    }
                    loadedId = 0;
                    state = 7;
                    showStartSign = true;
                }
                // 冲线后的收尾与成绩记录
                case 7: {
                    statusText = "";
                    // While coasting, both cars are driven with keyMap[3]. countdown2 stops at 1,
                    // and here only finishType 3 takes it to 0.
                    if (countdown2 > 0) {
                        Car player = features[0];
                        Car rival = features[1];
                        if (player != null) {
                            player.control(track, player, keyMap[3]);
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
                        for (int i = 0; i < features.length; i++) {
                            Car car = features[i];
                            if (car != null) {
                                Car.setFlagQ(car, true);
                                car.culled = false;
                                if (car.running) {
                                    car.updateModel();
                                }
                            }
                        }
                        updateCameraShot(cameraAngle != 1 ? -4 : 2, 0);
                        if (countdown2 > 1) {
                            countdown2--;
                        }
                        if (countdown2 == 1 && finishType == 3) {
                            countdown2 = 0;
                        }
                        break;
                    }
                    if (finishType == 1) {
                        finishTicks++;
                        updateCameraShot(cameraAngle != 1 ? -4 : 2, 0);
                        break;
                    }
                    // Results are committed once, on the frame changeLevel(false) returns false.
                    if (!changeLevel(false)) {
                        lapMarker = -1;
                        timerRunning = false;
                        odometer += distanceUnits / 1000;
                        // Times, ranks and streaks are saved only for outcomes other than time-out
                        // and variant 7.
                        if (cameraAngle != 1 && cameraAngle != 7) {
                            if (cameraPitch > 0) {
                                int bonusBase = 100;
                                int courseTime = 1000;
                                for (int i = 0; i < TrackMap.getCheckpoints(track).length; i++) {
                                    courseTime += TrackMap.getCheckpoints(track)[i][1];
                                }
                                // Fewer collision slides give more: 99900 / (slide + 100). Each
                                // clock unit under the course time adds 1000. For example, slide
                                // 900 gives 99, and course time 6500 with clock 6000 adds 500000.
                                driftBonus = 99900 / (driftBonus + 100);
                                driftBonus += (courseTime - cameraPitch) * 1000;
                            } else {
                                driftBonus = 0;
                            }
                            int[] records = null;
                            switch (mode) {
                                case 0:
                                    records = stageBlocks[animPhase];
                                    break;
                                case 1:
                                    records = timeTrialRecords[animPhase * 7 + driverIndex];
                                    break;
                                default:
                                    break;
                            }
                            if (records != null) {
                                // 把本次成绩插入前五名（时间、分数成对存放）
                                int[] ranking = {records[2], records[3], records[4], records[5], records[6], records[7], records[8], records[9], records[10], records[11],
                                        cameraPitch, recordCount};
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
                                    records[slot + 0] = ranking[i << 1];
                                    records[slot + 1] = ranking[(i << 1) + 1];
                                }
                            }
                            switch (mode) {
                                // Mode 2 overwrites the stage value when it is empty or when rank
                                // + 1 is larger than the stored value; for example, stored 2 and
                                // new 3 gives 3.
                                case 2: {
                                    int rank = this.rankScore + 1;
                                    if (flagsB[animPhase] != 0 && flagsB[animPhase] >= rank) {
                                        break;
                                    }
                                    flagsB[animPhase] = (byte) rank;
                                    break;
                                }
                                // Mode 3 keeps the higher score and packs rank + 1 above bit 24,
                                // so scores are limited to 24 bits.
                                case 3: {
                                    int rank = this.rankScore + 1;
                                    if (stageScores[animPhase] != 0 && (stageScores[animPhase] & 0xffffff) >= recordCount) {
                                        break;
                                    }
                                    stageScores[animPhase] = recordCount;
                                    stageScores[animPhase] |= rank << 24;
                                    break;
                                }
                                case 4:
                                    if (cameraAngle == 2) {
                                        // For example, a course table of length 6, target 1 and
                                        // phase 2 set bit 8.
                                        clearedMask[driverIndex] |= 1 << targetIndex * courseTable.length + animPhase;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // A win resets the opponent's loss streak; any other committed result
                            // adds one, up to 15.
                            if (targetIndex >= 0) {
                                if (cameraAngle == 2) {
                                    loseStreak[targetIndex] = 0;
                                } else if (loseStreak[targetIndex] < 15) {
                                    loseStreak[targetIndex]++;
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
                                if (cameraAngle != 1) {
                                    state = 10;
                                    break;
                                }
                                state = 19;
                                break;
                        }
                        GameMain.setSoftKeyIds(-1, -1);
                        // Runs after every state choice above, so the saved progress includes this
                        // race.
                        saveProgress();
                    }
                    break;
                }
                case 8: {
                    SoundPlayer.stopSound(soundId, false);
                    soundId = -1;
                    // Every entry is dereferenced here, so this state needs both cars present.
                    for (int i = 0; i < features.length; i++) {
                        features[i].active = true;
                        Car.setFlagT(features[i], true);
                        Car.setFlagR(features[i], false);
                        Car.setFlagS(features[i], false);
                        Car.setFlagU(features[i], false);
                    }
                    int dialogSlot = 0;
                    // Outcome 1 uses slot 3, 2 uses slot 1 and 3 uses slot 2; any other outcome
                    // falls back to slot 0.
                    switch (cameraAngle) {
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
                    advanceDialog(scriptTable[animPhase][dialogSlot], true);
                    setCameraShot(track.endX, 0, 0);
                    if (mode == 0 && animPhase == 4) {
                        Car.setFlagQ(features[0], false);
                    }
                    updateCameraShot(-1, -500);
                    countdown2 = 5;
                    dialogOpen = true;
                    soundId = 4;
                    SoundPlayer.play(4, 0);
                    loadedId = 0;
                    state = 9;
                }
                // 赛后对话
                case 9: {
                    // Same close sequence as the pre-race dialog, but a time-out skips the replay.
                    if (countdown2 > 0) {
                        countdown2--;
                        break;
                    }
                    if (dialogOpen) {
                        GameMain.setSoftKeyIds(-1, 3);
                        changeLevel(true);
                        break;
                    }
                    if (!changeLevel(false)) {
                        if (cameraAngle != 1) {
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
                        setCameraShot(track.startX, 1, 1);
                        for (int i = 0; i < features.length; i++) {
                            if (features[i] != null) {
                                features[i].running = true;
                            }
                        }
                    } else {
                        for (int i = 0; i < features.length; i++) {
                            if (features[i] != null) {
                                features[i].place(2, track, 0);
                                Car.setFlagT(features[i], true);
                                Car.setFlagR(features[i], true);
                                Car.setFlagS(features[i], true);
                                Car.setFlagU(features[i], true);
                                features[i].running = true;
                            }
                        }
                    }
                    updateCameraShot(-2, 0);
                    scrollLines = null;
                    scrollColors = null;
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
                    Car player = features[0];
                    Car rival = features[1];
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
                            Car.setFlagQ(features[0], false);
                        } else {
                            Car.setFlagQ(features[0], true);
                        }
                        player.move(track, rival);
                    }
                    if (rival != null) {
                        if (abs(rival.segment - segmentRef) > 10) {
                            Car.setFlagQ(features[1], false);
                        } else {
                            Car.setFlagQ(features[1], true);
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
                    // height 14 need scrollPos − scrollOffset above 80.
                    if (((track.reversed ? player.segment <= track.endX : player.segment >= track.endX) || mode != 6 && player.flags == 1)
                            && (scrollLines == null || scrollLines.length * (lineHeight + 2) < scrollPos - scrollOffset)) {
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
                    loadImage(78, "/replay", true);
                    GameMain.setSoftKeyIds(5, 3);
                    // Four slots are listed with the first one preselected; state 15 follows.
                    int slotCount = 4;
                    saveTitle = "\u9009\u62e9\u5b58\u6863";
                    saveSlots = new String[4][];
                    saveSlot = 0;
                    for (int i = 0; i < 4; i++) {
                        saveSlots[i] = readSaveInfo(i);
                        saveSlots[i][7] = "";
                    }
                    state = 15;
                    break;
                }
                case 16:
                    // 回放存档：头部为模式、关卡、车辆与成绩，之后是各车的记录数据
                    try {
                        GameMain.images[78] = null;
                        byte[][] recordings = new byte[features.length][];
                        int totalSize = 10;
                        for (int i = 0; i < features.length; i++) {
                            if (features[i] != null) {
                                recordings[i] = features[i].saveRecording();
                                totalSize += 4 + recordings[i].length;
                            }
                        }
                        byte[] buffer = new byte[15360];
                        int offset = 0;
                        int rank = this.rankScore;
                        buffer[offset++] = (byte) mode;
                        buffer[offset++] = (byte) animPhase;
                        buffer[offset++] = (byte) playerIndex;
                        buffer[offset++] = (byte) driverIndex;
                        buffer[offset++] = (byte) targetIndex;
                        buffer[offset++] = (byte) rank;
                        // writeInt returns the offset just after the written value, which chains
                        // the writes.
                        int pos = writeInt(buffer, offset, cameraPitch);
                        for (int i = 0; i < features.length; i++) {
                            if (features[i] != null) {
                                int length = recordings[i].length;
                                int dataPos = writeInt(buffer, pos, length);
                                System.arraycopy(recordings[i], 0, buffer, dataPos, length);
                                pos = dataPos + length;
                            }
                        }
                        Storage.write("RepData", 15360 * saveSlot, buffer);
                        for (int i = 0; i < recordings.length; i++) {
                            recordings[i] = null;
                        }
                        byte[][] releasedRecordings = null;
                        byte[] releasedBuffer = null;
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
                    if (mode == 0 && cameraAngle == 2) {
                        state = 22;
                        if (animPhase == 3) {
                            state = 23;
                        }
                    } else {
                        state = 20;
                    }
                    nextStep = 1;
                    break;
                case 21: {
                    // nextStep 0 means retry. A time trial that beat or matched the best time
                    // records the player's run into the rival slot as a ghost, creating the ghost
                    // from carPair if needed.
                    if (nextStep == 0) {
                        state = 4;
                        stepCount = 0;
                        switch (mode) {
                            case 1:
                                if (cameraAngle != 1 && cameraPitch <= lastSpawn) {
                                    Car player = features[0];
                                    if (features[1] == null) {
                                        carModels[1].copyFrom(carPair[player.meshId], false);
                                        features[1] = carModels[1];
                                        features[1].driverType = 4;
                                    }
                                    features[1].loadRecording(player.saveRecording());
                                    lastSpawn = cameraPitch;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    state = 1;
                    stepCount = 0;
                    // Returning from a linked stage: the reverse search in indexSteps finds the
                    // story stage that maps to the current one. For example, indexSteps {3, 0}
                    // with animPhase 0 gives 1.
                    if (flashCounter == 1) {
                        flashCounter = 2;
                        mode = 0;
                        state = 1;
                        int searchIndex = 0;
                        int index;
                        for (index = 0; index < indexSteps.length && indexSteps[index] != animPhase; index++) {}
                        animPhase = index;
                        playerIndex = carTable[animPhase][0];
                        targetIndex = carTable[animPhase][2];
                        driverIndex = carTable[animPhase][1];
                    } else if (mode == 0 && animPhase == 3) {
                        animPhase = 4;
                        nextState = 3;
                        state = 255;
                        playerIndex = carTable[animPhase][0];
                        targetIndex = carTable[animPhase][2];
                        driverIndex = 0;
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
                    animPhase = 4;
                    playerIndex = carTable[animPhase][0];
                    targetIndex = 6;
                    return nextState;
                // Tutorial setup: like the replay setup, but with the HUD and guide shown and a
                // zeroed score.
                case 32: {
                    SoundPlayer.stopSound(soundId, false);
                    soundId = -1;
                    GameMain.setSoftKeyIds(-1, -1);
                    for (int i = 0; i < features.length; i++) {
                        if (features[i] != null) {
                            features[i].place(2, track, 0);
                            Car.setFlagT(features[i], true);
                            Car.setFlagR(features[i], true);
                            Car.setFlagS(features[i], true);
                            Car.setFlagU(features[i], true);
                            features[i].running = true;
                        }
                    }
                    updateCameraShot(-2, 0);
                    scrollLines = null;
                    scrollColors = null;
                    soundId = 21;
                    SoundPlayer.play(soundId, 0);
                    loadedId = 0;
                    showHud = true;
                    replayPlaying = true;
                    state = 33;
                    track.showGuide = true;
                    recordCount = 0;
                }
                // 教学演示
                case 33: {
                    // Only the player is driven. Combo scoring runs as in a race, but without the
                    // clock gate or time bonus, and only while the player is running.
                    Car player = features[0];
                    Car rival = features[1];
                    statusText = "";
                    if (player != null) {
                        player.control(track, rival, 0);
                    }
                    if (player != null) {
                        if (abs(player.segment - segmentRef) > 10) {
                            Car.setFlagQ(features[0], false);
                        } else {
                            Car.setFlagQ(features[0], true);
                        }
                        player.move(track, rival);
                    }
                    cameraTargetX += (int) (player.position.x * 4096.0F) + ((int) (player.heading.x * 4096.0F) * 10000 >> 12);
                    cameraTargetZ += (int) (player.position.z * 4096.0F) + ((int) (player.heading.z * 4096.0F) * 10000 >> 12);
                    cameraTargetX >>= 1;
                    cameraTargetZ >>= 1;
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
                    if (features[0].running) {
                        if (!wasDrifting && player.drifting && abs(player.slipAngle) > 100) {
                            comboGain = 5;
                            if (features[0].speed > 150) {
                                comboGain += 20;
                            } else if (features[0].speed > 125) {
                                comboGain += 13;
                            } else if (features[0].speed > 100) {
                                comboGain += 8;
                            } else if (features[0].speed > 80) {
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
                            recordCount += comboPoints;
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
                    if (features[0].drifting) {
                        driftFrames++;
                    } else {
                        driftFrames = 0;
                    }
                    actionFlags = 0;
                    // 各教学步骤暂停的位置，最后一项为终点
                    int[] tutorialMarks = {36, 50, 74, 100, track.endX};
                    if (features[0].running) {
                        tutorialHint = 0;
                        if (stepCount == 2 && player.segment > tutorialMarks[0]) {
                            pauseRequested = true;
                            stepCount = 3;
                            features[0].running = false;
                        } else if (stepCount == 4 && player.segment > tutorialMarks[1]) {
                            pauseRequested = true;
                            features[0].running = false;
                        } else if (stepCount == 5 && player.segment > tutorialMarks[2]) {
                            pauseRequested = true;
                            features[0].running = false;
                        } else if (stepCount == 6 && player.segment > tutorialMarks[3]) {
                            pauseRequested = true;
                            features[0].running = false;
                        }
                    }
                    if (player.segment > tutorialMarks[4]) {
                        pauseRequested = true;
                        features[0].running = false;
                        stepCount = 7;
                    }
                    if (!features[0].running) {
                        driftFrames = 0;
                    }
                    if (!replayPlaying) {
                        // After the tutorial, play continues in mode 2 on the linked stage with no
                        // opponent target.
                        if (!changeLevel(false)) {
                            mode = 2;
                            animPhase = indexSteps[animPhase];
                            playerIndex = diaryTable[animPhase][0];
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
                    // Rotates the demo entry on every stage load.
                    demoIndex = (demoIndex + 1) % demoData.length;
                    // The tutorial entry switches to mode 5 and takes player and target from the
                    // demo file.
                    if (mode == 2 && animPhase == 0 && stepCount == 2) {
                        mode = 5;
                        demoBytes = Storage.read("demo.dat");
                        byte demoMode = demoBytes[0];
                        byte demoStage = demoBytes[1];
                        byte demoPlayer = demoBytes[2];
                        byte demoDriver = demoBytes[3];
                        byte demoTarget = demoBytes[4];
                        playerIndex = demoPlayer;
                        targetIndex = demoTarget;
                    }
                    resetStage();
                    // Layout 0 uses a viewport from y 16 with height viewHeight − 32. The other
                    // layout starts at y 56 and is 80 pixels shorter. For example, 240×320 gives
                    // 240×288 at aspect 0.75, or 240×208 at aspect 1.0.
                    if (hudLayout == 0) {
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
                            if (mode == 0 && flashCounter > 0 && animPhase < 4) {
                                state = 4;
                            }
                            if (mode == 2 && animPhase == 0 && stepCount > 1) {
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
                    loadImage(66, "/em", true);
                    loadImage(67, "/lineback01", true);
                    loadImage(68, "/lineback02", true);
                    if (targetIndex != -1) {
                        // Portrait names are built from the indexes, so driver 3 loads "/fa03";
                        // they are loaded only when there is an opponent.
                        loadImage(70, new StringBuffer("/fa0").append(driverIndex).toString(), true);
                        loadImage(71, new StringBuffer("/fa0").append(targetIndex).toString(), true);
                        loadImage(77, "/wipe00", true);
                    }
                    loadImage(69, "/plate02", true);
                    if (mode == 0) {
                        // The story banner is numbered from 1, so phase 0 loads "/btlenm01".
                        loadImage(47, new StringBuffer("/btlenm0").append(animPhase + 1).toString(), true);
                    }
                    prepareStage();
                    track.showGuide = false;
                    // The guide is shown only on the first stage of modes 0 and 2.
                    if (mode == 2 && animPhase == 0 || mode == 0 && animPhase == 0) {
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
            // State 22 advances the story stage, capped at the last carTable row, and leaves with
            // nextState 2.
            if (state == 22) {
                if (animPhase < carTable.length - 1) {
                    animPhase++;
                }
                state = 1;
                nextState = 2;
            }
            // Resuming reuses the race music choice and goes back to live racing on this same
            // frame.
            if (state == 25) {
                replayMode = 1;
                resumeRace();
                SoundPlayer.startOnChannel(10, 1, 1);
                short bgm = cellTableA[playerIndex][0];
                if (bgm > 1) {
                    bgm = 1;
                }
                soundId = 5 + bgm;
                SoundPlayer.play(soundId, 0);
                loadedId = 0;
                state = 5;
            }
            // Leaving turns a default 3 into 1. flashCounter 1, flashCounter 2 (which becomes 3)
            // or any tutorial step instead reload the stage through state 255.
            if (state == 1) {
                GameMain.setSoftKeyIds(-1, -1);
                SoundPlayer.stopSound(soundId, false);
                soundId = -1;
                if (nextState == 3) {
                    nextState = 1;
                }
                if (flashCounter == 1 || flashCounter == 2) {
                    if (flashCounter == 2) {
                        flashCounter = 3;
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
            track.renderTrack(segmentRef, 10, 10, hitEffect, animating, false);
            if (track.viewSegment != track.cachedSegment) {
                rebuildView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nextState;
    }
}
