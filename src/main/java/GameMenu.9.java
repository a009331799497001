/*
 * Turns one key code per call into changes of this screen's fields, dispatching first on state.
 * Most states only move a cursor with wraparound or assign a new state value, so other code must
 * read state, nextStep, archiveCursor and the flags to act on the result. When state matches no
 * explicit case, the default branch serves, in order, a pause dialog tracked by active2 and
 * dialogType, then a dialog stepped through advanceDialog, then toggles for states 5 and 12.
 * Settings changes are applied to sound and the 3D viewport at once, and saveState runs only when
 * the settings page is closed.
 */
import java.util.Random;

/**
 * All state lives in instance fields that persist between key calls, so each key is handled
 * against values left by earlier calls.
 */
public class GameMenu implements GameScreen {
    int alpha = 255;
    /**
     * In states 6 and 7 with endFlag 1, this is compared with 20: a key below 20 forces it to 20,
     * and a key at 20 or more moves endFlag to 2.
     */
    int idleFrames;
    /**
     * Only its length is used here, as the modulus that wraps nextStep in states 20 and 30, so it
     * must be non-empty or the modulo throws ArithmeticException.
     */
    String[] menuItems;
    public static int centerX;
    private int cellCount;
    private int selectedIndex;
    /**
     * Holds the five settings while the settings page is open; it is loaded from difficulty2,
     * gearIndex, alertMode, viewMode and cellWidth on entry, so it needs at least five slots.
     */
    private int[] choiceIndices;
    /**
     * One row per setting; the row length minus one is the number of selectable values, so a row
     * of length 4 cycles the index through 0 to 2.
     */
    private String[][] chapters;
    /**
     * Reset to false whenever a confirm dialog opens, so the confirming action needs a focus
     * toggle before the accept key does anything.
     */
    boolean confirmFocus;
    public int infoIndex;
    public String[] helpLines;
    private int difficulty;
    private int gearIndex;
    private int cellWidth;
    private int alertMode;
    private int viewMode;
    /**
     * First settings row; each change is passed straight to SoundPlayer.setVolume.
     */
    public int difficulty2 = 2;
    private int targetIndex;
    private int mode;
    private int replayMode2;
    public int mode2;
    private int animPhase;
    private int stepCount;
    private int flashTimer;
    private boolean dialogOpen;
    /**
     * While 1 in state 5, the pause dialog cannot be opened; key 65536 clears it, and the last
     * step of state 33 sets it.
     */
    private int pending;
    private int countdown2;
    private int resetFlag;
    private String[][] archiveNames;
    private int archiveCursor;
    int hudX;
    int hudY;
    public Random random;
    /**
     * Raised on most dialog transitions and on a view mode change.
     */
    private boolean dirty;
    public int state;
    private int carClass;
    int dialogType;
    private int dialogSelected;
    private String[] actionLabels;
    int subIndex;
    /**
     * Remaps animPhase before the cameraKeys lookup in states 30 and 31.
     */
    private int[] indexSteps;
    private Car[] cars;
    boolean active2;
    private boolean battleOver;
    /**
     * Row chosen by the remapped animPhase; its first element becomes replayMode2.
     */
    private final short[][] cameraKeys;
    private int nextStep;
    /**
     * Indexed by stepCount minus 3 while stepCount runs 3 to 7, so it needs at least five rows.
     */
    private String[][] aboutLines;
    private int cameraPreset;
    int endFlag;
    /**
     * A negative value means no sound, so play and setPlaying are skipped for it.
     */
    int soundId;

