/*
 * Drives a splash and sound-choice sequence, then a closing screen. updateLoading is a state
 * machine that takes one step per call, keyed on loadPhase. Phase 0 loads the soft-key strip, the
 * logos and the first image. Phase 1 loads one listed image per call and then prepares a MIDI
 * player. Phase 2 waits for a key that turns music on or off. Phase 3 runs a timed animation,
 * frees everything and returns 1 or 2. paintLogo reads the same loadPhase, fadePhase, fadeTimers
 * and blinkOn to draw each step. runLoop separately polls updateLastScreen and repaints until
 * finished, then opens a link if finish was called.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class LogoScreen extends BaseCanvas {

    private final int modeNone = 0;
    private final int modeLoading = 1;
    private final int modeReady = 2;
    private final int modePlaying = 3;
    private final int modeDone = 4;

    private final int frameDelay = 17;

    private boolean hasLastScreen = true;
    private Image softKeyImage;
    private Image lastScreenImage;
    /**
     * Row numbers into soft.png for the left and right keys; 0 hides that key.
     */
    private int[] softKeyOffsets = new int[2];

    private final int levelHigh = 1000;
    private final int levelMid = 1000;
    private final int levelMax = 2000;
    private final int fadeStartA = 1500;
    private final int thresholdHigh = 800;
    private final int thresholdLow = 200;
    private final int thresholdMin = 100;
    private final int stepCountA = 2;
    private final int stepCountB = 5;
    private final int iconSpacing = 52;

    private Image gameLogo;
    private Image soundIcon;

    private final int slotZero = 0;
    private final int slotOne = 1;
    private final int slotTwo = 2;
    private final int slotThree = 3;
    private final int slotFour = 4;
    private final int slotFive = 5;
    private final int slotSix = 6;
    private final int slotSeven = 7;
    private final int slotEight = 8;

    private int loadIndex;

    private final int phaseIdle = 0;
    private final int phaseActive = 1;
    private final int phaseDone = 2;

    private Player music;
    private boolean playMusic = false;

    private int fadePhase;
    private int fadeProgress;
    private boolean blinkOn;
    /**
     * Three countdown timers, one per icon, set to 1500, 1000 and 2000 and lowered by 62 on each
     * phase-3 update; paintLogo picks each icon's image from its timer.
     */
    private int[] fadeTimers = new int[3];
    /**
     * For icon i, the index of the image drawn once its timer is 200 or below: images 2, 0 and 1
     * for the left, middle and right slots.
     */
    private int[] frameIndexes = new int[]{2, 0, 1};

    private final int flagZero = 0;
    private final int flagOne = 1;

    private int stage = 0;

    public LogoScreen() {
    }

    /**
     * Stores the single instance and the image list whose indexes updateLoading and paintLogo rely
     * on: 0 is drawn first, 3 is the background, 4 and 5 sit beside it, and 6 to 8 are animation
     * frames. The timeout argument is passed to init but then overwritten with 100.
     */
    public static void launch(MIDlet app, Displayable parent, int leftSoftKey,
                              int rightSoftKey, int fireKey, boolean warning, boolean isLandscape,
                              int timeout) {
        instance = new LogoScreen();
        imagePaths = new String[]{"/standard/cmcc.png", "/standard/sp.png",
                "/standard/cp.png", "/standard/bg.png", "/standard/des0.png",
                "/standard/des1.png", "/standard/roll0.png",
                "/standard/roll1.png", "/standard/roll2.png",};
        instance.init(app, parent, leftSoftKey, rightSoftKey, fireKey, warning,
                isLandscape, timeout);
        instance.timeout = 100;
    }

    /**
     * If this is called before runLoop starts, the closing screen is skipped. Either way runLoop
     * makes the platform request after its loop.
     */
    public void finish() {
        openLink = true;
    }

    private void setSoftKeyOffsets(int left, int right) {
        softKeyOffsets[0] = left;
        softKeyOffsets[1] = right;
    }

    /**
     * soft.png is a strip of 17-pixel rows, and the clip keeps only the bottom 17 pixels. Offset n
     * shows row n-1: offset 1 draws at height-17, offset 2 at height-34, and 0 draws below the
     * screen, which hides that key.
     */
    private void drawSoftKeys(Graphics gw) {
        if (softKeyImage != null) {
            gw.setClip(0, this.height - 17, this.width, 17);
            gw.drawImage(softKeyImage, 0, this.height - softKeyOffsets[0] * 17,
                    Graphics.TOP | Graphics.LEFT);
            gw.drawImage(softKeyImage, this.width,
                    this.height - softKeyOffsets[1] * 17,
                    Graphics.TOP | Graphics.RIGHT);
            gw.setClip(0, 0, this.width, this.height);
        }
    }

    public int updateLoading() {

        switch (loadPhase) {
            case 0:
                images = new Image[imagePaths.length];
                setSoftKeyOffsets(0, 0);
                try {
                    // A failure in any of these loads skips the rest of this try and leaves them
                    // null; drawSoftKeys checks softKeyImage and paintLogo checks gameLogo for
                    // null.
                    softKeyImage = Image.createImage("/standard/soft.png");
                    soundIcon = Image.createImage("/standard/sound.png");
                    images[0] = Image.createImage(imagePaths[0]);
                    gameLogo = Image.createImage("/logo/gamelogo.png");
                } catch (Exception e) {
                }
                fadeProgress = 0;
                fadePhase = 0;
                fadeTimers[0] = fadeStartA;
                fadeTimers[1] = levelHigh;
                fadeTimers[2] = levelMax;
                // Index 0 was loaded above, so phase 1 continues from 1.
                loadIndex = 1;
                loadPhase = 1;
                break;

            case 1:
                // One image per call, so the nine-entry list takes eight calls here plus one more
                // to set up music.
                if (loadIndex < imagePaths.length) {
                    try {
                        images[loadIndex] = Image.createImage(imagePaths[loadIndex]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Each player step has its own catch, so a failure leaves music null or
                        // not fully prepared but still moves on to phase 2; phase 3 checks music
                        // for null before starting it.
                        music = Manager.createPlayer(getClass().getResourceAsStream("/standard/sound.mid"),
                                "audio/midi");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        music.realize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        music.prefetch();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // loadIndex becomes 1 after the increment below, and phase 3's last stage
                    // counts up from that value.
                    loadIndex = 0;
                    loadPhase = 2;
                    // Shows soft-key rows 0 and 1 as the on/off choice.
                    setSoftKeyOffsets(1, 2);
                }
                loadIndex++;
                break;

            case 2:
                // leftSoftPressed or firePressed selects music on, and rightSoftPressed selects it off. The
                // soft keys are hidden once either is chosen.
                if (leftSoftPressed || firePressed) {
                    playMusic = true;
                    loadPhase = 3;
                    setSoftKeyOffsets(0, 0);
                } else if (rightSoftPressed) {
                    playMusic = false;
                    loadPhase = 3;
                    setSoftKeyOffsets(0, 0);
                }
                break;

            case 3:
                switch (fadePhase) {
                    case 0:
                        // The 500 ms sleep happens once, on the first call of this phase, while
                        // fadeProgress is still 0.
                        if (fadeProgress == 0) {
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                        // fadeProgress goes to 62 and then 124, so music starts and fadePhase
                        // moves on during the second call. Meanwhile paintLogo sees
                        // fadeProgress/62 as 0 or 1 and shifts the icons down 0 or 5 pixels.
                        fadeProgress += 62;
                        if (fadeProgress > 100) {
                            if (playMusic && music != null) {
                                ((VolumeControl) music.getControl("VolumeControl")).setLevel(this.volumeLevel);
                                try {
                                    music.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            fadePhase = 1;
                        }
                        break;
                    case 1:
                        // A timer still above 0 loses 62 and may go negative for one call; the
                        // next call clamps it to 0, and the sum includes the negative value. The
                        // 2000 timer finishes last: 16 after 32 calls, -46 on the 33rd and 0 on
                        // the 34th, so fadePhase 2 begins after 34 calls.
                        int total = 0;
                        for (int i = 0; i < 3; i++) {
                            if (fadeTimers[i] > 0) {
                                fadeTimers[i] -= 62;
                            } else {
                                fadeTimers[i] = 0;
                            }
                            total += fadeTimers[i];
                        }
                        // Flips on every call, alternating the frame that paintLogo draws for
                        // icons whose timer is above 200.
                        blinkOn = !blinkOn;

                        if (total == 0) {
                            fadePhase = 2;
                        }
                        break;
                    case 2:
                        // loadIndex enters this stage at 1, so after 17 calls it is 1055, which is
                        // above 1000, and everything is released.
                        loadIndex += 62;
                        if (loadIndex > levelHigh) {
                            softKeyImage = null;
                            gameLogo = null;
                            soundIcon = null;
                            for (int j = 0; j < images.length; j++) {
                                images[j] = null;
                            }
                            images = null;
                            imagePaths = null;
                            if (music != null) {
                                music.close();
                            }
                            music = null;
                            // loadPhase goes back to 0, and the return value reports the choice: 1
                            // for music on, 2 for off.
                            loadPhase = 0;
                            System.gc();
                            if (playMusic) {
                                finished = true;
                                return 1;
                            } else {
                                finished = true;
                                return 2;
                            }
                        }
                        break;
                }
                break;
        }
        return 0;
    }

    public void paintLogo(Graphics gw) {
        int cx = this.width >> 1;
        int cy = this.height >> 1;
        gw.setColor(0);
        gw.fillRect(0, 0, this.width, this.height);
        switch (loadPhase) {
            // Phase 2 falls through to phase 1, adding the sound icon above the soft keys to the
            // phase-1 logo screen.
            case 2:
                gw.drawImage(soundIcon, cx, this.height - 17, Graphics.HCENTER | Graphics.BOTTOM);
            case 1:
                if (gameLogo == null) {
                    gw.setColor(0xFFFFFF);
                    gw.drawString("请在/logo/目录下添加", cx, cy - 40, Graphics.HCENTER | Graphics.BOTTOM);
                    gw.drawString("gamelogo.png", cx, cy - 40 + 22, Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    gw.drawImage(gameLogo, cx, cy - 10, Graphics.HCENTER | Graphics.BOTTOM);
                }
                if (showWarning) {
                    gw.setColor(0xFFFFFF);
                    gw.drawString("此游戏", this.width / 2, this.height - 90, Graphics.HCENTER | Graphics.TOP);
                    // landscape picks which orientation word appears in the warning.
                    gw.drawString("只适用于" + (landscape ? "横" : "竖") + "屏使用",
                            this.width / 2, this.height - 60, Graphics.HCENTER | Graphics.TOP);
                }
                gw.drawImage(images[0], cx, cy, Graphics.HCENTER | Graphics.TOP);
                break;

            case 3:
                // Background image 3 is centred first; the icons are drawn over it according to
                // fadePhase.
                gw.drawImage(images[3], cx, cy, Graphics.HCENTER | Graphics.VCENTER);
                switch (fadePhase) {
                    case 0:
                        int delta = fadeProgress / 62;
                        gw.drawImage(images[0], cx - iconSpacing, cy + delta *
                                5, Graphics.HCENTER | Graphics.VCENTER);
                        gw.drawImage(images[4], cx, cy + delta * 5, Graphics.HCENTER | Graphics.VCENTER);
                        gw.drawImage(images[5], this.width / 2 + iconSpacing,
                                cy + delta * 5, Graphics.HCENTER | Graphics.VCENTER);
                        drawSoftKeys(gw);
                        return;

                    case 1:
                    case 2:
                        if (images == null) {
                            drawSoftKeys(gw);
                            return;
                        }
                        for (int i = 0; i < 3; i++) {
                            // A timer above 800 alternates images 6 and 7. From 201 to 800, image
                            // 8 is drawn only when blinkOn is set, so it flashes. At 200 or below,
                            // the icon's own frame is drawn.
                            if (fadeTimers[i] > thresholdHigh) {
                                if (blinkOn) {
                                    gw.drawImage(images[6], cx + iconSpacing * (i - 1), cy - 9, Graphics.HCENTER | Graphics.VCENTER);
                                } else {
                                    gw.drawImage(images[7], cx + iconSpacing * (i - 1), cy - 9, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            } else if (fadeTimers[i] > thresholdLow) {
                                if (blinkOn) {
                                    gw.drawImage(images[8], cx + iconSpacing * (i - 1), cy - 9, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            } else {
                                int offsetY;
                                // A small drop-and-bounce offset: a timer of 200 gives 200/62 = 3
                                // and an offset of 6, 150 gives 2 and -2, 100 gives 1 and +2, and
                                // any value from -61 to 61 gives 0.
                                if (fadeTimers[i] / 62 == 2) {
                                    offsetY = -2;
                                } else {
                                    offsetY = fadeTimers[i] / 62 * 2;
                                }
                                gw.drawImage(images[frameIndexes[i]], cx + iconSpacing * (i - 1), cy - 7 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                        drawSoftKeys(gw);
                        return;
                }
                break;
        }
        drawSoftKeys(gw);
    }

    public void runLoop() {
        // When finish was called first, the closing screen is skipped.
        if (!openLink) {
            Display.getDisplay(midlet).setCurrent(this);
            screenState = 3;
            // Key flags are cleared so that presses made before this screen do not count as
            // choices on it.
            resetFlags();
            while (!finished) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Updating and repainting stop while the screen is paused or hidden; the loop
                // keeps sleeping 1 ms until updateLastScreen sets finished.
                if (!paused && !hidden) {
                    // Width and height are re-read on every pass, so drawing follows size changes.
                    this.width = getWidth();
                    this.height = getHeight();
                    updateLastScreen();
                    repaint();
                    serviceRepaints();
                }
            }
            // finished is cleared here because the loop above exits on it.
            finished = false;
            loadIndex = 0;
            screenState = -1;
            loadPhase = 0;
        }
        // Checked again after the loop, so a finish call made while the closing screen was showing
        // still opens the link.
        if (openLink) {
            try {
                midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 1 after finishApp on leftSoftPressed, 0 when rightSoftPressed ends the screen, and 2 while
     * it is still showing. Nothing here sets stage back to 0, so the images load only on the first
     * pass.
     */
    public int updateLastScreen() {
        switch (stage) {
            case 0:
                try {
                    softKeyImage = Image.createImage("/standard/soft.png");
                    lastScreenImage = Image.createImage("/standard/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                stage = 1;
                // Offsets 3 and 4 select rows 2 and 3 of soft.png. Without hasLastScreen the left
                // key is hidden, and stage 1 ignores it.
                if (hasLastScreen) {
                    setSoftKeyOffsets(3, 4);
                    break;
                }
                setSoftKeyOffsets(0, 4);
                break;
            case 1:
                if (hasLastScreen && leftSoftPressed) {
                    BaseCanvas.finishApp();
                    softKeyImage = null;
                    lastScreenImage = null;
                    finished = true;
                    return 1;
                }
                if (rightSoftPressed) {
                    softKeyImage = null;
                    lastScreenImage = null;
                    finished = true;
                    return 0;
                }
                break;
            default:
                break;
        }
        return 2;
    }

    public void paintLastScreen(Graphics gw) {
        gw.setColor(0);
        gw.fillRect(0, 0, this.width, this.height);
        // Draws only in stage 1 while the image is loaded; once a choice has nulled
        // lastScreenImage, only the black fill remains.
        if (lastScreenImage != null) {
            switch (stage) {
                case 1:
                    gw.drawImage(lastScreenImage, this.width >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                    drawSoftKeys(gw);
                    break;
                default:
                    break;
            }
        }
    }

    private void resetFlags() {
        // Clears every inherited key flag, including ones this class does not read.
        leftSoftPressed = false;
        rightSoftPressed = false;
        flagU = false;
        flagV = false;
        flagW = false;
        flagX = false;
        firePressed = false;
    }
}
