/*
 * Runs the main menu scene. update() steps a state machine held in state: 255 seeds GameData.vars,
 * 101 chooses between the intro (5, then 15 to 21) and going straight to 0, and 100 is a sound
 * prompt. In state 0 it hands each sixteenth tick to handleInput, which acts on the sub-screen in
 * GameData.menuState. Those sub-screens are 1 for the item list, 2 for paged about text, 3 for the
 * records panel, 7 for options, 9 for help and 100 or 101 for exit dialogs. paint() draws from the
 * same two values, GameData.vars and GameData.menuTick, so loadImages must fill the
 * GameData.images slots before anything is painted.
 */
import javax.microedition.lcdui.Graphics;

public final class MainMenu implements Scene
{
    /**
     * Scene-level step for update() and paint(). States 240 to 255 draw nothing, and 0 is the
     * interactive menu.
     */
    private int state;
    private int musicVolume;
    private int soundChoice;
    private int soundId;
    private int musicStarted;
    private int redrawFlag;
    /**
     * Order of the list entries. Each value is both the index into GameData.menuLabels and the
     * case handled on confirm in handleInput.
     */
    private int itemIds[];
    /**
     * Position in itemIds, not an item id. It is seeded from GameData.selectedMode in loadImages
     * and wraps at both ends.
     */
    private int selectedIndex;
    /**
     * First visible row of a five-row window. handleInput keeps selectedIndex between scrollTop
     * and scrollTop + 4.
     */
    private int scrollTop;
    /**
     * Records-panel column, 0 to 7. Column 0 is story, 1 to 6 are challenges and 7 is missions.
     */
    private int cursorCol;
    /**
     * Records-panel row. Its range depends on cursorCol: 0 to 5, or 0 to 3 in column 7.
     */
    private int cursorRow;
    /**
     * Index of the first of the nine help lines shown, kept between 0 and helpLines.length - 9.
     */
    private int listOffset;
    /**
     * Highlight in the exit dialogs, where true picks answer 0 of the two drawn by
     * GameData.drawDialog. It is reset to false each time a dialog opens, so the second answer
     * starts highlighted.
     */
    private boolean yesSelected;
    /**
     * Highlighted options row: 0 is volume (settings[10]) and 1 is settings[11]. It is toggled
     * with XOR 1.
     */
    private int optionIndex;
    /**
     * Zero-based page of the about text, where each page holds 12 lines of GameData.aboutLines.
     */
    private int pageIndex;

    public MainMenu()
    {
        state = 255;
        musicVolume = 0;
        soundChoice = 0;
        soundId = -1;
        musicStarted = 0;
        // Ten entries, with item 10 sixth. paint() draws that entry's label in a separate colour.
        itemIds = (new int[] {
            0, 1, 2, 3, 
            4, 10, 6, 7, 
            8, 9
        });
        listOffset = 0;
        optionIndex = 0;
        pageIndex = 0;
    }

    /**
     * Loads the menu images into fixed GameData.images slots, reporting progress along the way. It
     * then sets both state machines to 255, so the next update() seeds its variables and the first
     * handleInput() call runs the menuState 255 reset.
     */
    public final void loadImages()
    {
        GameData.showProgress(10, 100);
        GameData.showProgress(50, 100);
        System.gc();
        GameData.showProgress(80, 100);
        GameData.images[0] = GameData.loadImage("/if0.png");
        GameData.images[1] = GameData.loadImage("/if1.png");
        GameData.images[9] = GameData.loadImage("/bg.png");
        GameData.images[10] = GameData.loadImage("/t.png");
        GameData.images[11] = GameData.loadImage("/tlogo.png");
        GameData.images[12] = GameData.loadImage("/cr.png");
        GameData.images[3] = GameData.loadImage("/if2.png");
        GameData.images[2] = GameData.loadImage("/soft.png");
        int i = GameData.images[2].getWidth();
        int j = GameData.images[2].getHeight() / 6;
        // Splits soft.png into six frames stacked vertically, each the full width and one sixth of
        // the height. A 60-pixel-tall image gives frames at y 0, 10, 20, 30, 40 and 50, each 10
        // pixels high.
        for(int k = 0; k < 6; k++)
        {
            GameData.frames[2][k][0] = 0;
            GameData.frames[2][k][1] = (short)(k * j);
            GameData.frames[2][k][2] = (short)i;
            GameData.frames[2][k][3] = (short)j;
        }

        GameData.images[54] = GameData.loadImage("/font.png");
        GameData.images[51] = GameData.loadImage("/kabegami.png");
        GameData.images[56] = GameData.loadImage("/modetitle.png");
        GameData.images[14] = GameData.loadImage("/plate00.png");
        GameData.images[15] = GameData.loadImage("/plate01.png");
        GameData.images[16] = GameData.loadImage("/plate02.png");
        GameData.images[13] = GameData.loadImage("/optc.png");
        GameData.images[20] = GameData.loadImage("/btlenm00.png");
        GameData.images[30] = GameData.loadImage("/st.png");
        GameData.showProgress(95, 100);
        System.gc();
        GameData.showProgress(100, 100);
        state = 255;
        GameData.menuState = 255;
        // Restores the list cursor to the mode last chosen. This relies on itemIds[0..4] being
        // 0..4, so a mode number equals its index.
        selectedIndex = GameData.selectedMode;
    }

    public final void onHide()
    {
    }