    @Override
    public void handleKey3(int keyCode) {
        // Each case either handles the key and breaks or returns; nothing runs after the switch.
        switch (this.state) {
            // States 0 and 1 ignore all keys.
            case 0: 
            case 1: {
                return;
            }
            // Only keys 262144 and 65536 count here; they step endFlag from 0 to 1 with a
            // countdown2 reset. At endFlag 1 they first fast-forward idleFrames, then advance to
            // 2. At endFlag 2 they are ignored, and at 3 they reset countdown2 again.
            case 6: 
            case 7: {
                if (keyCode != 262144 && keyCode != 65536) break;
                if (this.endFlag == 0) {
                    this.countdown2 = 0;
                    this.endFlag = 1;
                    break;
                }
                if (this.endFlag == 1) {
                    if (this.idleFrames >= 20) {
                        this.endFlag = 2;
                        break;
                    }
                    this.idleFrames = 20;
                    break;
                }
                if (this.endFlag != 3) break;
                this.countdown2 = 0;
                break;
            }
            case 15: {
                switch (keyCode) {
                    case 4096: {
                        // Adding length minus 1 instead of subtracting 1 keeps the value
                        // non-negative; with 4 names, cursor 0 becomes (0 + 3) % 4 = 3.
                        this.archiveCursor = (this.archiveCursor + this.archiveNames.length - 1) % this.archiveNames.length;
                        break;
                    }
                    case 32768: {
                        this.archiveCursor = (this.archiveCursor + 1) % this.archiveNames.length;
                        break;
                    }
                    // Keys 65536 and 131072 both leave to state 16, while 262144 leaves to 19.
                    case 65536: 
                    case 131072: {
                        this.state = 16;
                        break;
                    }
                    case 262144: {
                        this.state = 19;
                        break;
                    }
                }
                break;
            }
            case 17: 
            case 18: {
                // States 17 and 18 return to state 10 only on key 65536.
                if (keyCode != 65536) break;
                this.state = 10;
                break;
            }
            case 20: {
                switch (keyCode) {
                    case 4096: {
                        // Same wraparound as the archive cursor, over the menuItems count.
                        this.nextStep = (this.nextStep + this.menuItems.length - 1) % this.menuItems.length;
                        break;
                    }
                    case 32768: {
                        this.nextStep = (this.nextStep + 1) % this.menuItems.length;
                        break;
                    }
                    case 65536: {
                        this.state = 21;
                        break;
                    }
                }
                break;
            }
            case 24: {
                switch (keyCode) {
                    case 4096: 
                    case 32768: {
                        // The XOR flips between 0 and 1, which holds only while nextStep is
                        // already 0 or 1 on entry.
                        this.nextStep ^= 1;
                        break;
                    }
                    case 65536: {
                        if (this.nextStep == 0) {
                            // With carClass 0, the HUD position and the first car's pitch and
                            // gripScale are set before state 25, so state 25 sees them already in
                            // place.
                            if (this.carClass == 0) {
                                this.hudX = 240;
                                this.hudY = 20;
                                this.cars[0].pitch = 16;
                                this.cars[0].gripScale = 144;
                            }
                            this.state = 25;
                            break;
                        }
                        // Choice 1 goes to state 8 in mode 0 and to 19 in mode 4; in any other
                        // mode the key changes nothing.
                        if (this.nextStep != 1) break;
                        if (this.mode == 0) {
                            this.state = 8;
                            break;
                        }
                        if (this.mode != 4) break;
                        this.state = 19;
                        break;
                    }
                }
                break;
            }
            case 30: {
                switch (keyCode) {
                    case 4096: {
                        this.nextStep = (this.nextStep + this.menuItems.length - 1) % this.menuItems.length;
                        break;
                    }
                    case 32768: {
                        this.nextStep = (this.nextStep + 1) % this.menuItems.length;
                        break;
                    }
                    case 65536: {
                        // Choice 0 starts a run with mode 2 and state 1; every other choice sets
                        // flashTimer 3 and goes to state 4.
                        if (this.nextStep == 0) {
                            this.flashTimer = 1;
                            this.mode = 2;
                            // animPhase must be remapped before the cameraKeys read, because the
                            // row read is the new phase; if indexSteps[2] were 5, phase 2 would
                            // read row 5.
                            this.animPhase = this.indexSteps[this.animPhase];
                            this.replayMode2 = this.cameraKeys[this.animPhase][0];
                            this.targetIndex = -1;
                            this.state = 1;
                            break;
                        }
                        this.flashTimer = 3;
                        this.state = 4;
                        break;
                    }
                }
                break;
            }
            case 31: {
                switch (keyCode) {
                    case 65536: {
                        // Same start-up as choice 0 in state 30, with stepCount also set to 1;
                        // only key 65536 is handled.
                        this.flashTimer = 1;
                        this.stepCount = 1;
                        this.mode = 2;
                        this.animPhase = this.indexSteps[this.animPhase];
                        this.replayMode2 = this.cameraKeys[this.animPhase][0];
                        this.targetIndex = -1;
                        this.state = 1;
                        break;
                    }
                }
                break;
            }
            case 33: {
                // Keys are ignored while the first car is active, so this dialog advances only
                // while the car is held.
                if (this.cars[0].active || keyCode != 65536) break;
                int dialogIndex = this.stepCount - 3;
                // Subtraction binds tighter than the shift, so this is (length - 1) >> 2; a row of
                // 9 lines gives 8 >> 2 = 2, and resetFlag must exceed 2.
                int revealThreshold = this.aboutLines[dialogIndex].length - 1 >> 2;
                ++this.resetFlag;
                // For stepCount 3 to 6, passing the threshold closes the dialog, reactivates the
                // first car and advances stepCount by one.
                if (this.stepCount == 3 && this.resetFlag > revealThreshold) {
                    this.active2 = false;
                    this.cars[0].active = true;
                    ++this.stepCount;
                    break;
                }
                if (this.stepCount == 4 && this.resetFlag > revealThreshold) {
                    this.active2 = false;
                    this.cars[0].active = true;
                    ++this.stepCount;
                    break;
                }
                if (this.stepCount == 5 && this.resetFlag > revealThreshold) {
                    this.active2 = false;
                    this.cars[0].active = true;
                    ++this.stepCount;
                    break;
                }
                if (this.stepCount == 6 && this.resetFlag > revealThreshold) {
                    this.active2 = false;
                    this.cars[0].active = true;
                    ++this.stepCount;
                    break;
                }
                // At stepCount 7 the dialog closes without reactivating the car; battleOver is
                // cleared and pending is set to 1.
                if (this.stepCount != 7 || this.resetFlag <= revealThreshold) break;
                this.active2 = false;
                this.battleOver = false;
                this.pending = 1;
                break;
            }
            default: {
                // pause menu is open
                if (this.active2) {
                    // Action list: key 262144 resumes, keys 65536 and 131072 run the highlighted
                    // action, and keys 32768 and 4096 move the highlight.
                    if (this.dialogType == 0) {
                        switch (keyCode) {
                            case 262144: {
                                // Resuming marks the screen dirty, resets the soft keys, plays
                                // soundId again if one is set, and closes the pause dialog.
                                this.dirty = true;
                                GameCanvas.setSoftKeys(2, 1);
                                if (this.soundId >= 0) {
                                    SoundPlayer.play(this.soundId, 0, 0);
                                }
                                this.active2 = false;
                                break;
                            }
                            case 131072: 
                            case 65536: {
                                switch (this.dialogSelected) {
                                    // Action 0 resumes exactly like key 262144, 1 opens help at
                                    // page 0, 2 opens settings with a fresh copy of the five
                                    // values, and 3 and 4 open confirm dialogs with focus reset.
                                    case 0: {
                                        this.dirty = true;
                                        GameCanvas.setSoftKeys(2, 1);
                                        if (this.soundId >= 0) {
                                            SoundPlayer.play(this.soundId, 0, 0);
                                        }
                                        this.active2 = false;
                                        break;
                                    }
                                    case 1: {
                                        this.dirty = true;
                                        GameCanvas.setSoftKeys(-1, 0);
                                        this.dialogType = 1;
                                        this.infoIndex = 0;
                                        break;
                                    }
                                    case 2: {
                                        this.dialogType = 2;
                                        this.choiceIndices[0] = this.difficulty2;
                                        this.choiceIndices[1] = this.gearIndex;
                                        this.choiceIndices[2] = this.alertMode;
                                        this.choiceIndices[3] = this.viewMode;
                                        this.choiceIndices[4] = this.cellWidth;
                                        this.selectedIndex = 0;
                                        break;
                                    }
                                    case 3: {
                                        this.dialogType = 3;
                                        this.confirmFocus = false;
                                        break;
                                    }
                                    case 4: {
                                        this.dialogType = 4;
                                        this.confirmFocus = false;
                                    }
                                }
                                break;
                            }
                            case 32768: {
                                // The cursor wraps over actionLabels, but only indices 0 to 4
                                // trigger an action.
                                this.dialogSelected = (this.dialogSelected + 1) % this.actionLabels.length;
                                break;
                            }
                            case 4096: {
                                this.dialogSelected = (this.dialogSelected + this.actionLabels.length - 1) % this.actionLabels.length;
                            }
                        }
                        // The open dialog consumes the key, so the dialogOpen and per-state code
                        // below never sees it.
                        return;
                    }
                    if (this.dialogType == 1) {
                        // Keys 8192 and 4096 page back and 16384 and 32768 page forward, both
                        // wrapping; with 3 pages, back from 0 lands on 2 and forward from 2 lands
                        // on 0.
                        if (keyCode == 8192 || keyCode == 4096) {
                            if (this.infoIndex - 1 < 0) {
                                this.infoIndex = this.helpLines.length - 1;
                            } else {
                                --this.infoIndex;
                            }
                            return;
                        }
                        if (keyCode == 16384 || keyCode == 32768) {
                            if (this.infoIndex + 1 >= this.helpLines.length) {
                                this.infoIndex = 0;
                            } else {
                                ++this.infoIndex;
                            }
                            return;
                        }
                        // Key 262144 returns to the action list with the help page reset to 0.
                        if (keyCode == 262144) {
                            this.infoIndex = 0;
                            this.dialogType = 0;
                            this.dirty = true;
                            GameCanvas.setSoftKeys(5, 0);
                        }
                        return;
                    }
                    if (this.dialogType == 2) {
                        switch (keyCode) {
                            // Leaving settings calls saveState; the values themselves were already
                            // applied on each change.
                            case 262144: {
                                this.dirty = true;
                                this.dialogType = 0;
                                this.saveState();
                                break;
                            }
                            case 8192: 
                            case 16384: 
                            case 131072: 
                            case 65536: {
                                if (this.selectedIndex >= 5) break;
                                if (keyCode == 8192) {
                                    // Adding length minus 2 modulo length minus 1 steps back one
                                    // with wraparound; for a row of length 4, index 0 becomes (0 +
                                    // 2) % 3 = 2.
                                    this.choiceIndices[this.selectedIndex] = (this.choiceIndices[this.selectedIndex] + this.chapters[this.selectedIndex].length - 2) % (this.chapters[this.selectedIndex].length - 1);
                                } else {
                                    // Every accept-like key steps forward; for a row of length 4,
                                    // index 2 becomes 3 % 3 = 0.
                                    this.choiceIndices[this.selectedIndex] = (this.choiceIndices[this.selectedIndex] + 1) % (this.chapters[this.selectedIndex].length - 1);
                                }
                                // The new index is written back to its own field and takes effect
                                // at once.
                                switch (this.selectedIndex) {
                                    case 0: {
                                        this.difficulty2 = this.choiceIndices[this.selectedIndex];
                                        SoundPlayer.setVolume(this.difficulty2);
                                        break;
                                    }
                                    case 1: {
                                        this.gearIndex = this.choiceIndices[this.selectedIndex];
                                        break;
                                    }
                                    case 2: {
                                        this.alertMode = this.choiceIndices[this.selectedIndex];
                                        break;
                                    }
                                    case 3: {
                                        this.viewMode = this.choiceIndices[this.selectedIndex];
                                        this.dirty = true;
                                        // View 0 uses the viewport from y 16 with height minus 32,
                                        // and any other view starts at y 56 and gives up 80 more
                                        // rows. The aspect ratio uses the full height or height
                                        // minus 80, with the same 90-degree field and clip planes.
                                        if (this.viewMode == 0) {
                                            Renderer3D.graphics3D.setViewport(0, 16, GameCanvas.width, GameCanvas.height - 32);
                                            Renderer3D.camera.setPerspective(90.0f, (float)GameCanvas.width / (float)GameCanvas.height, 0.0024414062f, 1.953125f);
                                            break;
                                        }
                                        Renderer3D.graphics3D.setViewport(0, 56, GameCanvas.width, GameCanvas.height - 32 - 80);
                                        Renderer3D.camera.setPerspective(90.0f, (float)GameCanvas.width / (float)(GameCanvas.height - 80), 0.0024414062f, 1.953125f);
                                        break;
                                    }
                                    case 4: {
                                        this.cellWidth = this.choiceIndices[this.selectedIndex];
                                        // Any nonzero cellWidth resets cellCount to 0.
                                        if (this.cellWidth == 0) break;
                                        this.cellCount = 0;
                                    }
                                }
                                break;
                            }
                            case 32768: {
                                // The result always lies in 0 to 4, and 4 wraps to 0.
                                this.selectedIndex = (this.selectedIndex + 1 + 5) % 5;
                                break;
                            }
                            case 4096: {
                                // Adding 5 before the modulo keeps it non-negative, so 0 wraps to
                                // 4.
                                this.selectedIndex = (this.selectedIndex - 1 + 5) % 5;
                            }
                        }
                        return;
                    }
                    // Any other dialogType swallows the key.
                    if (this.dialogType != 3 && this.dialogType != 4) return;
                    switch (keyCode) {
                        // Key 262144 falls through to the shared close below without acting.
                        case 262144: {
                            break;
                        }
                        case 131072: 
                        case 65536: {
                            // With focus false, the accept keys just close the dialog like key
                            // 262144. Confirming type 3 goes to state 4 with subIndex 0, and type
                            // 4 goes to state 1 with flashTimer and stepCount cleared, both also
                            // closing the pause dialog.
                            if (this.confirmFocus) {
                                switch (this.dialogType) {
                                    case 3: {
                                        this.subIndex = 0;
                                        this.state = 4;
                                        this.active2 = false;
                                        break;
                                    }
                                    case 4: {
                                        this.state = 1;
                                        this.flashTimer = 0;
                                        this.stepCount = 0;
                                        this.active2 = false;
                                    }
                                }
                            }
                            break;
                        }
                        case 32768: 
                        case 4096: {
                            // Moving focus returns early, so the dialog stays open.
                            this.confirmFocus = !this.confirmFocus;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                    // Reached by key 262144 and the accept keys, which all return to the action
                    // list.
                    this.dirty = true;
                    this.dialogType = 0;
                    return;
                }
                // The pause dialog opens only from state 5 with nothing pending; it stops soundId,
                // starts sound 10 and highlights the first action.
                if (keyCode == 262144 && this.state == 5 && this.pending == 0) {
                    GameCanvas.setSoftKeys(5, 0);
                    if (this.soundId >= 0) {
                        SoundPlayer.setPlaying(this.soundId, false);
                    }
                    SoundPlayer.setPlaying(10, true);
                    this.dialogSelected = 0;
                    this.active2 = true;
                    return;
                }
                // advanceDialog's return value decides whether the dialog stays open. The key is
                // not consumed here, so it also reaches the per-state switch below.
                if (this.dialogOpen) {
                    switch (keyCode) {
                        case 65536: {
                            this.dialogOpen = this.advanceDialog(0, false);
                            break;
                        }
                        case 262144: {
                            this.dialogOpen = false;
                        }
                    }
                }
                switch (this.state) {
                    case 5: {
                        // Key 65536 clears a pending 1 and resets the soft keys, and key 131072
                        // cycles difficulty through 0 to 2; difficulty is separate from the
                        // difficulty2 settings field.
                        if (this.pending == 1 && keyCode == 65536) {
                            this.pending = 0;
                            GameCanvas.setSoftKeys(2, 1);
                        }
                        if (keyCode != 131072) break;
                        this.difficulty = (this.difficulty + 1) % 3;
                        break;
                    }
                    case 12: {
                        // Key 262144 clears battleOver, and key 131072 cycles cameraPreset through
                        // 0 to 2.
                        switch (keyCode) {
                            case 262144: {
                                this.battleOver = false;
                                break;
                            }
                            case 131072: {
                                this.cameraPreset = (this.cameraPreset + 1) % 3;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

}
