/*
 * Runs the game's main loop on a full-screen canvas. The constructor prepares record stores, loads
 * resources and copies the sound settings. run then sleeps 10 ms per pass, handles orientation and
 * pause, switches scenes and paints each frame before updating sound. run and paint hand off
 * through frameDone: run clears it before a repaint, and paint sets it on every path, so run waits
 * until the frame is drawn. hideNotify and sizeChanged set pauseState and wrongOrientation, which
 * run and paint both read to choose what to show. The loop ends once GameMain.ready turns false,
 * then stops sound and calls sign.exitApp.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class GameCanvas extends Canvas
        implements Runnable {

    IniD_3D_SIGN sign = null;
    SoundPlayer soundPlayer = null;
    StoreIo storage = null;
    GameScreen scene = null;

    /**
     * Nonzero while paused. hideNotify sets it to 1, and handlePause clears it when the resume key
     * is pressed.
     */
    byte pauseState;
    byte readyFlag = 1;
    boolean firstFrame = true;
    public static boolean suppressPause = false;

    /**
     * paint sets this at the end of each frame, and run clears it before repainting and then spins
     * on it, so the next update waits for the draw.
     */
    public boolean frameDone;
    /**
     * Static, so every GameCanvas shares it; sizeChanged keeps it in step with the screen width.
     */
    public static boolean wrongOrientation = false;
    private static boolean loaded = false;
    private static final String KEY_NAMES[] = {
            "key_up", "key_down", "key_left", "key_right", "key_ok",};
    private static final int KEY_CODES[] = {
            -1, -2, -3, -4, -5, -6, -7
    };
    private static final int BUTTON_RECTS[][] = {
            {
                    52, 48, 56, 56
            }, {
            52, 240, 56, 56
    }, {
            24, 132, 80, 80
    }, {
            532, 132, 80, 80
    }, {
            540, 240, 72, 72
    }
    };
    private static final int BUTTON_RECTS_ALT[][] = {
            {
                    200, 20, 240, 320
            }, {
            120, 0, 400, 360
    }
    };
    static boolean running = false;
    static boolean flagL = false;

    /**
     * run calls exitApp on this object after its loop, so it must be set before GameMain.ready
     * turns false.
     */
    public void setSign(IniD_3D_SIGN newSign) {
        sign = newSign;
    }

    public GameCanvas(boolean flag) {
        setFullScreenMode(true);
        soundPlayer = new SoundPlayer();
        storage = new StoreIo(this);
        // Record stores are ensured with these sizes before initCanvas and loadResources run.
        // Volume and effects settings are copied from configData after loadResources.
        StoreIo.ensureRecordStore("config0.dat", 1605);
        StoreIo.ensureRecordStore("config1.dat", 156);
        StoreIo.ensureRecordStore("SysData", 4096);
        StoreIo.ensureRecordStore("RepData", 61440);
        GameMain.initCanvas(this);
        StoreIo.initTables();
        GameMain.loadResources();
        SoundPlayer.volumeIndex = GameMain.configData[1];
        GameMain.effectsEnabled = GameMain.configData[2];
        pauseState = 0;
        readyFlag = 1;
        firstFrame = false;
    }

    protected void showNotify() {
    }

    /**
     * Sets GameMain.lastTickTime to the current time; handlePause calls this on resume, so the
     * tick time starts from the resume and not from before the pause.
     */
    public void resetTimer() {
        readyFlag = 1;
        GameMain.lastTickTime = System.currentTimeMillis();
    }

    /**
     * Pauses unless suppressPause is set: cursorIndex goes to 1 and music is suspended.
     * sizeChanged also calls this when the width leaves 240.
     */
    protected void hideNotify() {
        if (suppressPause) {
            return;
        }
        pauseState = 1;
        GameMain.cursorIndex = 1;
        SoundPlayer.suspendMusic();
    }

    /**
     * Key events only record state in KeyInput; run and handlePause sample it through
     * KeyInput.update.
     */
    protected void keyPressed(int keyCode) {
        KeyInput.setKeyState(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        KeyInput.setKeyState(keyCode, false);
    }

    /**
     * The low byte of requestedScene is the requested scene and currentScene the current one. currentScene is
     * updated first, so each request switches only once. Id 0 opens SoundSetupScreen and 2 opens
     * GameMenu. Any other id leaves no scene and clears GameMain.ready, which ends run.
     */
    boolean switchScene() {
        // Example: requestedScene 0x0102 has low byte 2. If currentScene is already 2, nothing
        // happens; otherwise GameMenu is built.
        if (GameMain.currentScene == (GameMain.requestedScene & 0xff)) {
            return false;
        }
        GameMain.currentScene = GameMain.requestedScene & 0xff;
        GameMain.startTransition(3, 0, 0);
        GameMain.setSoftKeyIds(-1, -1);
        GameMain.startEffect(0, 0);
        GameMain.resetCaches();
        SoundPlayer.resetMusic(0);
        // The renderer is released and the old scene reset, followed by a garbage collection and a
        // 100 ms sleep, all before the new scene object is created.
        if (Renderer.ready) {
            Renderer.release();
        }
        if (scene != null) {
            scene.reset();
            scene = null;
        }
        if ((GameMain.requestedScene & 0xff) == 1) {
            StoreIo.clearBlocks();
        }
        System.gc();
        GameMain.sleep(100);
        switch (GameMain.requestedScene & 0xff) {
            case 0:
                scene = new SoundSetupScreen();
                break;
            case 2:
                scene = new GameMenu();
                break;
            default:
                break;
        }
        if (scene == null) {
            GameMain.ready = false;
            return false;
        }
        scene.update();
        return true;
    }

    public synchronized void run() {
        // The starting width is checked first, so a wrong orientation is caught before any frame
        // runs.
        sizeChanged(getWidth(), getHeight());
        GameMain.setFrameRate(8);
        while (GameMain.ready) {
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // In the wrong orientation only the warning is painted and music is held; there is no
            // scene update or pause handling.
            if (wrongOrientation) {
                SoundPlayer.suspendMusic();
                repaint();
                serviceRepaints();
            } else {
                // While paused, the whole frame is skipped, including the pass on which the resume
                // key is seen.
                if (handlePause()) {
                    continue;
                }
                if (GameMain.frameReady()) {
                    KeyInput.update();
                    if (!StoreIo.ready && scene != null) {
                        scene.getState();
                    }
                    // A scene switch uses up this pass, so the new scene is first drawn on the
                    // next ready frame.
                    if (switchScene()) {
                        continue;
                    }
                    if (!StoreIo.isEnabled()) {
                        GameMain.updateTransition();
                        GameMain.updateEffect();
                    }
                    GameMain.menuIndex = 0;
                    frameDone = false;
                    repaint();
                    serviceRepaints();
                    // This busy-wait, in 10 ms steps, holds the loop until paint has finished the
                    // repaint and set frameDone.
                    while (!frameDone) {
                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    SoundPlayer.update();
                }
            }
        }
        // Reached once GameMain.ready is false, including when switchScene meets an id with no
        // scene.
        SoundPlayer.stopMusicAndAmbient();
        BaseCanvas.shutdown();
        sign.exitApp();
    }

    boolean handlePause() {
        if (pauseState != 0) {
            KeyInput.update();
            // On the resume key the pause ends. redrawFrames = 5 gives renderFrame five frames to
            // count down, and resetTimer restarts the tick time.
            if (KeyInput.isPressed(0x50000)) {
                pauseState = 0;
                SoundPlayer.resumeMusic();
                KeyInput.pause();
                GameMain.redrawFrames = 5;
                GameMain.menuIndex = 1;
                GameMain.cursorIndex = 0;
                resetTimer();
            }
            // The pause screen is repainted on every paused pass, whether or not the resume key
            // was seen.
            repaint();
            serviceRepaints();
            return true;
        }
        return false;
    }

    void renderFrame(Graphics gw) {
        gw.setFont(GameMain.currentFont);
        // Scene drawing is offset by GameMain.offsetX/Y, and the translate is undone afterwards so
        // the Graphics origin is back at 0,0.
        gw.translate(GameMain.offsetX, GameMain.offsetY);
        // When StoreIo.canDraw returns true, its drawing replaces the scene and the transition for
        // this frame.
        if (!StoreIo.canDraw(gw)) {
            if (scene != null) {
                scene.render(gw);
            }
            GameMain.drawTransition(gw);
        }
        gw.translate(-GameMain.offsetX, -GameMain.offsetY);
        // Counts down by one per rendered frame and stops at zero.
        if (GameMain.redrawFrames > 0) {
            GameMain.redrawFrames--;
        }
    }

    public void paint(Graphics gw) {
        if (wrongOrientation) {
            gw.setColor(0);
            gw.fillRect(0, 0, getWidth(), getHeight());
            gw.setColor(0xFFFFFF);
            // The four lines stack around the vertical centre: two anchored by their bottom edge
            // above it and two by their top edge below it, spaced by the font height.
            gw.drawString("本应用无法在", getWidth() / 2, getHeight() / 2 - 4 - gw.getFont().getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
            gw.drawString("当前画面方向运行", getWidth() / 2, getHeight() / 2 - 2, Graphics.HCENTER | Graphics.BOTTOM);
            gw.drawString("请旋转手机画面", getWidth() / 2, getHeight() / 2 + 2, Graphics.HCENTER | Graphics.TOP);
            gw.drawString("至正确的方向", getWidth() / 2, getHeight() / 2 + 4 + gw.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
            frameDone = true;
            return;
        }
        if (pauseState != 0) {
            gw.setColor(0);
            // The pause screen uses a fixed fill from -100 to 400 on each axis and draws its text
            // around GameMain.halfWidth and halfHeight.
            gw.fillRect(-100, -100, 500, 500);
            gw.setColor(0xFFFFFF);
            gw.drawString("暂停", GameMain.halfWidth, GameMain.halfHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
            gw.setColor(0xFF0000);
            gw.drawString("返回游戏", GameMain.halfWidth, GameMain.halfHeight + 2, Graphics.HCENTER | Graphics.TOP);
            gw.setColor(0xFFFFFF);
            gw.drawString("返回", GameMain.viewWidth - 1, GameMain.viewHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (GameMain.loadingActive) {
            GameMain.drawLoading(gw);
        } else {
            renderFrame(gw);
        }
        frameDone = true;
    }

    public void sizeChanged(int width, int height) {
        // Any width other than 240 counts as the wrong orientation. Example: a width of 320 sets
        // wrongOrientation and, unless suppressPause is set, pauses through hideNotify. Going back
        // to 240 clears it, but pauseState stays 1 until the resume key, so the pause screen shows
        // next.
        if (width != 240) {
            if (!wrongOrientation) {
                wrongOrientation = true;
                hideNotify();
            }
        } else if (wrongOrientation) {
            wrongOrientation = false;
            showNotify();
        }
    }

    /**
     * Touch input is ignored; both pointer handlers are final and empty.
     */
    public final void pointerPressed(int i, int j) {
    }

    public final void pointerReleased(int i, int j) {
    }

}
