/*
 * Runs a selection screen that picks a course, car, item or rival according to Main.stage, then
 * hands the choice back to Main and in stage 0 plays a short versus intro. loadImages fills shared
 * Main.images slots and leaves both Main.mode and phase at 255. update then resets shared stats
 * and starts music, and on later frames calls processInput, which reads keys through handleKey and
 * moveCursor and steps a state machine kept in Main.mode (255 setup, 1 browsing, 2 commit delay, 3
 * intro, 4 back). render draws the current mode through drawBattleScreen, and processInput returns
 * 2 to stay, 3 to go on or 1 to go back, which update turns into Main.nextMode. Cursor indices,
 * slide offsets and focus bits are instance state shared between the input path and the drawing
 * path.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScene implements Scene {
	/**
	 * Scene-level state read by update: 255 runs one-time setup, 0 forwards each frame to
	 * processInput, 10 waits for Main to reach phase 3 and 20 waits for a key. render draws
	 * nothing while the high nibble is 0xF, which covers the initial 255.
	 */
	private int phase = 255;
	/**
	 * -1 when this scene has no track playing; otherwise the id last passed to SoundPlayer.play,
	 * kept so processInput can stop that same track.
	 */
	private int soundId=-1;
	/**
	 * Set to 1 once the looping track starts in processInput's setup branch, so that loop is
	 * started once per entry; update clears it when the scene starts again.
	 */
	private int musicStarted = 0;

	/**
	 * Card slide counter: horizontal moves set it to -6 or 6 and each processInput call steps it
	 * one toward zero. Drawing multiplies it by 32 to get the horizontal offset of the incoming
	 * and outgoing cards.
	 */
	private int slideOffset;
	/**
	 * Set to 6 when browsing starts and counted down by one per processInput call, stopping at
	 * zero.
	 */
	private int cooldown;
	/**
	 * Frames before a confirmed choice is copied into Main; handleKey sets it to 3 and mode 2
	 * commits once the pre-decrement drops below -5.
	 */
	private int transitionTimer;
	/**
	 * Tick counter for the mode 3 intro: drawing reads it to place the sliding pieces and
	 * processInput ends the intro after it passes 20.
	 */
	private int introTick;
	/**
	 * Focused row: moveCursor changes selectedCar on row 0, selectedItem on row 1 and selectedTeam
	 * on row 2. Each stage uses its own subset of rows and moveCursor pins the row back into that
	 * subset.
	 */
	private int cursorRow;
	/**
	 * Browsing indices for rows 0, 1 and 2. moveCursor wraps the car and team indices within 0 to
	 * 5 and the item index within the table the stage browses.
	 */
	private int selectedCar;
	private int selectedItem;
	private int selectedTeam;
	/**
	 * Index each row held before its last horizontal move; while slideOffset is nonzero, drawing
	 * uses these for the card that slides out.
	 */
	private int prevCarIndex;
	private int prevItemIndex;
	private int prevTeamIndex;
	/**
	 * Bit set of allowed cursor moves: 0x1 decrement, 0x2 increment, 0x4 row up, 0x8 row down.
	 * moveCursor refuses a move whose bit is clear, and drawing shows one arrow sprite for each
	 * set bit.
	 */
	private int focusFlags;
	/**
	 * Car ids the left and right cards should show, worked out on each browsing frame and compared
	 * against Main.slots to decide when car and face images must be reloaded. rightCarId stays -1
	 * in stages with no opponent card.
	 */
	private int leftCarId = -1;
	private int rightCarId = -1;
	/**
	 * Row of Main.carStats that the current power badge number is computed from.
	 */
	private int leftSlot = -1;
	/**
	 * Table row the current leftSlot was read from; stage 4 uses the team index here instead of
	 * the item index.
	 */
	private int selectedSlot = -1;
	/**
	 * Badge number whose image sits in Main.images[24]. Comparing against it avoids reloading the
	 * same image every frame, and the commit copies it into Main.savedRow.
	 */
	private int powerIndex = -1;
	/**
	 * Badge number whose image sits in Main.images[25], the badge on the strip that slides out.
	 */
	private int outgoingPowerIndex = -1;
	private int lastRightPower = 0;

	/**
	 * Loads the images this screen draws into fixed Main.images slots, reporting progress between
	 * batches. Slots 29 and 26 are filled only for stages 2 and 3, the only stages whose
	 * description panel draws them, and stage 2 and stage 3 put different images into slot 26. The
	 * method ends by setting Main.mode and phase to 255, so the next update and processInput calls
	 * run their setup branches.
	 */
	public void loadImages() {
		Main.showProgress(10, 100);
		Main.showProgress(50, 100);
		// Requests garbage collection before the image batch; a second request follows the last
		// load.
		System.gc();
		Main.showProgress(70, 100);
		Main.images[0] = Main.loadImage("/if0.png");
	    Main.images[1] = Main.loadImage("/if1.png");
	    Main.images[2] = Main.loadImage("/soft.png");
	    Main.images[3] = Main.loadImage("/if2.png");
	    Main.images[4] = Main.loadImage("/midashi.png");
	    Main.showProgress(80, 100);
	    Main.images[7] = Main.loadImage("/bg.png");
	    Main.images[54] = Main.loadImage("/font.png");
	    Main.images[51] = Main.loadImage("/kabegami.png");
	    Main.images[56] = Main.loadImage("/modetitle.png");
	    Main.images[30] = Main.loadImage("/selwaku.png");
	    Main.images[31] = Main.loadImage("/stagelwaku.png");
	    Main.images[27] = Main.loadImage("/blue.png");
	    Main.images[28] = Main.loadImage("/red.png");
	    // The description box image is only drawn by the stage 2 and 3 description panel, so other
	    // stages leave this slot as it was.
	    if (Main.stage == 2 || Main.stage == 3) {
	        Main.images[29] = Main.loadImage("/setumei.png");
	        }
	    Main.images[32] = Main.loadImage("/stage.png");
	    Main.images[33] = Main.loadImage("/tirebg.png");
	    if (Main.stage == 2) {
	        Main.images[26] = Main.loadImage("/f0.png");
	        }
	    if (Main.stage == 3) {
	        Main.images[26] = Main.loadImage("/f7.png");
	        }
	    Main.showProgress(90, 100);
	    System.gc();
	    Main.showProgress(100, 100);
	    Main.mode = 255;
	    phase = 255;
	}

	@Override
	public void release() {}
	@Override
	public int update() {
		switch (phase) {
		case 255:
			// One-time setup: take the map type from Main.queued and consume it by setting -1,
			// reset shared stats, start transition 1 and the music, then switch to phase 0 so
			// later frames run processInput.
			soundId = -1;
		    Main.mapType = 0;
		    if (Main.queued != -1) {
		        Main.mapType = Main.queued;
		        }
		    Main.queued = -1;
		    // Resets the shared Main.stats entries the following screens read; stats[10] starts at
		    // half the screen width, which is 120 on a 240-wide screen.
		    Main.stats[2] = 0;
		    Main.stats[3] = 0;
		    Main.stats[4] = 0;
		    Main.stats[5] = 65536;
		    Main.stats[6] = 8000;
		    Main.stats[7] = 0;
		    Main.stats[8] = 0;
		    Main.stats[9] = 0;
		    Main.stats[10] = Main.screenWidth >> 1;
		    Main.stats[30] = 0;
		    Main.isInputLocked = 0;
		    phase = 0;
		    Main.startTransition(1, 0, 700);
		    soundId = 1;
		    // soundId records the started track so processInput can stop it on results 1 and
		    // 3.
		    SoundPlayer.play(soundId, 0);
		    musicStarted = 0;
		    Main.stats[31] = 0;
			break;
		case 10:
			// Waits until Main reports phase 3, then chooses the next mode from stats[2]: 0 gives
			// mode 2 and any other value gives mode 0.
			if(Main.getPhase() == 3){
				if(Main.stats[2] == 0){
					Main.nextMode = 2;
				}else{
					Main.nextMode = 0;
				}
			}
			break;
		case 20:
			// 0x10000 is the same key code handleKey treats as confirm; pressing it starts
			// transition 2 and moves on to phase 10, which waits for Main's phase 3.
			if(KeyState.isPressed(0x10000)){
				phase = 10;
				Main.resetView(-1, -1);
	            Main.startTransition(2, 0, 700);
			}
			break;
		case 0:
			// processInput returns 2 while the screen stays, 3 to continue and 1 to go back. Only
			// a change from Main.lastResult writes nextMode, so a result repeated over several
			// frames sets it just once.
			int result=processInput();
			if(result!=Main.lastResult){
				// Result 3 selects mode 2; every other changed result, including 1 and 2, selects
				// mode 0.
				if (result == 3) {
			        Main.nextMode = 2;
			        }else{
			        Main.nextMode = 0;
			        }
			    Main.lastResult = result;
			}
			break;
		}
	
		return 0;
	}
	
	@Override
	public void render(Graphics g) {
		// Skips drawing while phase is in its 0xF0 range, which includes the 255 state before
		// update has run setup. An exception while drawing is printed, and endFrame is then
		// skipped for that frame.
		if ((phase & 0xF0) == 0xF0) return;
		Main.beginFrame(g);
		try{
			drawBattleScreen(g);
			Main.endFrame(g,false);
		}catch(Exception e){
			e.printStackTrace();
		}
	}    
	/**
	 * Draws the text five times: two shadow copies offset right and up, two outline copies offset
	 * left and down, then the fill colour at x, y. Every copy is anchored at bottom-left.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y,int anchor,int fillColor,int shadowColor,int outlineColor) {
		g.setColor(shadowColor);
		g.drawString(text, x+1, y, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(text, x, y-1, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(outlineColor);
		g.drawString(text, x-1, y, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(text, x, y+1, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(fillColor);
		g.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
	}

	private static void drawText(Graphics g, String text, int x, int y, int anchor) {
	    g.drawString(text, x, y, anchor);
	}

	/**
	 * Runs one frame of the screen's state machine kept in Main.mode and returns 2 to stay, 3 to
	 * continue or 1 to go back. Keys are handled first, so a confirm pressed this frame can switch
	 * Main.mode to 2 before the switch below runs. After the switch, every mode advances
	 * Main.frame, eases slideOffset toward zero and counts cooldown down.
	 */
	private int processInput() {
		int result = 2;
		handleKey(KeyState.pressed);
		int currentPower;
		switch(Main.mode){
		// Browsing: resolve the current selection into car ids and a power badge number, then
		// reload only the images whose ids changed. The per-stage mapping here is repeated in the
		// mode 2 commit and the mode 255 setup, so a change to one of them has to be copied to the
		// other two.
		case 1:// selection
			currentPower = 0;
		    int outgoingPower = 0;
			switch(Main.stage){
			// Stage 0 takes both cars from one teamA row: column 0 indexes carStats, column 1 is
			// the left car and column 2 the right car.
			case 0:
				selectedSlot = selectedItem;
                leftSlot = Main.teamA[selectedSlot][0];
                rightCarId = Main.teamA[selectedSlot][2];
                leftCarId = Main.teamA[selectedSlot][1];
                // The power index is first stat * 2 + second stat and names the /ci<n>.png badge.
                // Example: stats {2, 1} give 5, which loads /ci5.png. outgoingPower applies the same
                // formula to the previously highlighted entry, for the outgoing badge.
                currentPower = (Main.carStats[leftSlot][0] << 1) + Main.carStats[leftSlot][1];
                outgoingPower = (Main.carStats[Main.teamA[prevItemIndex][0]][0] << 1) + Main.carStats[Main.teamA[prevItemIndex][0]][1];
                selectedCar = Main.teamA[selectedItem][1];
				break;
			// Stage 1 has no right card; the left car is the car row index, and the carStats row
			// comes from Main.cars at the item index.
			case 1:
				selectedSlot = selectedItem;
                leftSlot = Main.cars[selectedSlot][0];
                rightCarId = -1;
                leftCarId = selectedCar;
                currentPower = (Main.carStats[leftSlot][0] << 1) + Main.carStats[leftSlot][1];
                outgoingPower = (Main.carStats[Main.cars[prevItemIndex][0]][0] << 1) + Main.carStats[Main.cars[prevItemIndex][0]][1];
				break;
			// Stages 2 and 3 show the team index as the left car; the carStats row comes from
			// Main.items or Main.upgrades at the item index.
			case 2:
				selectedSlot = selectedItem;
                leftSlot = Main.items[selectedSlot][0];
                rightCarId = -1;
                leftCarId = selectedTeam;
                currentPower = (Main.carStats[leftSlot][0] << 1) + Main.carStats[leftSlot][1];
                outgoingPower = (Main.carStats[Main.items[prevItemIndex][0]][0] << 1) + Main.carStats[Main.items[prevItemIndex][0]][1];

				break;
			case 3:
				selectedSlot = selectedItem;
                leftSlot = Main.upgrades[selectedSlot][0];
                rightCarId = -1;
                leftCarId = selectedTeam;
                currentPower = (Main.carStats[leftSlot][0] << 1) + Main.carStats[leftSlot][1];
                outgoingPower = (Main.carStats[Main.upgrades[prevItemIndex][0]][0] << 1) + Main.carStats[Main.upgrades[prevItemIndex][0]][1];
				break;
			// Stage 4 indexes Main.cars by the team row and takes the right car from the selected
			// rivals row; the outgoing badge follows prevTeamIndex rather than prevItemIndex.
			case 4:
				selectedSlot = selectedTeam;
                leftSlot = Main.cars[selectedTeam][0];
                rightCarId = Main.rivals[selectedItem][2];
                leftCarId = selectedCar;
                currentPower = (Main.carStats[leftSlot][0] << 1) + Main.carStats[leftSlot][1];
                outgoingPower = (Main.carStats[Main.cars[prevTeamIndex][0]][0] << 1) + Main.carStats[Main.cars[prevTeamIndex][0]][1];
				break;
			}
			
			// On a left car change, images still keyed to the old Main.slots[0] are loaded into
			// slots 12 and 13 before slots[0] is updated, and the new car goes into slots 8 and 9.
			// Slots 12 and 13 then hold the outgoing card drawn while slideOffset is nonzero. The
			// null check on slot 12 forces a first load.
			if (leftCarId != Main.slots[0] || Main.images[12] == null) {
				byte previousCar = Main.slots[0];
                Main.images[12] = Main.loadImage(new StringBuffer().append("/car").append(Main.slots[0]).append(".png").toString());
                Main.images[13] = Main.loadImage(new StringBuffer().append("/f").append(previousCar).append(".png").toString());
                Main.slots[0] = (byte) leftCarId;
                byte currentCar = Main.slots[0];
                Main.images[8] = Main.loadImage(new StringBuffer().append("/car").append(Main.slots[0]).append(".png").toString());
                Main.images[9] = Main.loadImage(new StringBuffer().append("/f").append(currentCar).append(".png").toString());
            }
            // Same swap for the right card: slots 14 and 15 get the old Main.slots[1] and slots 10
            // and 11 the new one. By operator precedence the test reads (id changed and rightCarId
            // >= 0) or slot 14 empty, so a -1 id triggers the load only while slot 14 is still
            // null.
            if (rightCarId != Main.slots[1] && rightCarId >= 0 || Main.images[14] == null) {
                Main.images[15] = Main.loadImage(new StringBuffer().append("/f").append(Main.slots[1]).append(".png").toString());
                Main.images[14] = Main.loadImage(new StringBuffer().append("/car").append(Main.slots[1]).append(".png").toString());
                Main.slots[1] = (byte) rightCarId;
                Main.images[11] = Main.loadImage(new StringBuffer().append("/f").append(Main.slots[1]).append(".png").toString());
                Main.images[10] = Main.loadImage(new StringBuffer().append("/car").append(Main.slots[1]).append(".png").toString());
            }
            // Reloads the current badge only when its number changes or slot 24 is empty.
            if (currentPower != powerIndex || Main.images[24] == null) {
                Main.images[24] = Main.loadImage(new StringBuffer().append("/ci").append(currentPower).append(".png").toString());
                powerIndex = currentPower;
            }
            // Slot 25 holds the outgoing badge. It has no null check, so it loads on the first
            // pass only if outgoingPower differs from outgoingPowerIndex, which starts at -1.
            if (outgoingPower != outgoingPowerIndex) {
                Main.images[25] = Main.loadImage(new StringBuffer().append("/ci").append(outgoingPower).append(".png").toString());
                outgoingPowerIndex = outgoingPower;
            }
            
			break;

		// Commit delay: handleKey sets transitionTimer to 3, and the pre-decrement reaches -6 on
		// the ninth call (2, 1, 0, down to -6). On that call the selection is copied into Main.
		case 2:
			if (--transitionTimer < -5) {
			    // Same per-stage mapping as browsing, written to Main.selectedIndex, leftId,
			    // rightId and side so other scenes can read the choice.
			    switch (Main.stage) {
			    case 0:
			        Main.selectedIndex = selectedItem;
			        Main.leftId = Main.teamA[Main.selectedIndex][0];
			        Main.rightId = Main.teamA[Main.selectedIndex][2];
			        Main.side = Main.teamA[Main.selectedIndex][1];
			        break;
			    case 1:
			        Main.selectedIndex = selectedItem;
			        Main.leftId = Main.cars[Main.selectedIndex][0];
			        Main.rightId = -1;
			        Main.side = selectedCar;
			        break;
			    case 2:
			        Main.selectedIndex = selectedItem;
			        Main.leftId = Main.items[Main.selectedIndex][0];
			        Main.rightId = -1;
			        Main.side = selectedTeam;
			        break;
			    case 3:
			        Main.selectedIndex = selectedItem;
			        Main.leftId = Main.upgrades[Main.selectedIndex][0];
			        Main.rightId = -1;
			        Main.side = selectedTeam;
			        break;
			    case 4:
			        Main.selectedIndex = selectedTeam;
			        Main.leftId = Main.cars[selectedTeam][0];
			        Main.rightId = Main.rivals[selectedItem][2];
			        Main.side = selectedCar;
			        break;
			    }

			    // Only stage 0 plays the intro: it switches to mode 3 and loads the opponent,
			    // portrait and backdrop into slots 30, 34 and 31, replacing the frame images those
			    // slots held. Index 0 loads /btlenm01.png, and side 0 picks the first of the two
			    // portraits. Every other stage returns 3 on this frame.
			    if (Main.stage == 0) {
			        Main.mode = 3;
			        Main.resetView(-1, -1);
			        Main.images[30] = Main.loadImage(new StringBuffer().append("/btlenm0").append(Main.selectedIndex + 1).append(".png").toString());
			        if (Main.side == 0) {
			            Main.images[34] = Main.loadImage("/takumi.png");
			        } else {
			            Main.images[34] = Main.loadImage("/keisuke.png");
			        }
			        Main.images[31] = Main.loadImage("/btlttlbg00.png");
			        introTick = 0;
			    }else{
			    	result =3;
			    }


			    // Records the choice in Main. mapType takes the chosen index, replacing the value
			    // update read from Main.queued, and both slots keep the chosen car ids.
			    Main.savedStage = (byte) Main.stage;
			    Main.savedRow = (byte) powerIndex;
			    Main.mapType = (byte) Main.selectedIndex;
			    Main.slots[0] = (byte) Main.side;
			    Main.slots[1] = (byte) Main.rightId;
				
			}
			break;
		 // The intro lasts 21 frames: introTick starts at 0 and result 3 is returned once the
		 // pre-increment passes 20.
		 case 3:
		        if (++introTick > 20) {
		        	result = 3;
		        }
		        break;
		 // Back request set by handleKey; returns 1 on every frame until Main leaves this mode.
		 case 4:
			 result = 1;
			 break;
		 // Setup waits for Main to report phase 0, then restores the cursor from
		 // Main.selectedIndex, side and rightId, normalises it with moveCursor(0) and enters
		 // browsing mode 1. Until that phase arrives, this branch does nothing but the shared
		 // per-frame updates below.
		 case 255:
		 		if (Main.getPhase() == 0) {
                    // The guard keeps a second loop from starting if this branch runs again before
                    // mode changes.
                    if (musicStarted == 0) {
                        SoundPlayer.playLoop(1, 0);
                        musicStarted = 1;
                        }

                    Main.scrollPos = 0;
                    switch (Main.stage) {
                        case 0:
                            // Stage 0 clamps a saved index above 3 to 3 before reading teamA.
                            if (Main.selectedIndex >= 3) {
                                Main.selectedIndex = 3;
                                }
                            cursorRow = 1;
                            selectedItem = Main.selectedIndex;
                            selectedCar = Main.teamA[Main.selectedIndex][1];
                            break;
                        case 1:
                            cursorRow = 0;
                            selectedCar = Main.side;
                            selectedItem = Main.selectedIndex;
                            break;
                        case 2:
                            cursorRow = 1;
                            selectedCar = 0;
                            selectedItem = Main.selectedIndex;
                            selectedTeam = Main.side;
                            break;
                        case 3:
                            cursorRow = 1;
                            selectedCar = 0;
                            selectedItem = Main.selectedIndex;
                            selectedTeam = Main.side;
                            break;
                        // Stage 4 searches for the rival row whose car id equals Main.rightId; if
                        // no row matches, row 1 stays selected.
                        case 4:
                            cursorRow = 0;
                            selectedCar = Main.side;
                            selectedItem = 1;
                            selectedTeam = Main.selectedIndex;
                            for (int i = 0; i < Main.rivals.length; ++i) {
                                if (Main.rivals[i][2] == Main.rightId) {
                                    selectedItem = i;
                                    break;
                                    }
                                }
                            break;
                        }
                    // moveCursor(0) moves nothing, but it wraps the restored indices and sets
                    // focusFlags for the starting row.
                    moveCursor(0);
                    Main.frame = 0;
                    slideOffset = 0;
                    cooldown = 6;
                    Main.resetView(5, 0);
                    Main.mode = 1;

                    // Primes powerIndex for the starting selection. Slot 24 may still be empty, so
                    // the first browsing frame loads it through the null check rather than the
                    // number comparison.
                    switch (Main.stage) {
                        case 0:
                            selectedSlot = selectedItem;
                            leftSlot = Main.teamA[selectedSlot][0];
                            rightCarId = Main.teamA[selectedSlot][2];
                            leftCarId = Main.teamA[selectedSlot][1];
                            powerIndex = (Main.carStats[leftSlot][0] << 1) + Main.carStats[leftSlot][1];
                            break;
                        case 1:
                            selectedSlot = selectedItem;
                            leftSlot = Main.cars[selectedSlot][0];
                            rightCarId = -1;
                            leftCarId = selectedCar;
                            powerIndex = (Main.carStats[leftSlot][0] << 1) + Main.carStats[leftSlot][1];
                            break;
                        case 2:
                            selectedSlot = selectedItem;
                            leftSlot = Main.items[selectedSlot][0];
                            rightCarId = -1;
                            leftCarId = selectedTeam;
                            powerIndex = (Main.carStats[leftSlot][0] << 1) + Main.carStats[leftSlot][1];
                            break;
                        case 3:
                            selectedSlot = selectedItem;
                            leftSlot = Main.upgrades[selectedSlot][0];
                            rightCarId = -1;
                            leftCarId = selectedTeam;
                            powerIndex = (Main.carStats[leftSlot][0] << 1) + Main.carStats[leftSlot][1];
                            break;
                        case 4:
                            selectedSlot = selectedTeam;
                            leftSlot = Main.cars[selectedTeam][0];
                            rightCarId = Main.rivals[selectedItem][2];
                            leftCarId = selectedCar;
                            powerIndex = (Main.carStats[leftSlot][0] << 1) + Main.carStats[leftSlot][1];
                            break;
                        }
                	
                }
		 	

		 	break;
		}
		    // Example of the easing: a slideOffset of 6 becomes 5, 4, down to 0 over six calls,
		    // and the card offset drawn from it shrinks from 192 by 32 on each call.
		    Main.frame++;

		    if (slideOffset > 0) {
		    	slideOffset--;
		        }
		    if (slideOffset < 0) {
		    	slideOffset++;
		        }
		    if (cooldown > 0) {
		        cooldown--;
		        }
		    // Results 1 and 3 stop the track started in update. soundId -1 marks it as already
		    // stopped.
		    if(result==3 || result==1){
		    	SoundPlayer.stop(soundId, false);
		    	soundId = -1;
		    }
		    return result;
	}
	
	 /**
	  * Applies one move code (1 decrement, 2 increment, 4 row up, 8 row down, 0 none), then
	  * rebuilds focusFlags and wraps the indices for the current stage. A nonzero code whose focus
	  * bit is clear is refused: it returns false and changes nothing. An allowed nonzero code
	  * returns true, and code 0 returns false after only refreshing flags and wrapping.
	  */
	 private boolean moveCursor(int moveCode) {
	        if (moveCode != 0 && (focusFlags & moveCode) == 0) {
	            return false;
	            }

	        switch (moveCode) {
	            case 1:
	                switch (cursorRow) {
	                    case 0:
	                        // A decrement sets slideOffset to -6, so the new card enters from the
	                        // left; the increment branch below uses 6 to enter from the right.
	                        slideOffset = -6;
	                        prevCarIndex = selectedCar;
	                        selectedCar--;
	                        break;
	                    case 1:
	                        slideOffset = -6;
	                        prevItemIndex = selectedItem;
	                        selectedItem--;
	                        break;
	                    case 2:
	                        slideOffset = -6;
	                        prevTeamIndex = selectedTeam;
	                        selectedTeam--;
	                        break;
	                    }
	                break;
	            case 2:
	                switch (cursorRow) {
	                    case 0:
	                        slideOffset = 6;
	                        prevCarIndex = selectedCar;
	                        selectedCar++;
	                        break;
	                    case 1:
	                        slideOffset = 6;
	                        prevItemIndex = selectedItem;
	                        selectedItem++;
	                        break;
	                    case 2:
	                        slideOffset = 6;
	                        prevTeamIndex = selectedTeam;
	                        selectedTeam++;
	                        break;
	                    }
	                break;
	            case 4:
	                // Row changes cancel any running slide so the newly focused row starts at
	                // rest.
	                slideOffset = 0;
	                cursorRow--;
	                break;
	            case 8:
	                slideOffset = 0;
	                cursorRow++;
	                break;
	            }

	        // The decrement bit is first cleared when the focused row's index is 0, but each stage
	        // branch below that handles the current row sets 0x1 again.
	        if (cursorRow == 0 && selectedCar == 0 || cursorRow == 1 && selectedItem == 0 || cursorRow == 2 && selectedTeam == 0) {
	            focusFlags = focusFlags & 0xFFFFFFFE;
	            }else{
	            focusFlags = focusFlags | 0x1;
	        	}

	        switch (Main.stage) {
	            // Stage 0 has one row: the up and down bits are cleared and the row is forced to
	            // 1. Indices wrap within 0 to teamA.length - 2; with 5 rows, 4 goes to 0 and -1
	            // goes to 3.
	            case 0:
	                focusFlags = focusFlags & 0xFFFFFFFB;
	                focusFlags = focusFlags & 0xFFFFFFF7;
	                cursorRow = 1;
	                focusFlags = focusFlags | 0x2;
	                focusFlags = focusFlags | 0x1;
	                if (selectedItem + 1 > Main.teamA.length - 1) {
	                    selectedItem = 0;
	                    }
	                if (selectedItem < 0) {
	                    selectedItem = Main.teamA.length - 2;
	                    }
	                break;
	            // Stage 1: row 0 is the car (0 to 5) and may move down; row 1 is the item (0 to 5)
	            // and may move up. Any other row is reset to 1 without its flags being rebuilt.
	            case 1:
	                switch (cursorRow) {
	                    case 0:
	                        focusFlags = focusFlags & 0xFFFFFFFB;
	                        focusFlags = focusFlags | 0x8;
	                        focusFlags = focusFlags | 0x2;
	                        focusFlags = focusFlags | 0x1;
	                        if (selectedCar + 1 > 6) {
	                            selectedCar = 0;
	                            }
	                        if (selectedCar < 0) {
	                            selectedCar = 5;
	                            }
	                        break;
	                    case 1:
	                        focusFlags = focusFlags & 0xFFFFFFF7;
	                        focusFlags = focusFlags | 0x4;
	                        focusFlags = focusFlags | 0x2;
	                        focusFlags = focusFlags | 0x1;
	                        if (selectedItem + 1 > 6) {
	                            selectedItem = 0;
	                            }
	                        if (selectedItem < 0) {
	                            selectedItem = 5;
	                            }
	                        break;
	                    default:
	                        cursorRow = 1;
	                        break;
	                    }
	                break;
	            // Row 1 browses Main.items, wrapping at both ends, and may move down to row 2, the
	            // team row, which wraps within 0 to 5 and may move up. Main.itemScroll is reset on
	            // every call in this stage.
	            case 2:
	                if (cursorRow == 1) {
	                    focusFlags = focusFlags | 0x8;
	                    focusFlags = focusFlags & 0xFFFFFFFB;
	                    focusFlags = focusFlags | 0x2;
	                    focusFlags = focusFlags | 0x1;
	                    if (selectedItem < 0) {
	                        selectedItem = Main.items.length - 1;
	                        }
	                    if (selectedItem > Main.items.length - 1) {
	                        selectedItem = 0;
	                        }
	                    Main.itemScroll = 0;
	                } else if (cursorRow == 2) {
	                    focusFlags = focusFlags & 0xFFFFFFF7;
	                    focusFlags = focusFlags | 0x4;
	                    focusFlags = focusFlags | 0x2;
	                    focusFlags = focusFlags | 0x1;
	                    if (selectedTeam + 1 > 6) {
	                        selectedTeam = 0;
	                        }
	                    if (selectedTeam < 0) {
	                        selectedTeam = 5;
	                        }
	                    }
	                Main.itemScroll = 0;
	                break;
	            // Same rules as stage 2, with Main.upgrades in place of Main.items.
	            case 3:
	                if (cursorRow == 1) {
	                    focusFlags = focusFlags & 0xFFFFFFFB;
	                    focusFlags = focusFlags | 0x8;
	                    focusFlags = focusFlags | 0x2;
	                    focusFlags = focusFlags | 0x1;
	                    if (selectedItem < 0) {
	                        selectedItem = Main.upgrades.length - 1;
	                        }
	                    if (selectedItem > Main.upgrades.length - 1) {
	                        selectedItem = 0;
	                        }
	                    }else if (cursorRow == 2) {
	                    focusFlags = focusFlags | 0x4;
	                    focusFlags = focusFlags & 0xFFFFFFF7;
	                    focusFlags = focusFlags | 0x2;
	                    focusFlags = focusFlags | 0x1;
	                    if (selectedTeam + 1 > 6) {
	                        selectedTeam = 0;
	                        }
	                    if (selectedTeam < 0) {
	                        selectedTeam = 5;
	                        }
	                    }
	                Main.itemScroll = 0;
	                break;
	            // Stage 4 uses all three rows: row 0 the car, row 1 the rival (wrapping over
	            // Main.rivals, with both up and down allowed) and row 2 the team.
	            case 4:
	                switch (cursorRow) {
	                    case 0:
	                        focusFlags = focusFlags & 0xFFFFFFFB;
	                        focusFlags = focusFlags | 0x8;
	                        focusFlags = focusFlags | 0x2;
	                        focusFlags = focusFlags | 0x1;
	                        if (selectedCar + 1 > 6) {
	                            selectedCar = 0;
	                            }
	                        if (selectedCar < 0) {
	                            selectedCar = 5;
	                            }
	                        break;
	                    case 1:
	                        focusFlags = focusFlags | 0x8;
	                        focusFlags = focusFlags | 0x4;
	                        focusFlags = focusFlags | 0x2;
	                        focusFlags = focusFlags | 0x1;
	                        if (selectedItem < 0) {
	                            selectedItem = Main.rivals.length - 1;
	                            }
	                        if (selectedItem > Main.rivals.length - 1) {
	                            selectedItem = 0;
	                            }
	                        break;
	                    case 2:
	                        focusFlags = focusFlags & 0xFFFFFFF7;
	                        focusFlags = focusFlags | 0x4;
	                        focusFlags = focusFlags | 0x2;
	                        focusFlags = focusFlags | 0x1;
	                        if (selectedTeam + 1 > 6) {
	                            selectedTeam = 0;
	                            }
	                        if (selectedTeam < 0) {
	                            selectedTeam = 5;
	                            }
	                        break;
	                    }
	                break;
	            }
	        if (moveCode != 0) {
	            return true;
	            }
	        return false;
	    }
	
	/**
	 * Acts only in browsing mode 1. Key codes 4096, 8192, 16384 and 32768 map to move codes 4, 1,
	 * 2 and 8; 65536 and 131072 both confirm; 262144 switches to mode 4 to go back.
	 */
	private void handleKey(int keyCode) {
        if (Main.mode != 1) {
            return;
        }
        switch (keyCode) {
            case 4096:
                if (moveCursor(4)) {
					return;
            	}
				break;
            case 8192:
                if (moveCursor(1)) {
					return;
            	}
				break;
            case 16384:
                if (moveCursor(2)) {
					return;
            	}
				break;
            case 32768:
                if (moveCursor(8)) {
					return;
            	}
				break;
            case 65536:
            case 131072:
            	// Confirm first tries to move down a row and only starts the commit when that move
            	// is refused. Stage 0 then confirms from its only row, stages 2 to 4 need row 2
            	// and stage 1 needs row 1; any other row leaves the state unchanged.
            	if (!moveCursor(8)) {
					switch (Main.stage) {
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

					// Hands off to processInput's mode 2, which waits out transitionTimer before
					// copying the choice into Main.
					Main.mode = 2;
					transitionTimer = 3;
					Main.resetView(-1, -1);

            		return;
            	}				
            	break;
			case 262144:
                Main.mode = 4;
				break;
        }
    }

 /**
  * Draws the header, then the layer Main.mode selects: the three-panel browser in mode 1, the
  * intro in mode 3, or a menu box in modes 5 to 9. Local copies of cursorRow and the indices let
  * the stage layout remap rows without touching those fields, while prevCarIndex itself is
  * overwritten in stages 2 and 3.
  */
 private void drawBattleScreen(Graphics g) {
	    int carRow = cursorRow;
	    int selectedCarIdx = selectedCar;
	    int selectedItemIdx = selectedItem;
	    int selectedTeamIdx = selectedTeam;
	    
	    // Nothing is drawn before setup has left mode 255 or before the first car image is loaded.
	    if (Main.mode == 255) return;
	    if (Main.images[8] == null) return;
	    
	    Main.drawCurtain(g, Main.frame);
	    Main.drawSprite(g, 3, 6, 0, 0, 20);
	    Main.drawSprite(g, 3, 7, 0, 320, 36);
	    // The mode title image holds one 25-pixel band per stage; stage 2 reads source rows 50 to
	    // 74.
	    Main.drawRegion(g, Main.images[56], 0, 12, 0, 25 * Main.stage, Main.images[56].getWidth(), 25, 0);

	    if (Main.mode == 1) {
	        int[] rowBottomY = new int[3];
	        int[] rowPanelY = new int[3];
	        int[] rowTextY = new int[3];

	        // Three panels sit around the middle: row 1 is 60 px high, with 84-px rows 0 and 2
	        // above and below it. rowBottomY holds each panel's bottom edge. Example for height
	        // 320: tops 56, 140, 200; bottoms 140, 200, 284; text lines 98, 170, 242.
	        rowTextY[1] = (Main.screenHeight >> 1) + 10;
	        rowPanelY[1] = rowTextY[1] - 30;
	        rowBottomY[1] = rowTextY[1] + 30;
	        rowPanelY[0] = rowPanelY[1] - 84;
	        rowBottomY[0] = rowPanelY[1];
	        rowTextY[0] = rowPanelY[0] + 42;
	        rowPanelY[2] = rowBottomY[1];
	        rowBottomY[2] = rowPanelY[2] + 84;
	        rowTextY[2] = rowPanelY[2] + 42;

	        // Which panel each section uses: leftCarPanel holds the car in slot 8 (blue), rightCarPanel the
	        // car in slot 10 (red), stripPanel the item strip and descPanel the description. A value
	        // of -1 hides that section.
	        int leftCarPanel = 0, rightCarPanel = 1, stripPanel = 2, descPanel = -1;

	        // In stages 2 and 3, when the team row has focus, the car card moves to panel 2 and
	        // the strip to panel 0. The local row becomes 1 so the card slides, and the team index
	        // and its previous value stand in for the car.
	        switch (Main.stage) {
	            case 0:
	                leftCarPanel = 0; rightCarPanel = 2; stripPanel = -1;
	                break;
	            case 1:
	                leftCarPanel = 0; rightCarPanel = -1; stripPanel = 2;
	                break;
	            case 2:
	                if (carRow == 1) {
	                    leftCarPanel = -1; rightCarPanel = -1; stripPanel = 2; descPanel = 0;
	                } else {
	                    leftCarPanel = 2; rightCarPanel = -1; stripPanel = 0;
	                    descPanel = -1; carRow = 1;
	                    selectedCarIdx = selectedTeamIdx;
	                    prevCarIndex = prevTeamIndex;
	                }
	                break;
	            case 3:
	                if (carRow == 1) {
	                    leftCarPanel = -1; rightCarPanel = -1; stripPanel = 2; descPanel = 0;
	                } else {
	                    leftCarPanel = 2; rightCarPanel = -1; stripPanel = 0;
	                    descPanel = -1; carRow = 1;
	                    selectedCarIdx = selectedTeamIdx;
	                    prevCarIndex = prevTeamIndex;
	                }
	                break;
	            // On the team row, stage 4 hides the left card, moves the right card to panel 0
	            // and lets the strip in panel 2 slide.
	            case 4:
	                if (carRow < 2) {
	                    leftCarPanel = 0; rightCarPanel = 2; stripPanel = -1;
	                } else {
	                    carRow = 1; leftCarPanel = -1; rightCarPanel = 0; stripPanel = 2;
	                }
	                break;
	        }

	        if (leftCarPanel != -1 && Main.images[8] != null) {
	            int cardY = rowPanelY[leftCarPanel];
	            int cardSlideX = 0;
	            int outgoingCardX = 0;
	            // The left car's card slides only when the cursor is on row 0 or on the team row shown
	            // here. Otherwise it is the plain blue panel.
	            if (carRow != 0 && (carRow != 1 || leftCarPanel != 2)) {
	                g.drawImage(Main.images[27], 0, cardY, 0);
	            } else {
	                // Trace as slideOffset counts down from 6: the new card sits at 192, 160, down
	                // to 0, and the old one at -48, -80, down to -208, leaving to the left. At 0
	                // the outgoing card is not drawn.
	                cardSlideX = (this.slideOffset << 5) % 240;
	                if (this.slideOffset > 0) outgoingCardX = cardSlideX - 240;
	                if (this.slideOffset < 0) outgoingCardX = cardSlideX + 240;
	                g.drawImage(Main.images[30], cardSlideX, cardY, 0);
	                if (outgoingCardX != 0) {
	                    g.drawImage(Main.images[30], outgoingCardX, cardY, 0);
	                }
	            }

	            int carImgY = rowTextY[leftCarPanel] - 20;
	            int carSlot;

	            // Main.sprites[6 + car][3] holds the source x, y, width and height of the car
	            // region inside its image.
	            carSlot = 6 + Main.slots[0];
	            Main.drawRegion(g, Main.images[8], 40 + cardSlideX, carImgY,
	                Main.sprites[carSlot][3][0], Main.sprites[carSlot][3][1],
	                Main.sprites[carSlot][3][2], Main.sprites[carSlot][3][3], 0);
	            // The outgoing car is drawn from slot 12, which processInput filled with the car
	            // shown before the last change.
	            if (outgoingCardX != 0) {
	                Main.drawRegion(g, Main.images[12], 40 + outgoingCardX, carImgY,
	                    Main.sprites[6 + prevCarIndex][3][0], Main.sprites[6 + prevCarIndex][3][1],
	                    Main.sprites[6 + prevCarIndex][3][2], Main.sprites[6 + prevCarIndex][3][3], 0);
	            }

	            int labelY = rowPanelY[leftCarPanel] + Main.images[30].getHeight();
	            g.drawImage(Main.images[9], 212 + cardSlideX, labelY - 2 + 1, Graphics.BOTTOM | Graphics.RIGHT);
	            if (outgoingCardX != 0) {
	                g.drawImage(Main.images[13], 212 + outgoingCardX, labelY - 2 + 1, Graphics.BOTTOM | Graphics.RIGHT);
	            }
	            // The label reads names[i][1] followed by names[i][0] in brackets, in yellow,
	            // right-aligned at x 220 plus the slide offset.
	            int nameIdx = selectedCarIdx;
	            String carName = new StringBuffer().append(Main.names[nameIdx][1]).append("(").append(Main.names[nameIdx][0]).append(")").toString();
	            g.setColor(0xFFFF00);
	            drawText(g, carName, 220 + cardSlideX, labelY + 2, Graphics.TOP | Graphics.RIGHT);
	            if (outgoingCardX != 0) {
	                carName = new StringBuffer().append(Main.names[prevCarIndex][1]).append("(").append(Main.names[prevCarIndex][0]).append(")").toString();
	                drawText(g, carName, 220 + outgoingCardX, labelY + 2, Graphics.TOP | Graphics.RIGHT);
	            }
	            Main.drawSprite(g, 4, 1, 0, rowPanelY[leftCarPanel], 36);
	        }

	        // Description lines start at index 1 of descB or descC, because index 0 is the name
	        // the strip shows. They are clipped to the description box, and the clip is then reset
	        // to a 240 by 320 area.
	        if (descPanel != -1) {
	            int cardY = rowPanelY[descPanel];
	            g.drawImage(Main.images[27], 0, cardY, 0);
	            if (Main.stage == 2) {
	                int nameY = rowPanelY[descPanel] + Main.images[30].getHeight();
	                g.drawImage(Main.images[26], 5, nameY - 2 + 1, Graphics.BOTTOM | Graphics.LEFT);
	                int descW = Main.images[29].getWidth();
	                int descH = Main.images[29].getHeight();
	                int clipY = rowPanelY[descPanel] + 6;
	                g.drawImage(Main.images[29], 100, clipY, Graphics.TOP | Graphics.LEFT);
	                g.setClip(100, clipY, descW, descH);
	                clipY += 2;
	                g.setColor(0);
	                String[] descLines = new String[Main.descB[selectedItemIdx].length - 1];
	                for (int j = 0; j < descLines.length; j++) descLines[j] = Main.descB[selectedItemIdx][j + 1];
	                Main.drawLines(g, descLines, 103, clipY, descW - 6, descH - 2);
	                g.setClip(0, 0, 240, 320);
	            } else if (Main.stage == 3) {
	                int nameY = rowPanelY[descPanel] + Main.images[30].getHeight();
	                g.drawImage(Main.images[26], 5, nameY - 2 + 1, Graphics.BOTTOM | Graphics.LEFT);
	                int descW = Main.images[29].getWidth();
	                int descH = Main.images[29].getHeight();
	                int clipY = rowPanelY[0] + 6;
	                g.drawImage(Main.images[29], 100, clipY, Graphics.TOP | Graphics.LEFT);
	                g.setClip(100, clipY, descW, descH);
	                clipY += 2;
	                g.setColor(0);
	                String[] descLines = new String[Main.descC[selectedItemIdx].length - 1];
	                for (int j = 0; j < descLines.length; j++) descLines[j] = Main.descC[selectedItemIdx][j + 1];
	                Main.drawLines(g, descLines, 103, clipY, descW - 6, descH - 2);
	                g.setClip(0, 0, 240, 320);
	            }
	        }

	        if (rightCarPanel != -1 && Main.images[10] != null) {
	            int cardY = rowPanelY[rightCarPanel];
	            int cardSlideX = 0;
	            int outgoingCardX = 0;
	            if ((carRow != 0 || rightCarPanel != 0) && (carRow != 1 || rightCarPanel != 2)) {
	                g.drawImage(Main.images[28], 0, cardY, 0);
	            } else {
	                // Same slide math as the left car's card: ±6 gives ±192 for the new card and ∓48 for
	                // the old one.
	                cardSlideX = (this.slideOffset << 5) % 240;
	                if (this.slideOffset > 0) outgoingCardX = cardSlideX - 240;
	                if (this.slideOffset < 0) outgoingCardX = cardSlideX + 240;
	                g.drawImage(Main.images[30], cardSlideX, cardY, 0);
	                if (outgoingCardX != 0) {
	                    g.drawImage(Main.images[30], outgoingCardX, cardY, 0);
	                }
	            }

	            int carImgY = rowTextY[rightCarPanel] - 20;
	            int carSlot = 6 + Main.slots[1];
	            Main.drawRegion(g, Main.images[10], 40 + cardSlideX, carImgY,
	                Main.sprites[carSlot][3][0], Main.sprites[carSlot][3][1],
	                Main.sprites[carSlot][3][2], Main.sprites[carSlot][3][3], 0);
	            if (outgoingCardX != 0) {
	                // The outgoing right car is looked up again from the previous row, because
	                // Main.slots[1] already holds the new car.
	                int prevSlot = 6 + ((Main.stage == 0) ? Main.teamA[prevItemIndex] : Main.rivals[prevItemIndex])[2];
	                Main.drawRegion(g, Main.images[14], 40 + outgoingCardX, carImgY,
	                    Main.sprites[prevSlot][3][0], Main.sprites[prevSlot][3][1],
	                    Main.sprites[prevSlot][3][2], Main.sprites[prevSlot][3][3], 0);
	            }

	            short[] rivalData = (Main.stage == 0) ? Main.teamA[selectedItemIdx] : Main.rivals[selectedItemIdx];
	            int labelY = rowPanelY[rightCarPanel] + Main.images[30].getHeight();
	            g.drawImage(Main.images[11], 212 + cardSlideX, labelY - 2 + 1, Graphics.BOTTOM | Graphics.RIGHT);
	            int carNameSlot = rivalData[2];
	            String carName = Main.names[carNameSlot][1];
	            g.setColor(0xFFFF00);
	            drawText(g, new StringBuffer().append(carName).append("(").append(Main.names[carNameSlot][0]).append(")").toString(), 220 + cardSlideX, labelY + 2, Graphics.TOP | Graphics.RIGHT);

	            if (outgoingCardX != 0) {
	                short[] prevData = (Main.stage == 0) ? Main.teamA[prevItemIndex] : Main.rivals[prevItemIndex];
	                g.drawImage(Main.images[15], 212 + outgoingCardX, labelY - 2 + 1, Graphics.BOTTOM | Graphics.RIGHT);
	                int prevCarNameSlot = prevData[2];
	                String prevCarName = Main.names[prevCarNameSlot][1];
	                g.setColor(0xFFFF00);
	                drawText(g, new StringBuffer().append(prevCarName).append("(").append(Main.names[prevCarNameSlot][0]).append(")").toString(), 220 + outgoingCardX, labelY + 2, Graphics.TOP | Graphics.RIGHT);
	            }

	            // Stage 0 shows the row number: the digit selectedItem + 1, then sprite 4, 5 or 6
	            // for the first three rows and 7 for later rows, then sprite 3, each placed after
	            // the widths drawn before it. Row 1 prints the digit 2 followed by sprite 5.
	            int rankY = rowPanelY[rightCarPanel];
	            if (Main.stage == 0) {
	                int rankSprite = 7;
	                if (selectedItem == 0) rankSprite = 4;
	                if (selectedItem == 1) rankSprite = 5;
	                if (selectedItem == 2) rankSprite = 6;
	                Main.drawDigits(g, 4, 8, 0, rankY, 36, selectedItem + 1);
	                int rankW = Main.sprites[4][8][2];
	                Main.drawSprite(g, 4, rankSprite, rankW, rankY, 36);
	                int rankSprW = Main.sprites[4][rankSprite][2];
	                Main.drawSprite(g, 4, 3, rankW + rankSprW, rankY, 36);
	            } else if (Main.stage == 4) {
	                Main.drawSprite(g, 4, 3, 0, rankY, 36);
	            }
	        }

	        if (stripPanel != -1) {

	            int panelY = rowPanelY[stripPanel];
	            String itemName;
	            String prevItemName;

	            // The strip label is column 0 of the stage's description table; the remaining
	            // stages read descA by team index.
	            switch (Main.stage) {
	                case 1:
	                    itemName = Main.descA[selectedItemIdx][0];
	                    prevItemName = Main.descA[prevItemIndex][0];
	                    break;
	                case 2:
	                    itemName = Main.descB[selectedItemIdx][0];
	                    prevItemName = Main.descB[prevItemIndex][0];
	                    break;
	                case 3:
	                    itemName = Main.descC[selectedItemIdx][0];
	                    prevItemName = Main.descC[prevItemIndex][0];
	                    break;
	                default:
	                    itemName = Main.descA[selectedTeam][0];
	                    prevItemName = Main.descA[prevTeamIndex][0];
	                    break;
	            }

	            int labelSlideX = 0;
	            int outgoingLabelX = 0;
	            boolean isSliding = false;
	            // Only a strip in panel 2 with local row 1 slides, using the same offset formula
	            // as the cards; otherwise it is drawn still inside the slot 31 frame.
	            if (stripPanel == 2 && carRow == 1) {
	                isSliding = true;
	                labelSlideX = (slideOffset << 5) % 240;
	                if (slideOffset > 0) outgoingLabelX = labelSlideX - 240;
	                if (slideOffset < 0) outgoingLabelX = labelSlideX + 240;
	            }

	            if (isSliding) {
	                g.drawImage(Main.images[30], 120 + labelSlideX, panelY, Graphics.HCENTER | Graphics.TOP);
	            } else {
	                g.drawImage(Main.images[31], 120 + labelSlideX, panelY, Graphics.HCENTER | Graphics.TOP);
	            }

	            int barY = panelY + 3 + (Main.images[30].getHeight() >> 1);
	            g.drawImage(Main.images[24], 120 + labelSlideX, barY, Graphics.HCENTER | Graphics.VCENTER);
	            if (outgoingLabelX != 0) {
	                g.drawImage(Main.images[30], 120 + outgoingLabelX, panelY, Graphics.HCENTER | Graphics.TOP);
	                g.drawImage(Main.images[25], 120 + outgoingLabelX, barY, Graphics.HCENTER | Graphics.VCENTER);
	            }

	            int iconY = panelY + Main.images[30].getHeight();
	            if (Main.stage == 2 || Main.stage == 3) {
	                iconY = rowPanelY[stripPanel] + Main.images[30].getHeight() - 10;
	                int tier = 0;
	                int prevTier = 0;
	                // Stage 2 reads tiersA directly. Stage 3 keeps the tier in the top byte of
	                // tiersB, and >>> 24 extracts it without sign extension: 0x03000000 gives 3.
	                if (Main.stage == 2) {
	                    tier = Main.tiersA[selectedItemIdx];
	                    prevTier = Main.tiersA[prevItemIndex];
	                }
	                if (Main.stage == 3) {
	                    tier = Main.tiersB[selectedItemIdx] >>> 24;
	                    prevTier = Main.tiersB[prevItemIndex] >>> 24;
	                }
	                if (tier > 0) {
	                    int tierSprite = 0;
	                    // Tiers 1 and 2 use sprite 26, 3 uses 25, 4 to 6 use 24 and 7 uses 23; any
	                    // other positive tier draws sprite 0. Tier 5 adds one sprite 37 after the
	                    // icon and tier 6 adds two, centred on half the icon's height.
	                    switch (tier) {
	                        case 1:
	                        case 2:
	                            tierSprite = 26;
	                            break;
	                        case 3:
	                            tierSprite = 25;
	                            break;
	                        case 4:
	                        case 5:
	                        case 6:
	                            tierSprite = 24;
	                            break;
	                        case 7:
	                            tierSprite = 23;
	                            break;
	                    }
	                    Main.drawSprite(g, 1, tierSprite, 21 + labelSlideX, iconY, 36);
	                    if (tier == 6) {
	                        int w1 = Main.sprites[1][tierSprite][2];
	                        int h1 = Main.sprites[1][tierSprite][3] >> 1;
	                        Main.drawSprite(g, 1, 37, 21 + labelSlideX + w1, iconY - h1, 6);
	                        int w2 = Main.sprites[1][37][2];
	                        Main.drawSprite(g, 1, 37, 21 + labelSlideX + (w1 + w2), iconY - h1, 6);
	                    }
	                    if (tier == 5) {
	                        int w1 = Main.sprites[1][tierSprite][2];
	                        int h1 = Main.sprites[1][tierSprite][3] >> 1;
	                        Main.drawSprite(g, 1, 37, 21 + labelSlideX + w1, iconY - h1, 6);
	                    }
	                }
	                // The outgoing tier icon is drawn only for a previous tier of 2 or more,
	                // unlike the current icon, which needs any positive tier.
	                if (outgoingLabelX != 0 && prevTier >= 2) {
	                    int prevTierSprite = 0;
	                    switch (prevTier) {
	                        case 1:
	                        case 2:
	                            prevTierSprite = 26;
	                            break;
	                        case 3:
	                            prevTierSprite = 25;
	                            break;
	                        case 4:
	                        case 5:
	                        case 6:
	                            prevTierSprite = 24;
	                            break;
	                        case 7:
	                            prevTierSprite = 23;
	                            break;
	                    }
	                    Main.drawSprite(g, 1, prevTierSprite, 21 + outgoingLabelX, iconY, 36);
	                    if (prevTier == 6) {
	                        int w1 = Main.sprites[1][prevTierSprite][2];
	                        int h1 = Main.sprites[1][prevTierSprite][3] >> 1;
	                        Main.drawSprite(g, 1, 37, 21 + outgoingLabelX + w1, iconY - h1, 6);
	                        int w2 = Main.sprites[1][37][2];
	                        Main.drawSprite(g, 1, 37, 21 + outgoingLabelX + (w1 + w2), iconY - h1, 6);
	                    }
	                    if (prevTier == 5) {
	                        int w1 = Main.sprites[1][prevTierSprite][2];
	                        int h1 = Main.sprites[1][prevTierSprite][3] >> 1;
	                        Main.drawSprite(g, 1, 37, 21 + outgoingLabelX + w1, iconY - h1, 6);
	                    }
	                }
	            } else if (Main.stage == 1) {

	                int titleY = rowPanelY[stripPanel] + Main.images[30].getHeight() + 2;
	                // records holds six entries per item, one per car: item 2 with car 3 reads
	                // index 15. The outgoing record keeps the current car and uses the previous
	                // item.
	                int record = Main.records[selectedItemIdx * 6 + selectedCarIdx][0];
	                int prevRecord = Main.records[prevItemIndex * 6 + selectedCarIdx][0];
	                drawOutlinedText(g, "记录 ", 25 + labelSlideX, titleY - Main.fontHeight - 6, 36, 0xFF8080, 0xA00000, 0x400000);
	                drawOutlinedText(g, formatTime(record), 25 + labelSlideX, titleY - 2, 36, 0xFF8080, 0xA00000, 0x400000);
	                if (outgoingLabelX != 0) {
	                    drawOutlinedText(g, "记录 ", 25 + outgoingLabelX, titleY - Main.fontHeight - 6, 36, 0xFF8080, 0xA00000, 0x400000);
	                    drawOutlinedText(g, formatTime(prevRecord), 25 + outgoingLabelX, titleY - 2, 36, 0xFF8080, 0xA00000, 0x400000);
	                }
	            } else if (Main.stage == 4) {
	                iconY = rowPanelY[stripPanel] + Main.images[30].getHeight() - 10;
	                int carId = Main.rivals[selectedItemIdx][2];
	                int flags = Main.flags[selectedCarIdx];
	                // Shift binds looser than * and +, so the bit tested is carId * cars.length +
	                // team; with 6 cars, car 2 and team 3 test bit 15.
	                if ((flags & 1 << carId * Main.cars.length + selectedTeam) != 0) {
	                    Main.drawSprite(g, 1, 27, 21 + labelSlideX, iconY, 36);
	                }
	                if (outgoingLabelX != 0 && (flags & 1 << carId * Main.cars.length + prevTeamIndex) != 0) {
	                    Main.drawSprite(g, 1, 27, 21 + outgoingLabelX, iconY, 36);
	                }
	            }


	            int titleY = rowPanelY[stripPanel] + Main.images[30].getHeight() + 2;
	            g.setColor(0xFFFF00);
	            drawText(g, itemName, labelSlideX + (Main.screenWidth >> 1), titleY, Graphics.HCENTER | Graphics.TOP);
	            if (outgoingLabelX != 0) {
	                drawText(g, prevItemName, outgoingLabelX + (Main.screenWidth >> 1), titleY, Graphics.HCENTER | Graphics.TOP);
	            }

	            int numY = rowPanelY[stripPanel];
	            // The item number is index + 1, split into two digits above 9, with the second
	            // digit 12 pixels to the right: index 11 prints 1 and then 2.
	            if (Main.stage == 2) {
	                Main.drawSprite(g, 4, 0, 0, numY, 36);
	                int numX = Main.sprites[4][0][2];
	                int firstDigit = selectedItemIdx + 1;
	                int secondDigit = -1;
	                if (firstDigit > 9) {
	                    secondDigit = firstDigit % 10;
	                    firstDigit /= 10;
	                }
	                Main.drawDigits(g, 4, 8, numX, numY, 36, firstDigit);
	                numX += 12;
	                if (secondDigit >= 0) {
	                    Main.drawDigits(g, 4, 8, numX, numY, 36, secondDigit);
	                }
	            } else if (Main.stage == 3) {
	                Main.drawSprite(g, 4, 2, 0, numY, 36);
	                int numX = Main.sprites[4][2][2];
	                int firstDigit = selectedItemIdx + 1;
	                int secondDigit = -1;
	                if (firstDigit > 9) {
	                    secondDigit = firstDigit % 10;
	                    firstDigit /= 10;
	                }
	                Main.drawDigits(g, 4, 8, numX, numY, 36, firstDigit);
	                numX += 12;
	                if (secondDigit >= 0) {
	                    Main.drawDigits(g, 4, 8, numX, numY, 36, secondDigit);
	                }
	            } else if (Main.stage == 4 || Main.stage == 1) {
	                Main.drawSprite(g, 4, 0, 0, numY, 36);
	            }
	        }

	        // frameCycle bobs the arrows through 0 to 3 pixels. For the side arrows, row 0 maps to
	        // panel 0, row 1 to panel 2 and row 2 to panel 1.
	        int frameCycle = Main.frame % 4;
	        int cursorY = rowPanelY[0];
	        if (carRow == 0) cursorY = rowPanelY[0] + 1;
	        if (carRow == 2) cursorY = rowPanelY[1] + 1;
	        if (carRow == 1) cursorY = rowPanelY[2] + 1;
	        int titleBarY = rowPanelY[2] - Main.sprites[4][3][3] - 2;

	        // When both up and down are allowed, the down arrow moves below panel 2; when only one
	        // is allowed, that arrow sits above panel 2 at titleBarY.
	        if ((focusFlags & 0x4) != 0 && (focusFlags & 0x8) != 0) {
	            Main.drawSprite(g, 3, 9, Main.screenWidth >> 1, titleBarY - frameCycle, 33);
	            Main.drawSprite(g, 3, 10, Main.screenWidth >> 1, rowBottomY[2] + 16 + frameCycle, 17);
	        } else if ((focusFlags & 0x4) != 0) {
	            Main.drawSprite(g, 3, 9, Main.screenWidth >> 1, titleBarY - frameCycle, 33);
	        } else if ((focusFlags & 0x8) != 0) {
	            Main.drawSprite(g, 3, 10, Main.screenWidth >> 1, titleBarY - frameCycle, 33);
	        }

	        if ((focusFlags & 0x1) != 0) {
	            Main.drawSprite(g, 3, 2, frameCycle + 2, cursorY + 4, 20);
	        }
	        if ((focusFlags & 0x2) != 0) {
	            Main.drawSprite(g, 3, 3, Main.screenWidth - 2 - frameCycle, cursorY + 4, 24);
	        }
	    }

	    // Mode 2 adds nothing here. In mode 3 the portrait moves 120 px per tick and rests at x 0
	    // from tick 2; the banner starts at tick 2 and the title plate at tick 4, each at 80 px
	    // per tick and at rest after three ticks. The opponent image's right edge moves 25 px per
	    // tick from 340 to 240, reached at tick 4.
	    if (Main.mode == 2 || Main.mode == 3) {
	        if (Main.mode == 3) {
	            g.drawImage(Main.images[31], 0, 64, 0);
	            if (introTick >= 0) {
	                int takumiX = introTick * 120;
	                if (takumiX > 240) takumiX = 240;
	                g.drawImage(Main.images[34], takumiX - 240, 140, 0);
	            }
	            if (introTick - 2 >= 0) {
	                int stageX = (introTick - 2) * 80;
	                if (stageX > 240) stageX = 240;
	                // The banner image holds one 24-pixel band per index, so index 2 reads source
	                // rows 48 to 71.
	                Main.drawRegion(g, Main.images[32], 240 - stageX, 192, 0, Main.selectedIndex * 24, 240, 24, 0);
	            }
	            if (introTick - 4 >= 0) {
	                int titleX = (introTick - 4) * 80;
	                if (titleX > 240) titleX = 240;
	                g.drawImage(Main.images[33], titleX - 240, 223, 0);
	                // The title text is centred vertically in the plate and outlined by four black
	                // copies offset one pixel in each direction before the white fill.
	                int titleYPos = (Main.images[33].getHeight() - Main.fontHeight) >> 1;
	                g.setColor(0);
	                g.drawString(Main.titles[selectedItemIdx], titleX - 240 + 120 + 1, titleYPos + 223, Graphics.HCENTER | Graphics.TOP);
	                g.drawString(Main.titles[selectedItemIdx], titleX - 240 + 120 - 1, titleYPos + 223, Graphics.HCENTER | Graphics.TOP);
	                g.drawString(Main.titles[selectedItemIdx], titleX - 240 + 120, titleYPos + 223 + 1, Graphics.HCENTER | Graphics.TOP);
	                g.drawString(Main.titles[selectedItemIdx], titleX - 240 + 120, titleYPos + 223 - 1, Graphics.HCENTER | Graphics.TOP);
	                g.setColor(0xFFFFFF);
	                g.drawString(Main.titles[selectedItemIdx], titleX - 240 + 120, titleYPos + 223, Graphics.HCENTER | Graphics.TOP);
	            }
	            if (introTick >= 0) {
	                int challengeX = introTick * 25;
	                if (challengeX > 100) challengeX = 100;
	                g.drawImage(Main.images[30], 340 - challengeX, 42, Graphics.TOP | Graphics.RIGHT);
	            }
	        }
	    }

	    // The menu box is 180 wide unless the screen is narrower (then screen width minus 8), and
	    // screen height minus 20 capped at 240. On 240 by 320 that gives 180 by 240 at origin 30,
	    // 40.
	    int boxWidth = 180;
	    int boxHeight;
	    if (boxWidth > Main.screenWidth) {
	        boxWidth = Main.screenWidth - 8;
	    }
	    boxHeight = Main.screenHeight - 20;
	    if (boxHeight > 240) {
	        boxHeight = 240;
	    }

	    if (Main.mode == 5) {
	        String[] menuOptions0 = Main.menuText[0];
	        String[] menuOptions1 = Main.menuText[1];
	        // When menuFlag[0] is 1, mode 5 swaps its first text set for menuText[11].
	        if (Main.menuFlag[0] == 1) {
	            menuOptions0 = Main.menuText[11];
	        }
	        Main.fillBox(g, Main.screenWidth - boxWidth >> 1, Main.screenHeight - boxHeight >> 1, boxWidth, boxHeight, 0x202495);
	        Main.drawMenu(g, menuOptions0, menuOptions1, 0, false);
	        return;
	    }

	    if (Main.mode == 6) {
	        String[] menuOptions0 = Main.menuText[2];
	        String[] menuOptions1 = Main.menuText[3];
	        Main.fillBox(g, Main.screenWidth - boxWidth >> 1, Main.screenHeight - boxHeight >> 1, boxWidth, boxHeight, 0x202495);
	        Main.drawMenu(g, menuOptions0, menuOptions1, 0, false);
	        return;
	    }

	    if (Main.mode == 7) {
	        String[] messages = Main.menuText[8];
	        Main.fillBox(g, Main.screenWidth - boxWidth >> 1, Main.screenHeight - boxHeight >> 1, boxWidth, boxHeight, 0x202495);
	        int arrowY = Main.screenHeight - boxHeight >> 1;
	        // The arrow shows on three frames out of four and hides when frame is a multiple of 4.
	        // Its x is the box's right edge plus 3: on a 240-wide screen (240 + 180 + 6) >> 1
	        // gives 213.
	        if ((Main.frame & 3) != 0) {
	            Main.drawSprite(g, 0, 22, Main.screenWidth + boxWidth + 6 >> 1, arrowY + (boxHeight >> 1), 10);
	        }
	        int textY = arrowY + 10;
	        g.setColor(0xFFFFFF);
	        // Message lines are drawn 20 px apart, starting 10 px below the box top.
	        for (int i = 0; i < messages.length; i++) {
	            g.drawString(messages[i], Main.screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
	            textY += 20;
	        }
	        return;
	    }

	    if (Main.mode == 8) {
	        String[] menuOptions0 = Main.menuText[9];
	        String[] menuOptions1 = Main.menuText[10];
	        Main.fillBox(g, Main.screenWidth - boxWidth >> 1, Main.screenHeight - boxHeight >> 1, boxWidth, boxHeight, 0x202495);
	        int arrowY = Main.screenHeight - boxHeight >> 1;
	        if ((Main.frame & 3) != 0) {
	            // This arrow sits 3 px left of the box: (240 - 180 - 6) >> 1 gives 27 on a
	            // 240-wide screen.
	            Main.drawSprite(g, 0, 21, Main.screenWidth - boxWidth - 6 >> 1, arrowY + (boxHeight >> 1), 6);
	        }
	        Main.drawMenu(g, menuOptions0, menuOptions1, 0, false);
	        return;
	    }

	    if (Main.mode == 9) {
	        String[] menuOptions0 = Main.menuText[4];
	        String[] menuOptions1 = Main.menuText[5];
	        Main.fillBox(g, Main.screenWidth - boxWidth >> 1, Main.screenHeight - boxHeight >> 1, boxWidth, boxHeight, 0x202495);
	        Main.drawMenu(g, menuOptions0, menuOptions1, 0, false);
	    }
	}

	/**
	 * Formats a time as MM'SS"CC. rawMs / 10 is split with 6000 per minute and 100 per second, so
	 * it counts hundredths. Example: 754320 → 75432 → 12, 34, 32 → 12'34"32. Negative input
	 * is clamped and prints 00'00"00. Minutes above 99 print with more than two digits.
	 */
	private static String formatTime(int rawMs) {
	    if (rawMs < 0) {
	        rawMs = 0;
	    }
	    int totalHundredths = rawMs / 10;
	    int minutes = totalHundredths / 6000;
	    int seconds = totalHundredths % 6000 / 100;
	    int hundredths = totalHundredths % 100;
	    // Each field below 10 gets a leading zero carried by its separator, so 5 seconds prints as
	    // '05 and 7 hundredths as "07.
	    return new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(seconds < 10 ? "'0" : "'").append(seconds).append(hundredths < 10 ? "\"0" : "\"").append(hundredths).toString();
	}

}
