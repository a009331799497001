/*
 * Runs a menu screen through a per-tick update and a paint pass that share one integer state.
 * State 255 loads images and restores the last selection, and state 1 is the selection menu.
 * States 2 and 3 count down before leaving, 5 and 6 are yes/no dialogs, 9 is a scrolling text page
 * and 12 plays a frame animation. In state 1, handleKey moves through the entry list, and
 * handleAction (called by update2) drives a cursor grid that moveCursor clamps and wraps per mode.
 * update2 returns 2 to keep running and 1 or 3 to leave, and the chosen values stay in fields such
 * as animPhase, playerIndex and targetIndex.
 */
import javax.microedition.lcdui.Graphics;

public class GameMenu implements GameScreen {
  public static int screenWidth;        // 屏幕宽度
  public static int screenHeight;       // 屏幕高度
  public static int centerX;
  public static int centerY;
  /**
   * Screen mode read by update2, paint and both key handlers; 255 triggers loading, which ends in
   * 1, and states 0 and 255 paint only a black screen.
   */
  public int state;
  /**
   * Index of the first of five visible list entries; handleKey keeps levelIndex between phase and
   * phase + 4 while scrolling one step at a time.
   */
  int phase;
  int alpha = 255;
  int alphaMin = 0;
  public int mode2;
  /**
   * Position in levels2 of the highlighted entry; paint draws this entry in the middle and its
   * neighbours above and below, wrapping at both ends.
   */
  int levelIndex;
  /**
   * Maps each list position to an entry code; handleKey dispatches on the code (0 to 4 choose a
   * mode, 10 opens the exit dialog) and paint uses it as an index into labels.
   */
  final int[] levels2;
  /**
   * Rows used when mode is 0: column 0 feeds replayMode2, column 1 feeds playerIndex and
   * carSelect, and column 2 feeds targetIndex and counters.
   */
  final short[][] carTable;
  /**
   * Label text indexed by entry code rather than by list position; handleKey also bounds
   * levelIndex by its length.
   */
  String[] labels = null;
  String[] labelsB;
  static int demoIndex = 0;
  static String[][] demoData = null;
  private Car[] carModels;
  private HeadingTracker loader;
  /**
   * Signed timer set to +4 or -4 by moveCursor on a value change and to 0 on a row change; update2
   * moves it one step toward zero per tick, so its sign records the last direction for four ticks.
   */
  private int messageTimer;
  private int pauseTimer;
  /**
   * Set to 3 on confirm; update2 leaves state 2 once it drops below -5, which takes nine updates
   * (3 down to -6).
   */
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
  /**
   * Bits telling moveCursor which moves are allowed: 1 decrease, 2 increase, 4 previous row, 8
   * next row; the action codes passed to moveCursor use the same bits.
   */
  private int arrowFlags;
  int subIndex;
  int phase2;
  /**
   * Set to 1 after a value change, 2 after a row or state change, and -1 after loading.
   */
  private int redrawFlag;
  int extent;
  /**
   * Frames indexed by extent; each entry holds a draw flag, an image number offset by 10 into
   * GameMain.images, and the x and y of the image centre.
   */
  int[][][] animFrames;
  /**
   * Text lines shown in state 9, eight at a time starting at listScroll.
   */
  private String[] listItems;
  int listScroll;
  /**
   * Selected choice in states 5 and 6: true selects choices[0], false selects choices[1]; both
   * dialogs open with false.
   */
  boolean confirmFocus;
  /**
   * Two dialog choices; index 0 is the one that confirms.
   */
  static String[] choices = { "\u662f", "\u5426" };
  int[] frameCounts;
  private final short[][] segmentTable;
  private final short[][] bitWidths;
  private final short[][] cameraKeys;
  private final short[][] bonusTable;
  /**
   * Three values rebuilt on every update in state 1 from the active mode's current and previous
   * selection; -1 marks an unused slot.
   */
  private int[] counters;
  /**
   * Update count since loading finished; it drives the intro animation in paint, the input delay
   * in update2 and the pulse in drawMessage.
   */
  private int tick;
  private int targetIndex;
  private int playerIndex;
  private int mode;
  private int replayMode2;
  private int animPhase;
  private int carClass;
  private int bonusCount2;
  private int flashTimer;
  private int stepCount;
  int soundId;
  int loadedId;