    /**
     * Advances the scene by one tick and returns 1 only when it has handed off to scene 3. Every
     * other path returns 0, and hand-offs to scene 1 are signalled only through
     * GameData.nextScene.
     */
    public final int update()
    {
        // All seven flags are 1, so each rebuild below writes 0..6 into vars[20..26] and leaves
        // vars[19] at 7.
        byte modeFlags[] = {
            1, 1, 1, 1, 1, 1, 1
        };
        int finished = 0;
        switch(state)
        {
        case 255:
            GameData.delay(10);
            GameData.vars[0] = 128;
            GameData.vars[7] = 0;
            GameData.vars[10] = 0;
            GameData.vars[11] = 0;
            GameData.vars[12] = 180;
            GameData.vars[19] = 0;
            // Packs the indices of nonzero flags into vars[20] onward and keeps the count in
            // vars[19], so skipped flags leave no gaps.
            for(int i = 0; i < modeFlags.length; i++)
                if(modeFlags[i] != 0)
                {
                    GameData.vars[20 + GameData.vars[19]] = i;
                    GameData.vars[19]++;
                }

            GameData.menuEntryFlag = 0;
            // Neither branch of 101 needs input, so this setup runs for one tick only.
            state = 101;
            soundId = -1;
            GameData.setSoftKeys(5, -1);
            break;

        case 0:
            // Input is read only when no fade is running and tickCount is a multiple of 16. Key
            // handling, and with it menuTick, therefore advances once every sixteen ticks.
            if(GameData.getFadeState() != 0 || (GameData.tickCount & 0xf) != 0)
                break;
            // musicStarted makes the track prepared in state 21 or 101 start exactly once. Both of those
            // states reset it to 0.
            if(musicStarted == 0)
            {
                SoundPlayer.play(soundId, 0);
                musicStarted = 1;
            }
            int result;
            // handleInput returns 1 to stay in the menu. Any other value ends the menu.
            if((result = handleInput()) != 1)
            {
                // A result of 6 switches to scene 3 directly and leaves menuState at the list so
                // the menu reopens on it.
                if(result == 6)
                {
                    GameData.requestScene(3);
                    GameData.menuState = 1;
                    return 1;
                }
                // Results such as 2 (a mode was picked) or 4 (menuState 8) reach the next scene
                // through menuResult. The track started in this state is stopped first.
                GameData.nextScene = 1;
                GameData.menuResult = result;
                SoundPlayer.stop(soundId, false);
                soundId = -1;
            }
            break;

        case 5:
            // vars[16] counts finished splash fades. Once one has finished and the fade reports
            // state 3, every slide slot is parked off-screen at 1.25 × screenWidth (300 for a
            // 240-wide screen), ready for state 15.
            if(GameData.vars[16] != 0)
            {
                if(GameData.getFadeState() == 3)
                {
                    GameData.startFade(1, 0, 30);
                    state = 15;
                    GameData.vars[15] = GameData.screenWidth + (GameData.screenWidth >> 2);
                    for(int i = 0; i < 10; i++)
                        GameData.vars[i + 20] = GameData.screenWidth + (GameData.screenWidth >> 2);

                    GameData.vars[30] = GameData.screenWidth;
                }
                break;
            }
            // The splash stays up until more than 1100 of getElapsed's units have added up with no
            // fade running. Then a 700-long fade starts and the counter resets.
            if(GameData.getFadeState() == 0)
            {
                GameData.vars[15] += GameData.getElapsed();
                if(GameData.vars[15] > 1100)
                {
                    GameData.startFade(2, 0, 700);
                    GameData.vars[15] = 0;
                    GameData.vars[16]++;
                }
            }
            break;

        // Maps vars[8] from 0..3 to scenes 1, 3, 4 and 5 once the fade reports 3. Any other value
        // leaves nextScene unchanged.
        case 10:
            if(GameData.getFadeState() == 3)
            {
                switch(GameData.vars[8])
                {
                case 0:
                    GameData.nextScene = 1;
                    break;

                case 1:
                    GameData.nextScene = 3;
                    break;

                case 2:
                    GameData.nextScene = 4;
                    break;

                case 3:
                    GameData.nextScene = 5;
                    break;
                }
            }
            break;

        case 15:
            boolean halfway = false;
            finished = 0;
            for(int i = 0; i < 5; i++)
            {
                // Each slot moves left by the full 1.25 × screenWidth travel scaled by
                // timeFactor() >> 16, so timeFactor acts as a 16.16 fraction. The argument falls
                // from 380 for slot 0 to 220 for slot 4.
                GameData.vars[i + 20] -= (int) ((long) (GameData.screenWidth + (GameData.screenWidth >> 2)) * GameData.timeFactor(380 - i * 40) >> 16);
                if(GameData.vars[i + 20] < GameData.screenWidth >> 1)
                    halfway = true;
                // A slot that has arrived is clamped to 0 and counted again on every tick, because
                // it overshoots each time. finished therefore reflects all slots at once.
                if(GameData.vars[i + 20] < 0)
                {
                    GameData.vars[i + 20] = 0;
                    finished++;
                }
            }

            // The image in vars[30] starts moving only after some slot has crossed the screen's
            // midpoint, which staggers it behind the rows.
            if(halfway)
            {
                // screenWidth minus (screenWidth - width - 10) is just width + 10, the travel to
                // its resting x. A 100-pixel-wide image needs 110 pixels.
                GameData.vars[30] -= (int) ((long) (GameData.screenWidth - (GameData.screenWidth - GameData.images[31].getWidth() - 10)) * GameData.timeFactor(220) >> 16);
                if(GameData.vars[30] < GameData.screenWidth - GameData.images[31].getWidth() - 10)
                {
                    GameData.vars[30] = GameData.screenWidth - GameData.images[31].getWidth() - 10;
                    finished++;
                }
            }
            // Six means all five slots plus vars[30] arrived on the same tick. vars[31] is then
            // reused as a hold timer.
            if(finished == 6)
            {
                GameData.vars[31] = 0;
                state++;
            }
            break;

        // Holds the arranged frame until more than 1000 elapsed units have passed.
        case 16:
            GameData.vars[31] += GameData.getElapsed();
            if(GameData.vars[31] > 1000)
                state++;
            break;

        // Slides the same five slots on to -1.25 × screenWidth, so they leave past the left edge.
        case 17:
            finished = 0;
            for(int i = 0; i < 5; i++)
            {
                GameData.vars[i + 20] -= (int) ((long) (GameData.screenWidth + (GameData.screenWidth >> 2)) * GameData.timeFactor(380 - i * 40) >> 16);
                if(GameData.vars[i + 20] < -(GameData.screenWidth + (GameData.screenWidth >> 2)))
                {
                    GameData.vars[i + 20] = -(GameData.screenWidth + (GameData.screenWidth >> 2));
                    finished++;
                }
            }

            GameData.vars[30] -= (int) ((long) (GameData.screenWidth - (GameData.screenWidth - GameData.images[31].getWidth() - 10)) * GameData.timeFactor(120) >> 16);
            // vars[30] is not clamped here. It only has to pass fully off the left edge, at
            // -(width + 10), to count.
            if(GameData.vars[30] < -(GameData.images[31].getWidth() + 10))
                finished++;
            // Once everything is off-screen, all ten slots vars[20..29] are parked on the right
            // again for state 18, including vars[27], which state 18 does not move.
            if(finished == 6)
            {
                GameData.vars[30] = GameData.screenWidth;
                for(int j = 0; j < 10; j++)
                    GameData.vars[j + 20] = GameData.screenWidth + (GameData.screenWidth >> 2);

                state++;
            }
            break;

        // Same slide-in as state 15, but with seven slots, and it centres images[32] rather than
        // right-aligning images[31].
        case 18:
            boolean passedHalf = false;
            finished = 0;
            for(int i = 0; i < 7; i++)
            {
                GameData.vars[i + 20] -= (int) ((long) (GameData.screenWidth + (GameData.screenWidth >> 2)) * GameData.timeFactor(380 - i * 40) >> 16);
                if(GameData.vars[i + 20] < GameData.screenWidth >> 1)
                    passedHalf = true;
                if(GameData.vars[i + 20] < 0)
                {
                    GameData.vars[i + 20] = 0;
                    finished++;
                }
            }

            if(passedHalf)
            {
                // Shift binds looser than minus, so the target x is (screenWidth - width) >> 1.
                // With screenWidth 240 and width 100 the target is 70, and the travel is 240 - 70
                // = 170.
                GameData.vars[30] -= (int) ((long) (GameData.screenWidth - (GameData.screenWidth - GameData.images[32].getWidth() >> 1)) * GameData.timeFactor(220) >> 16);
                if(GameData.vars[30] < GameData.screenWidth - GameData.images[32].getWidth() >> 1)
                {
                    GameData.vars[30] = GameData.screenWidth - GameData.images[32].getWidth() >> 1;
                    finished++;
                }
            }
            // Eight means seven slots plus the centred image all settled on the same tick.
            if(finished == 8)
            {
                GameData.vars[31] = 0;
                state++;
            }
            break;

        case 19:
            GameData.vars[31] += GameData.getElapsed();
            if(GameData.vars[31] > 800)
                state++;
            break;

        case 20:
            // vars[27] still holds 1.25 × screenWidth from state 17 and counts down by 100 scaled
            // by timeFactor(120). Reaching 0 sets up vars[32..34] for the reveal in state 21.
            GameData.vars[27] -= (int) (100L * GameData.timeFactor(120) >> 16);
            if(GameData.vars[27] < 0)
            {
                GameData.vars[27] = 0;
                GameData.vars[32] = 1;
                GameData.vars[33] = 0;
                GameData.vars[34] = GameData.screenWidth;
                state++;
            }
            break;

        case 21:
            // vars[33] grows to the full height of images[10], and vars[32] grows to half the
            // height of images[9]. Each value is clamped and counted once it is reached.
            GameData.vars[33] += (int) ((long) GameData.images[10].getHeight() * GameData.timeFactor(320) >> 16);
            if(GameData.vars[33] >= GameData.images[10].getHeight())
            {
                GameData.vars[33] = GameData.images[10].getHeight();
                finished++;
            }
            GameData.vars[32] += (int) ((long) (GameData.images[9].getHeight() >> 1) * GameData.timeFactor(320) >> 16);
            if((GameData.images[9].getHeight() >> 1) - GameData.vars[32] <= 0)
            {
                GameData.vars[32] = GameData.images[9].getHeight() >> 1;
                finished++;
            }
            if(finished == 2)
                finished++;
            // Once both reveals finish, this does the same setup as the non-intro path of state
            // 101, then enters the interactive state 0.
            if(finished == 3)
            {
                GameData.vars[19] = 0;
                for(int i = 0; i < modeFlags.length; i++)
                    if(modeFlags[i] != 0)
                    {
                        GameData.vars[20 + GameData.vars[19]] = i;
                        GameData.vars[19]++;
                    }

                GameData.setSoftKeys(-1, 4);
                soundId = 0;
                SoundPlayer.prepare(soundId, 0);
                musicStarted = 0;
                state = 0;
            }
            break;

        case 101:
            state = 0;
            // The intro draws images[31], so when that slot is empty the intro is skipped and
            // showIntro is cleared.
            if(GameData.images[31] == null)
                GameData.showIntro = 0;
            // showIntro is cleared as soon as the intro starts, so it plays at most once per
            // request.
            if(GameData.showIntro != 0)
            {
                state = 5;
                GameData.showIntro = 0;
                GameData.vars[15] = 0;
                GameData.vars[16] = 0;
                GameData.startFade(1, 0, 700);
            } else
            {
                // The non-intro path prepares track 0 here, and state 0 starts it once the
                // 400-long fade-in ends.
                GameData.setSoftKeys(-1, 4);
                soundId = 0;
                SoundPlayer.prepare(soundId, 0);
                musicStarted = 0;
                GameData.startFade(1, 0, 400);
            }
            break;

        case 100:
            if(KeyState.isPressed(4096))
            {
                // soundChoice 0 highlights the first answer and 1 the second. Up and down both just
                // toggle it.
                soundChoice ^= 1;
            } else
            {
                if(KeyState.isPressed(32768))
                {
                    soundChoice ^= 1;
                    break;
                }
                // The confirm keys apply the choice and go back to 101. The first answer turns
                // sound on, restoring volume 2 only if the stored volume was 0. The second answer
                // stores 0.
                if(KeyState.isPressed(65536) || KeyState.isPressed(131072))
                {
                    if(soundChoice == 0)
                    {
                        if(GameData.settings[10] == 0)
                            GameData.settings[10] = 2;
                        SoundPlayer.setVolume(GameData.settings[10]);
                    } else
                    {
                        GameData.settings[10] = 0;
                        SoundPlayer.setVolume(GameData.settings[10]);
                    }
                    state = 101;
                }
            }
            break;
        }
        return 0;
    }