  /**
   * Handles one key code: in state 1 it moves levelIndex with a five-row window and dispatches the
   * entry, in state 9 it scrolls text, and in states 5 and 6 it toggles and answers the yes/no
   * prompt.
   */
  public void handleKey(int Keys) {
    if (state == 1) {
      int lvl = levels2[levelIndex];
      switch (Keys) {
        case 32768:// 下翻
          // Moving down past the last entry wraps to the top and resets the window; otherwise the
          // window follows once levelIndex reaches phase + 5, so phase 0 with levelIndex going
          // from 4 to 5 sets phase to 1.
          if (levelIndex < labels.length - 1) {
            ++levelIndex;
            if (phase + 5 <= levelIndex) {
              ++phase;
            }
            redrawFlag = 1;
          } else {
            levelIndex = 0;
            phase = 0;
          }
          break;
        case 4096:// 上翻
          if (levelIndex > 0) {
            --levelIndex;
            if (phase > levelIndex) {
              --phase;
            }
            redrawFlag = 1;
          } else {
            // Wrapping upward shows the last five entries; with 11 labels, phase becomes 6 and
            // levelIndex 10.
            levelIndex = labels.length - 1;
            phase = labels.length - 5;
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
          // Entry codes 0 to 4 set mode and go to state 4, which update2 turns into a return of 1;
          // code 8 resets the text scroll before opening state 9, and code 10 prepares the exit
          // and opens the second dialog.
          switch (lvl) {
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
              BaseCanvas.prepareExit();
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
      switch (Keys) {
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
      switch (Keys) {
        case 4096:
        case 32768:
          this.confirmFocus = !this.confirmFocus;
          break;
        case 65536:
        case 131072:
          // With focus on the first choice, confirming sets GameMain.minAlpha to 255 and keeps the
          // dialog state; with focus on the second, control falls through to the cancel branch and
          // returns to the menu.
          if (this.confirmFocus) {
            GameMain.minAlpha = 255;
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
  public void paint(Graphics g, int a) {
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
      // Frame 30 jumps straight to 48, and extent is clamped so that a counter running past the
      // table keeps showing the last frame.
      if (this.extent == 30) {
        this.extent = 48;
      }
      int _extent = this.extent;
      if (_extent > animFrames.length - 1) {
        _extent = animFrames.length - 1;
      }
      // Frame 82 is drawn on a white background instead of black.
      if (_extent == 82) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameMain.designWidth, GameMain.designHeight);
      }
      int[][] frame = animFrames[_extent];
      for (int i = 0; i < frame.length; i++) {
        if (frame[i][0] == 1) {
          int image = frame[i][1];
          int x = frame[i][2];
          int y = frame[i][3];
          if (GameMain.images[image + 10] != null) {
            g.drawImage(GameMain.images[image + 10], x, y, Graphics.HCENTER | Graphics.VCENTER);
          } else {
            // A frame whose image slot is empty is logged with its frame number and not drawn.
            System.out.println(new StringBuffer("time ").append(_extent).toString());
          }
        }
      }

      if (_extent > this.frameCounts.length - 1) {
        _extent = this.frameCounts.length - 1;
      }
      int i = frameCounts[_extent];
      return;
    }
    // After tick 5 the slot 8 background is drawn and image 9 is revealed from the centre outward,
    // the clip widening by viewWidth/5 per tick. With viewWidth 240, tick 7 gives s = 96 and a
    // clip from x 72 to 168; from tick 10, s reaches 240 and no narrowing clip is set.
    if (tick > 5) {
      drawImageSlot(g, 8, 0, 0, 4 | 16);
      int s = (tick - 5) * (GameMain.viewWidth / 5);
      if (s < GameMain.viewWidth) {
        g.setClip((GameMain.viewWidth >> 1) - (s >> 1), 0, s, GameMain.viewHeight);
      }
      g.drawImage(GameMain.images[9], GameMain.viewWidth >> 1, 0, 1 | 16);
      g.setClip(0, 0, GameMain.viewWidth, GameMain.viewHeight);
    }
    if (tick > 10) {
      // Image 10 slides in from the right edge to the centre over five ticks; with viewWidth 240
      // it moves 24 pixels per tick, so tick 13 puts it at 168 and from tick 15 it stays at 120.
      int x = GameMain.viewWidth - (tick - 10) * ((GameMain.viewWidth >> 1) / 5);
      if (x < GameMain.viewWidth >> 1) {
        x = GameMain.viewWidth >> 1;
      }

      g.drawImage(GameMain.images[10], x, 144, 1 | 16);
    }
    if (this.state == 9) {// 解说
      // Eight 25-pixel rows plus 20 pixels of padding give a 220-pixel panel, inset 10 pixels from
      // each side; the shift binds after the subtraction, so y is (viewHeight - h) / 2.
      int char_lines = 8; // lines per page
      int width = 10;
      int height = 25;

      int height2 = char_lines * height;
      int w = GameMain.viewWidth - width * 2;
      int h = height2 + 20;
      int y = GameMain.viewHeight - h >> 1;

      drawGradientPanel(g, width, y, w, h, 0x202495);
      g.setColor(0xffffff);

      // The first line starts where the eight rows are vertically centred, moved down by half the
      // difference between the 20-pixel padding and the font height.
      int text_y = ((GameMain.viewHeight - height2) >> 1)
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
        final int FONT_GAP = 60;
        final int CENTER_GAP = FONT_GAP * 2;
        final int REPEATABLE_STRING_IMAGE_WIDTH = FONT_GAP * 4;
        int FRAME_HEIGHT = 64;
        int REPEATABLE_STRING_ROW = 256;
        int BORDER_HEIGHT = GameMain.spriteFrames[2][12][3];
        // The gap uses the banner frame height from spriteFrames[2][12][3], but never less than
        // one text line.
        BORDER_HEIGHT = Math.max(BORDER_HEIGHT, GameMain.lineHeight);

        int borderTop = REPEATABLE_STRING_ROW - (FRAME_HEIGHT >> 1);
        GameMain.drawSprite(g, 2, 12, (GameMain.viewWidth >> 1), REPEATABLE_STRING_ROW, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0);
        // Entry code 10 gets its own colour: dark red in the banner and red as a neighbour.
        if (this.levels2[this.levelIndex] == 10) {
          g.setColor(0x940026);
        }
        g.drawString(this.labels[this.levels2[this.levelIndex]], (GameMain.viewWidth >> 1),
            REPEATABLE_STRING_ROW + (GameMain.lineHeight >> 1), Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(0xFFFFFF);
        int ah = levels2.length - 1;
        // Adding length - 1 before the modulo steps back one entry without going negative; with 11
        // entries and levelIndex 0 this gives 10.
        int index = (levelIndex + ah) % levels2.length;
        int lineH = REPEATABLE_STRING_ROW - (BORDER_HEIGHT >> 1) - 2;
        if (this.levels2[index] == 10) {
          g.setColor(0xFF0000);
        }
        g.drawString(this.labels[this.levels2[index]], (GameMain.viewWidth >> 1),
            lineH, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(0xFFFFFF);
        lineH = REPEATABLE_STRING_ROW + (BORDER_HEIGHT >> 1) + 2;
        index = (levelIndex + 1) % levels2.length;
        if (this.levels2[index] == 10) {
          g.setColor(0xFF0000);
        }
        g.drawString(this.labels[this.levels2[index]], (GameMain.viewWidth >> 1),
            lineH, Graphics.HCENTER | Graphics.TOP);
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
    drawOutlinedString(g, message, centerX, y, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x800000, 0x400000);
    y += 25;
    for (int i = 0; i < 2; i++) {
      // the selected choice is bracketed and pulses
      if (confirmFocus && i == 0 || !confirmFocus && i == 1) {
        // The pulse value is a triangle wave over ten ticks: tick 0 gives 100, tick 5 gives 50,
        // and tick 10 is back at 100.
        drawPulsingString(g, new StringBuffer("[").append(choices[i]).append("]").toString(), centerX, y + i * 25,
            Graphics.HCENTER | Graphics.TOP, 0xFF0000, Math.abs(tick * 10 % 100 - 50) + 50);
      } else {
        drawOutlinedString(g, choices[i], centerX, y + i * 25, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x800000,
            0x400000);
      }
    }
  }

  /**
   * Advances the menu by one tick and returns 2 to stay, 3 to start the chosen stage, or 1 after
   * state 4; both leaving results clear the soft keys and stop the menu sound. Keys are handled
   * only once tick exceeds 2.
   */
  public int update2() {
    int targetState = 2;
    if (tick > 2) {
      handleAction(KeyInput.pressedKeys);
    }
    switch (state) {
      case 1:
        try {
          // Each mode fills counters from its own selection: counters[0] holds the main choice and
          // counters[1] a table value or -1. counters[2] holds the value saved before the last
          // move; in modes 1 to 4 it is refreshed only while the cursor is on that move's row.
          switch (mode) {
            case 0:
              counters[0] = carTable[selIndex][1];
              counters[1] = carTable[selIndex][2];
              counters[2] = carTable[otherIndex][2];
              carSelect = carTable[selIndex][1];
              prevCarSelect = carTable[otherIndex][1];
              break;
            case 1:
              counters[1] = -1;
              counters[0] = carSelect;
              if (cursorRow == 0) {
                counters[2] = prevCarSelect;
              }
              break;
            case 2:
              counters[1] = -1;
              counters[0] = modeSelect;
              if (cursorRow == 2) {
                counters[2] = altIndex;
              }
              break;
            case 3:
              counters[1] = -1;
              counters[0] = modeSelect;
              if (cursorRow == 2) {
                counters[2] = altIndex;
              }
              break;
            case 4:
              counters[1] = segmentTable[selIndex][2];
              counters[0] = carSelect;
              if (cursorRow == 0) {
                counters[2] = prevCarSelect;
              }
              if (cursorRow == 1) {
                counters[2] = segmentTable[otherIndex][2];
              }
              break;
          }

          if (carModels != null) {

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
          flashTimer = 0;
          subIndex = 0;
          bonusCount2 = 0;

          // Copies the chosen table row into animPhase, replayMode2, targetIndex and playerIndex.
          // Modes without a target use -1, mode 2 marks its first row with stepCount 1, and mode 3
          // also reads bonusCount2 from the table.
          switch (mode) {
            case 0:
              animPhase = selIndex;
              replayMode2 = (carTable[animPhase][0]);
              targetIndex = (carTable[animPhase][2]);
              playerIndex = (carTable[animPhase][1]);
              break;
            case 1:
              animPhase = selIndex;
              replayMode2 = (bitWidths[animPhase][0]);
              targetIndex = (-1);
              playerIndex = (carSelect);
              break;
            case 2:
              animPhase = selIndex;
              replayMode2 = (cameraKeys[animPhase][0]);
              targetIndex = (-1);
              playerIndex = (modeSelect);
              if (animPhase == 0) {
                stepCount = (1);
              }
              break;
            case 3:
              animPhase = (selIndex);
              replayMode2 = (bonusTable[animPhase][0]);
              targetIndex = (-1);
              playerIndex = (modeSelect);
              bonusCount2 = (bonusTable[animPhase][1]);
              break;
            case 4:
              animPhase = modeSelect;
              replayMode2 = (bitWidths[modeSelect][0]);

              targetIndex = (segmentTable[selIndex][2]);
              playerIndex = (carSelect);
              break;
          }

          // Mode 0 does not leave yet: it moves to state 3, stops the menu sound and loads the
          // stage images, picking the enemy image by animPhase + 1 and one of two player images by
          // playerIndex. The break skips targetState = 3.
          if (mode == 0) {
            state = 3;
            stageCount = 0;
            SoundPlayer.stopSound(soundId, false);
            soundId = -1;
            loadImageSlot(47, "/btlenm0" + (animPhase + 1), true);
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
          targetState = 3;
        }
        break;
      case 3:
        stageCount++;
        // State 3 lasts 21 updates before returning 3.
        if (stageCount > 20) {
          targetState = 3;
        }
        break;
      case 4:
        targetState = 1;
        break;
      case 255:
        // Loading advances the shared demoIndex, creates the tracker only once and loads images
        // while reporting progress. It then restores the cursor from the fields left by the last
        // selection.
        demoIndex = (demoIndex + 1) % demoData.length;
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
        counters[0] = -1;
        counters[1] = -1;
        counters[2] = 0;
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
              loadImageSlot(26 + (i << 1) + 0, new StringBuffer("/map/").append(mapNumber).append("/ci0").toString(),
                  true);
              loadImageSlot(26 + (i << 1) + 1, new StringBuffer("/map/").append(mapNumber).append("/ci1").toString(),
                  true);
            }
            loadImageSlot(46, "/setumei", true);
            loadImageSlot(25, "/f7", true);
            break;
          case 1:
          case 4:
            // One image per bitWidths row: row i uses map i/2 and image i%2 in slot 26 + i, so row
            // 3 loads /map/1/ci1 into slot 29.
            for (int i = 0; i < this.bitWidths.length; i++) {
              String mapNumber = new StringBuffer().append(i / 2).toString(); // two images per map

              loadImageSlot(26 + i, new StringBuffer("/map/").append(mapNumber).append("/ci").append((i % 2)).toString(), true);
            }
            break;
        }

        GameMain.setProgress(95, 100);
        switch (mode) {
          // Mode 0 caps the restored row at 3 before using it as selIndex.
          case 0:
            if (animPhase >= 3) {
              animPhase = 3;
            }
            cursorRow = 1;
            selIndex = animPhase;
            carSelect = carTable[animPhase][1];
            break;
          case 1:
            cursorRow = 0;
            carSelect = playerIndex;
            selIndex = animPhase;
            break;
          case 2:
            cursorRow = 1;
            carSelect = 0;
            selIndex = animPhase;
            modeSelect = playerIndex;
            break;
          case 3:
            cursorRow = 1;
            carSelect = 0;
            selIndex = animPhase;
            modeSelect = playerIndex;
            break;
          case 4:
            cursorRow = 0;
            carSelect = playerIndex;
            selIndex = 1;
            modeSelect = animPhase;
            // Mode 4 searches for the segmentTable row whose column 2 matches the last
            // targetIndex, falling back to row 1 when none matches.
            for (int i = 0; i < segmentTable.length; i++) {
              if (segmentTable[i][2] == targetIndex) {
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
        // The previous values start equal to the current ones, so counters[2] matches the current
        // choice until the first move.
        prevCarSelect = carSelect;
        otherIndex = selIndex;
        altIndex = modeSelect;
        GameMain.setProgress(100, 100);
        tick = 0;
        messageTimer = 0;
        idleTimer = 0;
        pauseTimer = 0;
        GameMain.setSoftKeyIds(5, 0);
        soundId = 3;
        SoundPlayer.play(soundId, 0);
        loadedId = 0;
        stepCount = 0;
        flashTimer = 0;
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
    // messageTimer decays toward zero from either side, for example +4 → 3, 2, 1, 0.
    if (messageTimer > 0) {
      --messageTimer;
    }
    if (messageTimer < 0) {
      ++messageTimer;
    }
    if ((targetState == 3) || (targetState == 1)) {
      GameMain.setSoftKeyIds(-1, -1);
      SoundPlayer.stopSound(soundId, false);
      soundId = -1;
    }
    return targetState;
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
              messageTimer = +4;
              // The old value is saved in prevCarSelect, otherIndex or altIndex before each step,
              // and update2 copies it into counters[2].
              prevCarSelect = carSelect;
              ++carSelect;
              break;
            case 1:
              messageTimer = +4;
              otherIndex = selIndex;
              ++selIndex;
              break;
            case 2:
              messageTimer = +4;
              altIndex = modeSelect;
              ++modeSelect;
              break;
          }
          break;
        case 1:
          switch (cursorRow) {
            case 0:
              messageTimer = -4;
              prevCarSelect = carSelect;
              --carSelect;
              break;
            case 1:
              messageTimer = -4;
              otherIndex = selIndex;
              --selIndex;
              break;
            case 2:
              messageTimer = -4;
              altIndex = modeSelect;
              --modeSelect;
              break;
          }
          break;
        case 8:
          messageTimer = 0;
          ++cursorRow;
          break;
        case 4:
          messageTimer = 0;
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
          // Mode 0 has only row 1 and wraps selIndex over 0 to carTable.length - 2: stepping past
          // length - 2 gives 0 and stepping below 0 gives length - 2, so with 5 rows the range is
          // 0 to 3.
          if (selIndex + 1 > carTable.length - 1) {
            selIndex = 0;
          }
          if (selIndex < 0) {
            selIndex = carTable.length - 2;
          }
          break;
        case 1:
          // Mode 1 has row 0 for carSelect, wrapping over 0 to 5, and row 1 for selIndex over
          // bitWidths; each row allows moving only toward the other, and any other row is forced
          // back to 1.
          switch (cursorRow) {
            case 1:
              arrowFlags &= ~8;
              arrowFlags |= (4);
              arrowFlags |= (2);
              arrowFlags |= (1);
              if (selIndex + 1 > bitWidths.length) {
                selIndex = 0;
              }
              if (selIndex < 0) {
                selIndex = bitWidths.length - 1;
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
          // Mode 2 uses row 1 for selIndex over cameraKeys, resetting GameMain.scrollOffset, and
          // row 2 for modeSelect wrapping over 0 to 5.
          switch (cursorRow) {
            case 1:
              arrowFlags |= (8);
              arrowFlags &= ~4;
              arrowFlags |= (2);
              arrowFlags |= (1);
              if (selIndex < 0) {
                selIndex = cameraKeys.length - 1;
              }
              if (selIndex > cameraKeys.length - 1) {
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
          // Mode 3 works like mode 2 but walks bonusTable and resets GameMain.scrollOffset on any
          // row.
          switch (cursorRow) {
            case 1:
              arrowFlags &= ~4;
              arrowFlags |= (8);
              arrowFlags |= (2);
              arrowFlags |= (1);
              if (selIndex < 0) {
                selIndex = bonusTable.length - 1;
              }
              if (selIndex > bonusTable.length - 1) {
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
          // Mode 4 has three rows: carSelect over 0 to 5, selIndex over segmentTable, and
          // modeSelect over bitWidths; only the middle row allows moving both up and down.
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
                selIndex = segmentTable.length - 1;
              }
              if (selIndex > segmentTable.length - 1) {
                selIndex = 0;
              }
              break;
            case 2:
              arrowFlags &= ~8;
              arrowFlags |= (4);
              arrowFlags |= (2);
              arrowFlags |= (1);
              if (modeSelect + 1 > bitWidths.length) {
                modeSelect = 0;
              }
              if (modeSelect < 0) {
                modeSelect = bitWidths.length - 1;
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
          // Entering state 2 with the countdown at 3 hands the choice to update2, which resolves
          // it after nine updates.
          redrawFlag = 2;
          state = 2;
          countdown = 3;
        }

        break;
        case 262144:
        {
          // State 4 makes the next update2 call return 1.
          state = 4;
        }
        break;
      }
    }
  }
}