    /**
     * Draws the frame for the current state and menuState. Several branches return early, so later
     * layers such as images[12] and the soft keys are drawn only for menu sub-screens.
     */
    public final void paint(Graphics graphics)
    {
        // Matches states 240 to 255, including 255, which covers the tick before update() has run
        // its setup.
        if((state & 0xf0) == 240)
            return;
        int centerX = GameData.screenWidth >> 1;
        int centerY = GameData.screenHeight >> 1;
        int height = GameData.screenHeight;
        GameData.clearScreen(graphics);
        // States 5 to 30 cover the splash and every intro state, which are drawn over a solid
        // fill.
        if(5 <= state && state <= 30)
            GameData.fillArea(graphics, 0, 0, GameData.screenWidth, GameData.screenHeight, 0x20007f);
        if(state == 100)
        {
            GameData.drawWallpaper(graphics, 0);
            GameData.drawFrame(graphics, 3, 6, 0, 0, 20);
            GameData.drawFrame(graphics, 3, 7, 0, GameData.screenHeight, 36);
            graphics.drawImage(GameData.images[16], GameData.screenWidth >> 1, GameData.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            // The prompt block starts 30 pixels above the vertical centre. The two answers follow
            // 20 and 36 pixels lower, with the highlighted one in red.
            int textY = GameData.screenHeight - 30 - 30 >> 1;
            graphics.setColor(0xffffff);
            graphics.drawString("\u5f00\u542f\u58f0\u97f3?", GameData.screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
            textY += 20;
            if(soundChoice == 0)
                graphics.setColor(0xff0000);
            graphics.drawString("\u662f", GameData.screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
            textY += 16;
            graphics.setColor(0xffffff);
            if(soundChoice == 1)
                graphics.setColor(0xff0000);
            graphics.drawString("\u5426", GameData.screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(GameData.images[20], 0, GameData.screenHeight - 12 - 5, Graphics.BOTTOM | Graphics.LEFT);
            GameData.drawSoftKeys(graphics, false);
            return;
        }
        if(state == 101)
            return;
        if(state == 5)
        {
            graphics.drawImage(GameData.images[30], GameData.screenWidth - GameData.images[30].getWidth() >> 1, GameData.screenHeight - GameData.images[30].getHeight() >> 1, 0);
            return;
        }
        // The title backdrop appears behind the list, the help box and both exit dialogs. It is
        // built up over successive handleInput calls through menuTick.
        if(GameData.menuState == 1 || GameData.menuState == 9 || GameData.menuState == 100 || GameData.menuState == 101)
        {
            if(GameData.menuTick > 5)
            {
                graphics.drawImage(GameData.images[9], 0, 0, Graphics.TOP | Graphics.LEFT);
                int clipWidth;
                // The title image is revealed through a clip centred on x 120 that widens by 48
                // pixels per tick. At menuTick 7 the clip is 96 wide, from x 72 to 168. From tick
                // 10 on, no clip is set.
                if((clipWidth = (GameData.menuTick - 5) * 48) < 240)
                    graphics.setClip(120 - (clipWidth >> 1), 0, clipWidth, GameData.screenHeight);
                graphics.drawImage(GameData.images[10], 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            }
            if(GameData.menuTick > 10)
            {
                int logoX;
                // The logo slides in from x 240 at 48 pixels per tick and settles at 0 from
                // menuTick 15 on. These x positions are fixed pixels, not derived from
                // screenWidth.
                if((logoX = 240 - (GameData.menuTick - 10) * 48) < 0)
                    logoX = 0;
                graphics.drawImage(GameData.images[11], logoX, 144, Graphics.TOP | Graphics.LEFT);
            }
            if(GameData.menuState == 9)
            {
                // The box is nine 20-pixel rows plus 20 pixels of margin, centred vertically.
                // helpLines must hold at least nine lines, since all nine rows are indexed
                // unconditionally.
                GameData.drawBox(graphics, 10, GameData.screenHeight - (20 * 9 + 20) >> 1, GameData.screenWidth - 20, 20 * 9 + 20, 0x202495);
                graphics.setColor(0xffffff);
                int lineY = (GameData.screenHeight - 20 * 9 >> 1) + (20 - GameData.fontHeight >> 1);
                int offset = listOffset;
                for(int i = 0; i < 9; i++)
                {
                    graphics.drawString(GameData.helpLines[i + offset], GameData.screenWidth >> 1, lineY, Graphics.HCENTER | Graphics.TOP);
                    lineY += 20;
                }

                // The scroll arrows show on one tick in four, and each only when there is more
                // text in that direction.
                if(GameData.menuTick % 4 == 0)
                {
                    int arrowY = GameData.screenHeight - (20 * 9 + 20) >> 1;
                    if(listOffset > 0)
                        GameData.drawFrame(graphics, 3, 9, GameData.screenWidth >> 1, arrowY - 3, 33);
                    arrowY = GameData.screenHeight + (20 * 9 + 20) >> 1;
                    if(listOffset < GameData.helpLines.length - 9)
                        GameData.drawFrame(graphics, 3, 10, GameData.screenWidth >> 1, arrowY + 3, 17);
                }
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                GameData.drawSoftKeys(graphics, false);
                return;
            }
            if(GameData.menuTick > 20)
            {
                // current item in the middle, previous above, next below
                short itemHeight = GameData.frames[3][12][3];
                graphics.setClip(0, 224, GameData.screenWidth, 64);
                GameData.drawFrame(graphics, 3, 12, GameData.screenWidth >> 1, 256, 3);
                graphics.setColor(0);
                int item;
                if((item = itemIds[selectedIndex]) == 10)
                    graphics.setColor(0x940026);
                graphics.drawString(GameData.menuLabels[item], GameData.screenWidth >> 1, 256 + (GameData.fontHeight >> 1), Graphics.HCENTER | Graphics.BOTTOM);
                graphics.setColor(0xffffff);
                // Adding length - 1 before the modulo wraps backwards without going negative. With
                // selectedIndex 0 and 10 items, the previous entry is 9 and the next is 1.
                int index = (selectedIndex + (itemIds.length - 1)) % itemIds.length;
                int itemY = 256 - (itemHeight >> 1);
                if((item = itemIds[index]) == 10)
                    graphics.setColor(0xff0000);
                graphics.drawString(GameData.menuLabels[item], GameData.screenWidth >> 1, itemY, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.setColor(0xffffff);
                itemY = 256 + (itemHeight >> 1) + 2;
                index = (selectedIndex + 1) % itemIds.length;
                if((item = itemIds[index]) == 10)
                    graphics.setColor(0xff0000);
                graphics.drawString(GameData.menuLabels[item], GameData.screenWidth >> 1, itemY, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            }
        }
        // Drawn for every state that reaches this point, underneath whichever sub-screen panel
        // follows.
        graphics.drawImage(GameData.images[12], GameData.screenWidth - GameData.images[12].getWidth() >> 1, GameData.screenHeight - GameData.images[12].getHeight(), 0);
        if(GameData.menuState == 3)
        {
            int panelTop = GameData.screenHeight - GameData.images[14].getHeight() >> 1;
            int panelBottom = panelTop + GameData.images[14].getHeight();
            GameData.drawWallpaper(graphics, GameData.menuTick);
            GameData.drawFrame(graphics, 3, 6, 0, 0, 20);
            GameData.drawFrame(graphics, 3, 7, 0, height, 36);
            GameData.drawRegion(graphics, GameData.images[56], 0, 12, 0, 150, GameData.images[56].getWidth(), 25, 0);
            paintPanel(graphics);
            // The four arrows around the records panel blink, showing on three ticks in four.
            if((GameData.menuTick & 3) != 0)
            {
                GameData.drawFrame(graphics, 1, 18, 3, centerY, 6);
                GameData.drawFrame(graphics, 1, 19, GameData.screenWidth - 3, centerY, 10);
                GameData.drawFrame(graphics, 1, 20, centerX, panelTop - 2, 33);
                GameData.drawFrame(graphics, 1, 21, centerX, panelBottom + 2, 17);
            }
        }
        if(GameData.menuState == 7)
        {
            GameData.drawWallpaper(graphics, GameData.menuTick);
            GameData.drawFrame(graphics, 3, 6, 0, 0, 20);
            GameData.drawFrame(graphics, 3, 7, 0, height, 36);
            GameData.drawRegion(graphics, GameData.images[56], 0, 12, 0, 175, GameData.images[56].getWidth(), 25, 0);
            graphics.drawImage(GameData.images[16], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(GameData.images[13], GameData.screenWidth, GameData.screenHeight - 12 - 5, Graphics.BOTTOM | Graphics.RIGHT);
            for(int i = 0; i < 2; i++)
            {
                int color;
                if(optionIndex == i)
                    color = 0xff0000;
                else
                    color = 0xffffff;
                String label;
                String value;
                if(i == 0)
                {
                    label = GameData.optionLabels[i + 1][0];
                    // The value label is the setting plus 1, which skips the row's title in slot
                    // 0. Volume 0 to 4 therefore needs six entries in optionLabels[1].
                    value = (new StringBuffer()).append(GameData.optionLabels[i + 1][GameData.settings[i + 10] + 1]).toString();
                } else
                {
                    label = GameData.optionLabels[i + 1][0];
                    value = (new StringBuffer()).append(GameData.optionLabels[i + 1][GameData.settings[i + 10] + 1]).toString();
                }
                graphics.setColor(color);
                if(i == 0)
                {
                    graphics.drawString(label, 40, centerY - 4, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(value, GameData.screenWidth >> 1, centerY - 4, Graphics.BOTTOM | Graphics.LEFT);
                }
                if(i == 1)
                {
                    graphics.drawString(label, 40, centerY + 14, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(value, GameData.screenWidth >> 1, centerY + 14, Graphics.TOP | Graphics.LEFT);
                }
            }

        }
        if(GameData.menuState == 2)
        {
            int left = centerX - 109;
            int right = centerX + 109;
            int rowY = centerY - 124;
            int top = rowY;
            GameData.drawWallpaper(graphics, GameData.menuTick);
            GameData.drawFrame(graphics, 3, 6, 0, 0, 20);
            GameData.drawFrame(graphics, 3, 7, 0, height, 36);
            GameData.drawRegion(graphics, GameData.images[56], 0, 12, 0, 200, GameData.images[56].getWidth(), 25, 0);
            GameData.drawRegion(graphics, GameData.images[16], left, rowY, 0, 0, 218, 8, 0);
            rowY += 8;
            for(int i = 0; i < 4; i++)
            {
                GameData.drawRegion(graphics, GameData.images[16], left, rowY, 0, 8, 218, 62, 0);
                rowY += 62;
            }

            // The panel is an 8-pixel top strip, four 62-pixel middle strips and an 8-pixel bottom
            // strip at top + 256, all cut from images[16].
            GameData.drawRegion(graphics, GameData.images[16], left, top + 248 + 8, 0, 100, 218, 8, 0);
            int lineY = top + 6;
            int page = pageIndex;
            // Integer division drops a partial last page. With 30 lines pageCount is 2, and
            // handleInput stops the right key at page 1.
            int pageCount = GameData.aboutLines.length / 12;
            // The loop also stops at the last line, so a short page draws only the lines it has.
            for(int i = 0; i < 12 && page * 12 + i <= GameData.aboutLines.length - 1; i++)
            {
                String line = GameData.aboutLines[i + page * 12];
                // The first line of each page is the heading. It is outlined, shows "(page/count)"
                // at the right edge and gets 3 extra pixels below it.
                if(i == 0)
                {
                    GameData.drawOutlinedString(graphics, line, left + 16, lineY, 20, 0xffff00, 8421504, 0x404040);
                    graphics.setColor(0xff0000);
                    graphics.drawString((new StringBuffer("(")).append(page + 1).append("/").append(pageCount).append(")").toString(), right - 6, lineY, Graphics.TOP | Graphics.RIGHT);
                    graphics.setColor(0xffffff);
                    lineY += 3;
                } else
                {
                    graphics.drawString(line, left + 16, lineY, Graphics.TOP | Graphics.LEFT);
                }
                lineY += GameData.fontHeight;
            }

            // The page arrows blink on alternate ticks and show only where another page exists.
            if(GameData.menuTick % 2 == 0)
            {
                if(pageIndex > 0)
                    GameData.drawFrame(graphics, 1, 18, left, centerY - 4, 17);
                if(pageIndex < pageCount - 1)
                    GameData.drawFrame(graphics, 1, 19, right, centerY - 4, 17);
            }
        }
        if(GameData.menuState == 100 || GameData.menuState == 101)
        {
            // menuState 101 shows a two-line message and 100 shows one line. Both offer the same
            // two answers.
            String lines[] = GameData.menuState != 100 ? new String[] {
                "\u9000\u51fa\u6e38\u620f", "\u6253\u5f00\u7f51\u9875?"
            } : new String[] {
                "\u7ed3\u675f\u6e38\u620f?"
            };
            GameData.drawDialog(graphics, lines, new String[] {
                "\u662f", "\u5426"
            }, yesSelected ? 0 : 1, true);
        }
        GameData.drawSoftKeys(graphics, false);
    }

    // Key codes: 4096 up, 32768 down, 8192 left, 16384 right,
    // 65536 and 131072 confirm, 262144 back.
    private int handleInput()
    {
        // 1 means stay in the menu, 2 means a mode was chosen and 4 comes from menuState 8. The
        // local menu is only an alias for this.
        int result = 1;
        int key = KeyState.pressedKey;
        MainMenu menu = this;
        if(GameData.menuState == 1)
        {
            int item = menu.itemIds[menu.selectedIndex];
            switch(key)
            {
            case 4096:
                // Up at the top wraps to the last entry and scrolls the five-row window to the
                // end. With ten items, selectedIndex becomes 9 and scrollTop 5.
                if(menu.selectedIndex > 0)
                {
                    menu.selectedIndex--;
                    if(menu.scrollTop > menu.selectedIndex)
                        menu.scrollTop--;
                    menu.redrawFlag = 1;
                } else
                {
                    menu.selectedIndex = menu.itemIds.length - 1;
                    menu.scrollTop = menu.itemIds.length - 5;
                }
                break;

            case 32768:
                if(menu.selectedIndex < menu.itemIds.length - 1)
                {
                    menu.selectedIndex++;
                    // Moving past the window's last row scrolls by one, so selectedIndex never
                    // falls below scrollTop + 4.
                    if(menu.scrollTop + 5 <= menu.selectedIndex)
                        menu.scrollTop++;
                    menu.redrawFlag = 1;
                } else
                {
                    menu.selectedIndex = 0;
                    menu.scrollTop = 0;
                }
                break;

            // Back on the list opens the exit dialog for menuState 100 instead of leaving
            // directly.
            case 262144: 
                GameData.menuState = 100;
                menu.yesSelected = false;
                GameData.setSoftKeys(5, 0);
                break;

            // Only this key confirms on the list. The second confirm code, 131072, is handled in
            // the options and dialogs.
            case 65536: 
                int previousState = GameData.menuState;
                // Items 0 to 4 store the mode and move to menuState 4, which the final switch
                // below turns into result 2.
                switch(item)
                {
                case 0:
                    GameData.selectedMode = 0;
                    GameData.menuState = 4;
                    break;

                case 1:
                    GameData.selectedMode = 1;
                    GameData.menuState = 4;
                    break;

                case 2:
                    GameData.selectedMode = 2;
                    GameData.menuState = 4;
                    break;

                case 3:
                    GameData.selectedMode = 3;
                    GameData.menuState = 4;
                    break;

                case 4:
                    GameData.selectedMode = 4;
                    GameData.menuState = 4;
                    break;

                case 5:
                    GameData.menuState = 8;
                    break;

                // Opening the records panel resets its cursor to column 0, row 0, which is the
                // story summary, and clears vars[40..42].
                case 6:
                    GameData.menuState = 3;
                    GameData.setSoftKeys(-1, 0);
                    menu.cursorRow = 0;
                    menu.cursorCol = 0;
                    GameData.vars[40] = 0;
                    GameData.vars[41] = 0;
                    GameData.vars[42] = 0;
                    break;

                case 7:
                    GameData.setSoftKeys(5, 0);
                    GameData.menuState = 7;
                    break;

                case 8:
                    GameData.setSoftKeys(-1, 0);
                    GameData.menuState = 9;
                    break;

                case 9:
                    GameData.setSoftKeys(-1, 0);
                    GameData.menuState = 2;
                    break;

                // prepareExit runs when the dialog opens, before the player answers.
                case 10:
                    Session.prepareExit();
                    GameData.menuState = 101;
                    menu.yesSelected = false;
                    GameData.setSoftKeys(5, 0);
                    break;

                }
                // redrawFlag is set only when confirm changed the sub-screen.
                if(previousState != GameData.menuState)
                    menu.redrawFlag = 2;
                break;
            }
        } else
        if(GameData.menuState == 3)
        {
            switch(key)
            {
            case 4096:
                menu.cursorRow--;
                break;

            case 32768:
                menu.cursorRow++;
                break;

            case 8192:
                menu.cursorCol--;
                break;

            case 16384:
                menu.cursorCol++;
                break;

            case 262144: 
                GameData.setSoftKeys(-1, 4);
                GameData.menuState = 1;
                break;
            }
            // The column wraps first, and the row is then wrapped against the new column's limit.
            // Going from column 1, row 5 to column 7 puts row 5 past 3, so it wraps to 0. Left
            // from column 0 gives column 7.
            if(menu.cursorCol < 0)
                menu.cursorCol = 7;
            if(menu.cursorCol > 7)
                menu.cursorCol = 0;
            if(menu.cursorCol == 0)
            {
                if(menu.cursorRow < 0)
                    menu.cursorRow = 5;
                if(menu.cursorRow > 5)
                    menu.cursorRow = 0;
            }
            if(menu.cursorCol > 0 && menu.cursorCol < 7)
            {
                if(menu.cursorRow < 0)
                    menu.cursorRow = 5;
                if(menu.cursorRow > 5)
                    menu.cursorRow = 0;
            }
            // Column 7 has four rows, since paintPanel shows six missions per row and starts at no
            // more than 18.
            if(menu.cursorCol == 7)
            {
                if(menu.cursorRow < 0)
                    menu.cursorRow = 3;
                if(menu.cursorRow > 3)
                    menu.cursorRow = 0;
            }
        } else
        if(GameData.menuState == 7)
        {
            switch(key)
            {
            case 4096:
            case 32768:
                menu.optionIndex ^= 1;
                break;

            case 8192:
            case 16384:
            case 65536:
            case 131072:
                if(menu.optionIndex == 0)
                {
                    // Right and both confirm keys raise the volume, and left lowers it, wrapping
                    // within 0 to 4. From 4, right gives 0. The delay after setVolume spaces out
                    // repeated presses.
                    if(key == 16384 || key == 65536 || key == 131072)
                    {
                        GameData.settings[10]++;
                        if(GameData.settings[10] > 4)
                            GameData.settings[10] = 0;
                    } else
                    if(key == 8192)
                    {
                        GameData.settings[10]--;
                        if(GameData.settings[10] < 0)
                            GameData.settings[10] = 4;
                    }
                    SoundPlayer.setVolume(GameData.settings[10]);
                    GameData.delay(300);
                } else
                {
                    // For the second row, any of the four keys toggles settings[11] and copies it
                    // to GameData.optionFlag.
                    GameData.settings[11] ^= 1;
                    GameData.optionFlag = GameData.settings[11];
                }
                break;

            case 262144: 
                // Settings are saved only when leaving the options with back, not on each change.
                FileStore.save("save.dat", 0, GameData.settings);
                GameData.setSoftKeys(-1, 4);
                GameData.menuState = 1;
                break;
            }
        } else
        if(GameData.menuState == 2)
        {
            switch(key)
            {
            case 8192:
                if(menu.pageIndex > 0)
                    menu.pageIndex--;
                break;

            case 16384:
                // Uses the same rounding-down page count as paint, so both agree on the last page.
                int pageCount = GameData.aboutLines.length / 12;
                if(menu.pageIndex < pageCount - 1)
                    menu.pageIndex++;
                break;

            case 262144: 
                menu.pageIndex = 0;
                GameData.setSoftKeys(-1, 4);
                GameData.menuState = 1;
                break;
            }
        } else
        if(GameData.menuState == 9)
        {
            switch(key)
            {
            case 4096:
                if(menu.listOffset > 0)
                    menu.listOffset--;
                break;

            case 32768:
                // Stops scrolling when the last nine lines are visible. Going back resets to the
                // top for the next visit.
                if(menu.listOffset < GameData.helpLines.length - 9)
                    menu.listOffset++;
                break;

            case 262144: 
                menu.listOffset = 0;
                GameData.setSoftKeys(-1, 4);
                GameData.menuState = 1;
                break;
            }
        } else
        if(GameData.menuState == 100 || GameData.menuState == 101)
        {
            switch(key)
            {
            case 4096:
            case 32768:
                menu.yesSelected = !menu.yesSelected;
                break;

            case 65536:
            case 131072:
                // The default answer returns to the list. Confirming the other answer clears
                // GameData.running.
                if(!menu.yesSelected)
                {
                    GameData.menuState = 1;
                    GameData.setSoftKeys(-1, 4);
                } else
                {
                    GameData.running = false;
                }
                break;

            case 262144: 
                GameData.menuState = 1;
                GameData.setSoftKeys(-1, 4);
                break;
            }
        }
        // Runs after the key is handled, so a menuState set above takes effect in this same call.
        switch(GameData.menuState)
        {
        default:
            break;

        case 1:
            if(menu.redrawFlag >= 0)
                menu.redrawFlag = -1;
            break;

        case 8:
            result = 4;
            break;

        // Reset from loadImages: puts the list back on screen, restarts menuTick at 0 and clears
        // selectedMode and gameStage.
        case 255:
            GameData.setSoftKeys(-1, 4);
            menu.redrawFlag = -1;
            GameData.menuTick = 0;
            GameData.selectedMode = 0;
            GameData.gameStage = 0;
            GameData.menuState = 1;
            break;

        // Mode chosen: clears the game progress fields and returns 2 so update() leaves the menu.
        case 4:
            result = 2;
            GameData.gameStage = 0;
            GameData.gameCounter = 0;
            GameData.gameSelection = -1;
            break;
        }
        // menuTick counts only calls that stay in the menu, and it drives every tick-based
        // animation in paint.
        if(result != 1)
        {
            return result;
        } else
        {
            GameData.menuTick++;
            return result;
        }
    }

    /**
     * Draws the records panel centred on screen, choosing its content from cursorCol and
     * cursorRow. The Graphics origin is moved to the panel's corner so all coordinates inside are
     * panel-relative.
     */
    private void paintPanel(Graphics g)
    {
        int width = GameData.images[14].getWidth();
        int height = GameData.images[14].getHeight();
        int fontHeight = GameData.fontHeight;
        int left = GameData.screenWidth - width >> 1;
        int top = GameData.screenHeight - height >> 1;
        g.translate(left, top);
        g.drawImage(GameData.images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
        // In column 0 a row of 1 or more picks story stage row - 1. In columns 1 to 6 the column
        // picks challenge col - 1 and the row picks the course.
        int mode = cursorCol == 0 ? 0 : 1;
        int row = cursorRow;
        int index;
        if(mode == 0)
            index = row - 1;
        else
            index = cursorCol - 1;
        // Column 0, row 0 is the story summary. It lists the first time of each of the five story
        // records.
        if(cursorCol == 0 && cursorRow == 0)
        {
            int textY = 16;
            textY += 17 - fontHeight >> 1;
            GameData.drawOutlinedString(g, "\u6545\u4e8b\u6a21\u5f0f", 16, textY, 20, 0xffffff, 8421504, 4210752);
            textY += 24;
            g.setColor(0xffffff);
            g.drawString("\u5168\u90e8", 20, textY, Graphics.TOP | Graphics.LEFT);
            textY += 24;
            for(int i = 0; i < 5; i++)
            {
                GameData.drawFrame(g, 1, 7, 94, textY, 24);
                GameData.drawNumber(g, 0, 5, 95, textY, 20, i + 1);
                drawTime(g, 110, textY, GameData.storyRecords[i][0]);
                textY += 24;
            }

        } else
        if(cursorCol == 7)
        {
            int textY = 16;
            textY += 17 - fontHeight >> 1;
            GameData.drawOutlinedString(g, "\u4efb\u52a1\u6a21\u5f0f", 16, textY, 20, 0xffffff, 8421504, 4210752);
            textY += 24;
            int first;
            // Each row shows six missions starting at row × 6, capped at 18. Row 2 shows missions
            // 13 to 18, and row 3 shows 19 to 24.
            if((first = cursorRow * 6) > 18)
                first = 18;
            g.setColor(0x000000);
            textY += 24;
            for(int i = 0; i < 6; i++)
            {
                GameData.drawFrame(g, 1, 45, 76, textY, 24);
                GameData.drawSmallNumber(g, 5, 12, first + i + 1, 82, textY, 2, 20);
                // Only the low 24 bits of each mission score are drawn, padded to eight digits.
                GameData.drawPaddedNumber(g, 3, 5, GameData.missionScores[i + first] & 0xffffff, 114, textY, 8, 20);
                textY += 24;
            }

        } else
        {
            String title;
            String course;
            String challenge;
            if(mode == 0)
            {
                title = "\u6545\u4e8b\u6a21\u5f0f";
                // In story mode the course comes from column 2 of the stage entry. In challenge
                // mode the row number is used as the course directly.
                short courseIndex = GameData.stages[index][2];
                course = (new StringBuffer(String.valueOf(GameData.courseNames[courseIndex][1]))).append("(").append(GameData.courseNames[courseIndex][0]).append(")").toString();
                challenge = null;
            } else
            {
                title = "\u6311\u6218\u6a21\u5f0f ";
                course = (new StringBuffer(String.valueOf(GameData.courseNames[row][1]))).append("(").append(GameData.courseNames[row][0]).append(")").toString();
                challenge = GameData.challengeNames[index][0];
            }
            int textY = 16 + (17 - fontHeight >> 1);
            g.setColor(0xffffff);
            GameData.drawOutlinedString(g, title, 16, textY, 20, 0xffffff, 8421504, 4210752);
            int lineY = 35;
            g.setColor(0xffffff);
            g.drawString(course, 16, lineY, Graphics.TOP | Graphics.LEFT);
            if(challenge != null)
            {
                lineY += fontHeight + 4;
                g.setColor(0xff0000);
                g.drawString(challenge, width - 12, lineY, Graphics.TOP | Graphics.RIGHT);
            }
            int recordY = lineY + (fontHeight + 10);
            for(int i = 0; i < 5; i++)
            {
                int time;
                // Five times are taken from every other slot, 0, 2, 4, 6 and 8. A challenge record
                // sits at (col - 1) × 6 + row, so column 2, row 3 reads challengeRecords[9].
                if(mode == 0)
                    time = GameData.storyRecords[cursorRow - 1][i << 1];
                else
                    time = GameData.challengeRecords[(cursorCol - 1) * 6 + cursorRow][i << 1];
                g.setColor(8421504);
                GameData.drawFrame(g, 0, i + 10, 80, recordY, 24);
                drawTime(g, 84, recordY, time);
                recordY += 24;
            }

        }
        // Undoes the translate from the top with the same offsets, so later drawing on g is not
        // shifted.
        g.translate(-(GameData.screenWidth - width >> 1), -(GameData.screenHeight - height >> 1));
    }

    /**
     * Formats time as minutes, seconds and hundredths, written m'ss"hh with each part padded to
     * two digits. time / 10 counts hundredths, so 754320 gives 75432, which is 12 minutes, 34
     * seconds and 32 hundredths, drawn as 12'34"32.
     */
    private static void drawTime(Graphics graphics, int x, int y, int time)
    {
        int t;
        int mins;
        String m;
        int secs;
        String s;
        int hundredths;
        String ths;
        // Minutes are not capped, so 100 or more prints three digits.
        if((mins = (t = time / 10) / 6000) < 10)
            m = "0";
        else
            m = "";
        m = (new StringBuffer(String.valueOf(m))).append(mins).toString();
        if((secs = t % 6000 / 100) < 10)
            s = "0";
        else
            s = "";
        s = (new StringBuffer(String.valueOf(s))).append(secs).toString();
        if((hundredths = t % 100) < 10)
            ths = "0";
        else
            ths = "";
        ths = (new StringBuffer(String.valueOf(ths))).append(hundredths).toString();
        // Joins the three padded parts with the minute and second marks and draws them through the
        // bitmap font, not Graphics.drawString.
        GameData.drawFontString(graphics, (new StringBuffer(String.valueOf((new StringBuffer(String.valueOf(m))).append("'").append(s).append("\"").toString()))).append(ths).toString(), x, y, 0);
    }

}
