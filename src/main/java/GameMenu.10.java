/*
 * Paints one frame of the game's screens into a MIDP Graphics, choosing what to draw from the
 * integer state field: title and menu backdrops, the in-race view with its HUD, minimap, lead
 * banner and overlays, and the end-of-race result panels. Screen geometry comes from the static
 * view fields, images and sprite frames come from GameMain, and race data comes from the track and
 * cars arrays, so all of these must be set before painting. The dirty flag links frames: when it
 * is set, the whole screen is cleared and the static HUD parts are redrawn, and at the end of each
 * call it stays set only while fadeLevel is positive. Painting also updates several fields
 * (cursorY, currentSide, messageIndex, bonus, lastDamage, scoreDelta), so every call advances
 * their per-frame counters.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameMenu implements GameScreen {

	int alphaMax = 255;

	int alphaMin = 0;

	public static int viewWidth;

	public static int viewHeight;

	public static int screenWidth;

	public static int centerX;

	public static int centerY;

	public static int clipX;

	public static int clipY;

	public static int bottomY;

	public static int bestScore;

	public int cellHalf;

	public int mode2;

	public Random random;

	public int phase4;

	public boolean active2 = true;

	String[] labels = null;

	final int[] levels2;

	String[] menuItems;

	String[] labelsA;

	String[] labelsB;

	int levelIndex;

	/**
	 * Lead-change banner texts, indexed as carId * 3 plus an offset from GameMain.randomInt(3), so
	 * each car id owns a run of consecutive entries.
	 */
	static String[] messages = null;

	private int selectedIndex;

	private int[] choiceIndices;

	private String[][] chapters;

	int recordCount;

	int bonus;

	int bonusCount;

	int bonusTimer;

	int basePoints;

	int scoreDelta;

	/**
	 * Score value drawn on the previous frame; the HUD redraws the score box only when scoreDelta
	 * differs from it, and a full redraw sets it to -1 to force that.
	 */
	int lastDamage;

	int extent;

	public int infoIndex;

	public String[] helpLines;

	int endFlag;

	int idleFrames;

	public int state;

	private int difficulty;

	private int gearIndex;

	private int alertMode;

	private int viewMode;

	private int tick;

	private int targetIndex;

	private int mode;

	/**
	 * Index into cars of the side the banner last announced as leading; painting updates it when
	 * the lead changes.
	 */
	int currentSide;

	/**
	 * Frame counter for the lead banner: it rises by one per race frame, the banner shows while it
	 * is negative, and a new lead change is accepted only once it is above 20.
	 */
	int cursorY;

	int messageIndex;

	private int stepCount;

	private int pending;

	private int hintValue;

	private int cameraSpeed;

	private int resetFlag;

	private String[][] aboutLines;

	private String[] creditsA;

	private String[] altMenuItems;

	private TrackMap track;

	private Car[] cars;

	private int fadeLevel;

	private String[] dialogParts;

	private int dialogPart;

	private int blinkTick;

	private int blinkCount;

	private boolean dialogOpen;

	private boolean hudVisible;

	/**
	 * When true, the next paint clears the whole screen and redraws the static HUD; the end of
	 * paintScreen2 leaves it true only while fadeLevel is above zero.
	 */
	private boolean dirty;

	/**
	 * Reference point for the minimap window and car markers, in the same units as track.bounds
	 * (car positions are multiplied by 4096 before being compared with it).
	 */
	private int overlayX;

	private int overlayY;

	boolean active;

	int dialogType;

	private int dialogSelected;

	private String[] actionLabels;

	private int nextStep;

	private String[] leftLabels;

	private String[] enemyNames;

	/**
	 * Scroll offset in pixels for the name list in state 12; a negative value shows the time and
	 * record rows instead.
	 */
	private int enemyCounter;

	private int[] enemyTable;

	private int isNew;

	private int cameraPitch;

	private int cameraYawTarget;

	private int cameraAngle;

	private int lowTicks;

	private int bottomSlot;

	/**
	 * forceRedraw == 1 forces the full-clear path for this frame. The black bars are 16 pixels
	 * tall top and bottom (56 when viewMode is 1), so with clipY 0, viewHeight 320 and bottomY
	 * 320, topY is 16, innerH 288 and lowerY 304.
	 */
	public void paintScreen2(Graphics graphics, int forceRedraw) {
		int barSize = 32;
		if (viewMode == 1)
			barSize = 112;
		int topY = clipY + barSize / 2;
		int innerH = viewHeight - barSize;
		int lowerY = bottomY - barSize / 2;
		if (forceRedraw == 1)
			dirty = true;
		// A full redraw also resets lastDamage so the score box below is repainted even when the
		// score has not changed.
		if (dirty) {
			lastDamage = -1;
			graphics.setClip(0, 0, viewWidth, viewHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, viewWidth, viewHeight);
		}

		// The inner area between the two bars is the default clip; the states below reopen the
		// full view when they draw into the bars.
		graphics.setClip(clipX, topY, viewWidth, innerH);
		switch (state) {
		// These states, and 255 below, paint nothing and also skip the dirty update at the end of
		// the method.
		case -1:
		case 0:
		case 32:
			return;

		case 1:
			graphics.setColor(0);
			graphics.fillRect(clipX, clipY, viewWidth, viewHeight);
			return;

		// These states draw nothing new, but still reach the dirty update at the end of the
		// method.
		case 13:
		case 16:
		case 19:
			break;

		case 15: {
			graphics.setColor(0);
			graphics.fillRect(clipX, topY, viewWidth, innerH);
			graphics.setClip(clipX, clipY, viewWidth, viewHeight);
			paintMenu(graphics);
			// The image is centred horizontally, and only a 20-pixel-tall band starting at source
			// y 20 is copied, with the current time drawn over it.
			int width = GameMain.images[78].getWidth();
			int imageX = centerX - width / 2;
			int textY = centerY + 80;
			GameMain.drawImageRegion(graphics, GameMain.images[78], imageX, textY, 0, 20, GameMain.images[78].getWidth(), 20, 0);
			graphics.setColor(0);
			graphics.drawString("* " + "当前" + "  " + formatTime(this.cameraPitch), clipX + 24, textY, 20);
			return;
		}

		case 17:
		case 18:
			graphics.setColor(0);
			graphics.fillRect(clipX, topY, viewWidth, innerH);
			break;

		// States 20, 21 and 24 share the same backdrop; only state 20 adds the menu. The top band
		// shows the 25-pixel row of image 7 chosen by levels2[levelIndex].
		case 20:
		case 21:
		case 24:
			graphics.setClip(clipX, clipY, viewWidth, viewHeight);
			GameMain.drawBackgroundBand(graphics, tick);
			GameMain.drawSprite(graphics, 2, 6, 0, 0, 20);
			GameMain.drawSprite(graphics, 2, 7, 0, viewHeight, 36);
			GameMain.drawImageRegion(graphics, GameMain.images[7], 0, 10, 0, 25 * levels2[levelIndex], GameMain.images[7].getWidth(), 25,
					0);
			drawImageSlot(graphics, 69, centerX, centerY, 3);
			if (state == 20)
				drawMenu(graphics, leftLabels, menuItems, nextStep);
			break;

		case 30:
			graphics.setClip(clipX, clipY, viewWidth, viewHeight);
			GameMain.drawBackgroundBand(graphics, tick);
			GameMain.drawSprite(graphics, 2, 6, 0, 0, 20);
			GameMain.drawSprite(graphics, 2, 7, 0, viewHeight, 36);
			GameMain.drawImageRegion(graphics, GameMain.images[7], 0, 10, 0, 25 * levels2[levelIndex], GameMain.images[7].getWidth(), 25,
					0);
			drawImageSlot(graphics, 69, centerX, centerY, 3);
			graphics.drawImage(GameMain.images[47], 0, GameMain.viewHeight - 17, 36);
			drawMenu(graphics, creditsA, menuItems, nextStep);
			break;

		case 31:
			graphics.setClip(clipX, clipY, viewWidth, viewHeight);
			GameMain.drawBackgroundBand(graphics, tick);
			GameMain.drawSprite(graphics, 2, 6, 0, 0, 20);
			GameMain.drawSprite(graphics, 2, 7, 0, viewHeight, 36);
			GameMain.drawImageRegion(graphics, GameMain.images[7], 0, 10, 0, 25 * levels2[levelIndex], GameMain.images[7].getWidth(), 25,
					0);
			drawImageSlot(graphics, 69, centerX, centerY, 3);
			graphics.drawImage(GameMain.images[47], 0, GameMain.viewHeight - 17, 36);
			drawMenu(graphics, altMenuItems, labelsA, 0);
			break;

		case 255:
			return;

		// In-race view: the scene is drawn inside the bars, then the overlays are layered on top
		// in order, so later blocks paint over earlier ones.
		default:
			graphics.setClip(clipX, topY, viewWidth, innerH);
			renderScene(graphics);

			// The drift band and the lead banner appear only in states 5 and 33, when no in-race
			// dialog is active and alertMode is 1.
			if ((state == 5 || state == 33) && !active && alertMode == 1) {
				if (difficulty == 2)
					drawCells(graphics);
				// Alternates between images 67 and 68 on every other tick.
				int frame = tick & 1;
				int width = GameMain.images[67].getWidth();
				int height = GameMain.images[67].getHeight();

				int band = 0;
				if (cars[0].drifting)
					band = height >> 1;

				// While the player's car drifts, the top half of the image is drawn just below
				// topY and the bottom half just above lowerY, framing the inner view.
				if (band > 0) {
					GameMain.drawImageRegion(graphics, GameMain.images[67 + frame], 0, topY, 0, (height >> 1) - band, width, band, 0);
					GameMain.drawImageRegion(graphics, GameMain.images[67 + frame], 0, lowerY - band, 0, height >> 1, width, band, 0);
				}
				if (targetIndex != -1) {
					// side currently in the lead
					int leader = 0;
					if (!track.mirrored) {
						if (cars[0].segment < cars[1].segment)
							leader = 1;
					} else if (cars[0].segment > cars[1].segment) {
						leader = 1;
					}
					if (cars[0].segment == cars[1].segment)
						leader = currentSide;
					cursorY++;
					// Accepts a lead change only once more than 20 frames have passed since the
					// last one, and restarts the banner at -10. If car 0 takes the lead while
					// drifting and a bonus is already running, 100 is added to it.
					if (currentSide != leader && cursorY > 20) {
						currentSide = leader;
						cursorY = -10;
						messageIndex = cars[leader].carId * 3 + GameMain.randomInt(3);
						if (cars[0].drifting && bonus > 0 && leader == 0)
							bonus += 100;
					}

					// From -10 the banner counts up to 0, lasting ten frames: the first frame
					// (cursorY -10) is drawn at half height without text, and the next nine are
					// full height with the message.
					if (cursorY < 0) {
						int bannerH = 68;
						int imageH = 48;
						int textOffset = 20;
						if (cursorY <= -10) {
							imageH >>= 1;
							bannerH = imageH;
							textOffset = 0;
						}
						// The banner is centred on y 112, and a black strip 16 pixels taller than
						// the banner is drawn behind it to hold the two 8-pixel edge stripes.
						int bannerY = 112;
						graphics.setColor(0);
						graphics.fillRect(0, bannerY - (bannerH >> 1) - 8, GameMain.viewWidth, bannerH + 16);
						GameMain.drawImageRegion(graphics, GameMain.images[70 + currentSide], 0, bannerY - (bannerH >> 1), 0, 24 - (imageH >> 1),
								GameMain.images[70 + currentSide].getWidth(), imageH, 0);
						// tick & 1 picks the upper or lower 8-pixel row of image 77, so the
						// stripes alternate on each frame.
						int stripe = tick & 1;
						GameMain.drawImageRegion(graphics, GameMain.images[77], 0, bannerY - (bannerH >> 1) - 8, 0, stripe << 3, GameMain.images[77].getWidth(), 8, 0);
						GameMain.drawImageRegion(graphics, GameMain.images[77], 0, bannerY + (bannerH >> 1), 0, stripe << 3, GameMain.images[77].getWidth(), 8, 0);
						graphics.setColor(16777215);
						if (cursorY > -10)
							graphics.drawString(messages[messageIndex], GameMain.viewWidth >> 1, bannerY + (bannerH >> 1) - textOffset + GameMain.lineHeight, 33);
					}
				}
			}
			graphics.setClip(clipX, clipY, viewWidth, viewHeight);
			if (hudVisible) {
				// The static HUD parts (bar fills, label sprites, score and soft keys) are painted
				// only on a full redraw; the changing values below are repainted every frame over
				// small black boxes.
				if (dirty) {
					graphics.setColor(0);
					graphics.fillRect(clipX, clipY, viewWidth, topY);
					graphics.fillRect(clipX, lowerY, viewWidth, topY);
					if (viewMode == 1) {
						GameMain.drawSprite(graphics, 2, 6, 0, 0, 20);
						GameMain.drawSprite(graphics, 2, 7, 0, viewHeight + 0, 36);
						if (GameMain.viewWidth > 240) {
							GameMain.drawSprite(graphics, 2, 6, 240, 0, 20);
							GameMain.drawSprite(graphics, 2, 7, 240, viewHeight + 0, 36);
						}
					}

					graphics.setColor(0);
					graphics.fillRect(bestScore - 42, topY - 14, 40, 12);
					drawNumber(graphics, 3, 5, scoreDelta, bestScore - 42, topY - 14, 7, 20);
					GameMain.drawSprite(graphics, 0, 1, clipX + 2, topY - 14, 20);
					GameMain.drawSprite(graphics, 0, 0, bestScore - 104, topY - 14, 20);
					GameMain.drawSprite(graphics, 0, 2, clipX + 2, lowerY + 1, 20);
					GameMain.drawSprite(graphics, 0, 7, bestScore - 2, lowerY + 15, 40);
					GameMain.drawSoftKeys(graphics, phase4 == 3 && (state == 5 || state == 6 || state == 7));
				}

				graphics.setColor(0);
				graphics.fillRect(clipX + 64, topY - 14, 40, 12);
				// The clock shows cameraPitch clamped to 599999.
				int maxTime = 599999;
				int time = this.cameraPitch;

				drawClock(graphics, time > maxTime ? maxTime : time, clipX + 64, topY - 8, 6);
				// Outside modes 2 and 5, shows whole seconds left, computed as (cameraYawTarget
				// minus the elapsed value) / 100 and clamped to 0..99. For example, 6000 and 1500
				// give 45; when the elapsed value is not positive, the whole target is used.
				if (mode != 2 && mode != 5) {
					int seconds = (this.cameraPitch > 0 ? cameraYawTarget - this.cameraPitch : cameraYawTarget) / 100;
					if (seconds > 99)
						seconds = 99;
					else if (seconds < 0)
						seconds = 0;
					drawNumber(graphics, seconds < 10 ? 6 : 4, 16, seconds, clipX + 16, lowerY - 2, 2, 36);
				} else {
					GameMain.drawSprite(graphics, 1, 17, clipX + 34, lowerY - 2, 33);
				}
				GameMain.drawSprite(graphics, 0, 15, bestScore - 2, lowerY, 40);
				graphics.setColor(0);
				graphics.fillRect(bestScore - 24, lowerY, 24, 6);
				// rev gauge needle
				int gaugeX = bestScore - 30;
				int gaugeY = lowerY - 18;
				// The needle angle grows by 240 for each 1000 rpm from a base of 1366; cosFixed
				// and sinFixed results are divided by 4096, giving a 25-pixel needle. It is drawn
				// twice, offset by one pixel, to make it thicker.
				int angle = 1366 + 240 * cars[0].rpm / 1000;
				int endX = gaugeX + 25 * cosFixed(angle) / 4096;
				int endY = gaugeY + 25 * sinFixed(angle) / 4096;
				graphics.setColor(0xff0000);
				graphics.drawLine(gaugeX - 1, gaugeY - 1, endX, endY);
				graphics.drawLine(gaugeX, gaugeY, endX, endY);

				// A negative tier is shown with the tier-0 sprite.
				GameMain.drawSprite(graphics, 0, 10 + (cars[0].tier < 0 ? 0 : cars[0].tier), bestScore - 2, lowerY - 2, 40);
				int speedX = bestScore - 60;
				int speedY = lowerY + 1;
				graphics.setColor(0);
				graphics.fillRect(speedX, speedY, 36, 12);
				drawNumber(graphics, 5, 12, cars[0].speed, speedX, speedY, 3, 16 | 4);
				// Any exception while drawing the minimap (for example from track data or a zero
				// boundsScale) skips the rest of the minimap and only restores the full-view clip.
				try {
					// minimap
					int mapSize = 48;
					int mapHalf = 24;
					int mapX = bestScore - 51;
					int mapY = topY + 2;
					// The window origin is the reference point mapped into minimap pixels, minus
					// half the 48-pixel window so that the point sits in its centre.
					endX = (overlayX - track.bounds[0]) / track.boundsScale - mapHalf;
					int viewY = (overlayY - track.bounds[1]) / track.boundsScale - mapHalf;
					int trackWidth = 240;
					int trackHeight = (track.bounds[3] - track.bounds[1]) / track.boundsScale + 80;
					int shiftX;
					// Keeps the 48-pixel window inside the 240-wide map: an origin of -10 gets a
					// shift of 10, and an origin of 200 gets 240 - 48 - 200 = -8, so the window
					// starts at 192.
					if (endX < 0) {
						shiftX = -endX;
					} else if (endX + mapSize >= trackWidth) {
						shiftX = trackWidth - mapSize - endX;
					} else {
						shiftX = 0;
					}
					int shiftY;
					if (viewY < 0) {
						shiftY = -viewY;
					} else if (viewY + mapSize >= trackHeight) {
						shiftY = trackHeight - mapSize - viewY;
					} else {
						shiftY = 0;
					}
					graphics.setClip(mapX, mapY, mapSize, mapSize);
					graphics.setColor(0);
					graphics.fillRect(mapX, mapY, mapSize, mapSize);
					if (endX + shiftX < 0) {
						if (endX > shiftX) {
							shiftX = -endX;
						} else {
							endX = -shiftX;
						}
					}

					if (viewY + shiftY < 0) {
						if (viewY > shiftY) {
							shiftY = -viewY;
						} else {
							viewY = -shiftY;
						}
					}

					// Limits the clip to the part of the map left to the right of and below the
					// shifted origin, at most 48 by 48.
					int clipW = trackWidth - (endX + shiftX);
					int clipH = trackHeight - (viewY + shiftY);
					if (clipW > mapSize)
						clipW = mapSize;
					if (clipH > mapSize)
						clipH = mapSize;
					// Translates so that map coordinate (origin + shift) lands at the window's
					// top-left corner, then undoes both translations in reverse order so later
					// drawing uses screen coordinates again.
					graphics.translate(mapX, mapY);
					graphics.setClip(0, 0, clipW, clipH);
					graphics.translate(-(endX + shiftX), -(viewY + shiftY));
					track.drawMinimap(graphics);
					graphics.translate(endX + shiftX, viewY + shiftY);
					graphics.translate(-mapX, -mapY);
					graphics.setClip(mapX, mapY, mapSize, mapSize);

					// Cars are drawn from the last index down so the player's marker (index 0, a
					// different sprite) ends up on top; null slots are skipped. Each marker uses
					// the same mapping and shift as the window, plus 24 to centre it.
					for (int idx = cars.length - 1; idx >= 0; --idx) {
						Car car = cars[idx];
						if (car != null) {
							endX = ((int) (car.position.posX * 4096.0F) - overlayX) / track.boundsScale + 24;
							GameMain.drawSprite(graphics, 0, idx == 0 ? 16 : 17, mapX + endX - shiftX,
									mapY + (((int) (car.position.posZ * 4096.0F) - overlayY) / track.boundsScale + 24) - shiftY, 3);
						}
					}

					graphics.setClip(clipX, clipY, viewWidth, viewHeight);
					graphics.setColor(255);
					graphics.drawRect(mapX, mapY, mapSize, mapSize);

				} catch (Throwable t) {
					graphics.setClip(clipX, clipY, viewWidth, viewHeight);
				}
				graphics.setColor(0);
				// Score shown is recordCount minus basePoints, repainted only when it changed
				// since the last frame.
				scoreDelta = recordCount - basePoints;
				if (scoreDelta != lastDamage) {
					graphics.fillRect(bestScore - 42, topY - 14, 40, 12);
					drawNumber(graphics, 3, 5, scoreDelta, bestScore - 42, topY - 14, 7, 20);
				}
				lastDamage = scoreDelta;
				// The running bonus label sits 60 below the centre (40 above it when viewMode is
				// 1), and its sprite changes once bonusCount reaches bonus.
				if (bonus > 0) {
					int labelY = centerY + 60;
					if (viewMode == 1)
						labelY = centerY - 40;
					int labelX = GameMain.viewWidth - (GameMain.spriteFrames[1][40][2] >> 1);
					if (bonusCount < bonus)
						GameMain.drawSprite(graphics, 1, 39, labelX, labelY, 17);
					else
						GameMain.drawSprite(graphics, 1, 40, labelX, labelY, 17);
					drawPaddedNumber(graphics, 27, 8, bonus, labelX, labelY + (GameMain.spriteFrames[1][39][3] >> 1) - 7, 5, 17);
				}
				// The banked points label slides from the bonus position toward y 10 (50 when
				// viewMode is 1) as bonusTimer counts down. With centerY 160 the start is 220 and
				// each step is (220 - 10) / 10 = 21, so a timer of 10 gives 220, 5 gives 115 and 1
				// gives 31.
				if (bonusTimer > 0) {
					int slide = (endX - centerX) / 10;
					int labelX = GameMain.viewWidth - (GameMain.spriteFrames[1][40][2] >> 1);
					int targetY = 10;
					if (viewMode == 1)
						targetY = 50;
					int startY = centerY + 60;
					if (viewMode == 1)
						startY = centerY - 40;

					int labelY = startY - (startY - targetY) / 10 * (10 - bonusTimer);
					GameMain.drawSprite(graphics, 1, 40, labelX, labelY, 17);
					drawPaddedNumber(graphics, 27, 8, basePoints, labelX, labelY + (GameMain.spriteFrames[1][39][3] >> 1) - 7, 5, 17);
				}
			}
			// Countdown sprite for values between -300 and 100: 12 by default, and below zero 12 +
			// value / 100 - 1, so -50 gives 11, -150 gives 10 and -250 gives 9. In mode 2, values
			// at or below -150 hide it and other negative values show sprite 8.
			if (-300 < this.cameraPitch && this.cameraPitch < 100) {
				int sprite = 12;
				if (mode == 2) {
					if (this.cameraPitch <= -150)
						sprite = -1;
					else if (this.cameraPitch < 0)
						sprite = 8;
				} else if (this.cameraPitch < 0) {
					sprite += this.cameraPitch / 100 - 1;
				}
				if (sprite > 0) {
					GameMain.drawSprite(graphics, 1, sprite, centerX, centerY, 3);
				}
			}
			// Same countdown mapping driven by hintValue, shown only when cameraSpeed is 1.
			if (-300 < hintValue && hintValue < 100 && cameraSpeed == 1) {
				int sprite = 12;
				if (mode == 2) {
					if (hintValue <= -150)
						sprite = -1;
					else if (hintValue < 0)
						sprite = 8;
				} else if (hintValue < 0) {
					sprite += hintValue / 100 - 1;
				}
				if (sprite > 0) {
					GameMain.drawSprite(graphics, 1, sprite, centerX, centerY, 3);
				}
			}
			if (state == 5 || state == 33) {
				// Whenever blinkTick % 3 is non-zero, a red box with text is shown; on the other
				// frames, sprite 13 of sheet 2 appears once blinkCount exceeds 5.
				if (blinkTick % 3 > 0) {
					graphics.setColor(16711680);
					graphics.drawRect(centerX - 60, centerY - 15, 120, 30);
					graphics.drawString("错误路线", centerX, centerY - 8, 17);
				} else if (blinkCount > 5) {
					GameMain.drawSprite(graphics, 2, 13, centerX, centerY - 80, 17);
				}
				// The magnitude of the arrow flag sets how many chevrons are drawn, 8 pixels
				// apart, and its sign picks the left or right edge. shift runs from -10 to -1 with
				// the tick to animate them, and a magnitude above 2 adds a sprite whose frame
				// flips every two ticks.
				if (gearIndex != 0 && TrackMap.getArrowFlag(track) != 0 && blinkTick <= 0 && !active) {
					int shift = tick * 3 % 10 - 10;

					for (int idx = Math.abs(TrackMap.getArrowFlag(track)) - 1; idx >= 0; --idx) {
						if (TrackMap.getArrowFlag(track) < 0)
							GameMain.drawSprite(graphics, 0, 21, clipX + 22 + 8 * idx - shift, centerY, 6);
						else
							GameMain.drawSprite(graphics, 0, 22, bestScore - 22 - 8 * idx + shift, centerY, 10);
					}
					int frame = tick >> 1 & 1;
					if (TrackMap.getArrowFlag(track) < -2)
						GameMain.drawSprite(graphics, 2, 14 + frame, clipX + 22, centerY + 8, 20);
					else if (TrackMap.getArrowFlag(track) > 2)
						GameMain.drawSprite(graphics, 2, 14 + frame, bestScore - 22, centerY + 8, 24);
				}
			}

			if (dialogOpen) {
				int boxHeight = 110;
				if (viewMode == 1) {
					GameMain.drawSprite(graphics, 2, 6, 0, 0, 20);
					GameMain.drawSprite(graphics, 2, 7, 0, viewHeight + 0, 36);
					if (GameMain.viewWidth > 240) {
						GameMain.drawSprite(graphics, 2, 6, 240, 0, 20);
						GameMain.drawSprite(graphics, 2, 7, 240, viewHeight + 0, 36);
					}
				}
				if (mode == 0) {
					drawImageSlot(graphics, 53, centerX, lowerY - 60, 33);
				}
				drawGradientPanel(graphics, clipX, lowerY - 60, viewWidth, 60, 2106517);
				// Shows the two lines at dialogPart and dialogPart + 1, so dialogPart + 1 must be
				// inside dialogParts. The anchors 33 and 17 place them just above and below a
				// shared line.
				if (dialogParts != null) {
					graphics.setColor(16777215);
					graphics.drawString(dialogParts[dialogPart + 0], centerX, lowerY - 32, 33);
					graphics.drawString(dialogParts[dialogPart + 1], centerX, lowerY - 28, 17);
				}
			}
			if (state == 12 && mode != 5 && mode != 6) {
				if (enemyNames != null && enemyCounter >= 0) {
					// scrolling list
					graphics.setClip(clipX, topY, viewWidth, innerH);
					// Only rows that can be visible are drawn. With rowH 14, enemyCounter 300 and
					// viewHeight 320, first = -20 / 14 truncates to -1 and is clamped to 0, last =
					// 21, and row 0 starts at bottomY - 300, so a larger counter scrolls the list
					// upward.
					int rowH = cellHalf + 2;
					int first = (enemyCounter - viewHeight) / rowH;
					int last = enemyCounter / rowH;
					if (first < 0)
						first = 0;
					if (last >= enemyNames.length)
						last = enemyNames.length - 1;
					int rowY = bottomY - enemyCounter + first * rowH;
					for (; first <= last; first++) {
						// Entries of 0 are drawn in red and 1 in white; larger values are not
						// drawn but still take up a row.
						if (enemyTable[first] < 2) {
							graphics.setColor(enemyTable[first] == 0 ? 0xff0000 : 0xffffff);
							graphics.drawString(enemyNames[first], centerX, rowY, 17);
						}
						rowY += rowH;
					}

					graphics.setClip(clipX, clipY, viewWidth, viewHeight);
				} else {
					int boxHeight = cellHalf * 2 + 4;
					String s = formatTime(this.cameraPitch);
					if (isNew == 0) {
						graphics.setColor(0xff0000);
						s += "(新)";
					} else
						graphics.setColor(0xffffff);
					graphics.setColor(23, 30, 129);
					int rowY = lowerY - cellHalf - 2;
					graphics.drawString("时间:", centerX - 1, rowY, 40);
					graphics.drawString(s, centerX + 1, rowY, 36);
					rowY += cellHalf;
					graphics.drawString("记录:", centerX - 1, rowY, 40);
					graphics.drawString(new StringBuffer().append(recordCount).toString(), centerX + 1, rowY, 36);
				}
			}

			if (state == 33 && !cars[0].active) {
				int panelW = GameMain.viewWidth - (GameMain.viewWidth >> 2);
				int panelH = 128;
				drawGradientPanel(graphics, GameMain.viewWidth - panelW >> 1, GameMain.viewHeight - panelH >> 1, panelW, panelH,
						2106517);
				graphics.setColor(0xFFFFFF);

				// stepCount - 3 picks the page, and resetFlag picks which group of four lines is
				// shown, from line resetFlag * 4, spaced 30 pixels apart.
				int page = stepCount - 3;
				int count = aboutLines[page].length;
				int textY = GameMain.viewHeight - panelH >> 1;
				textY += 4;
				for (int row = 0; row < 4; row++) {
					if ((resetFlag << 2) + row < count)
						graphics.drawString(aboutLines[page][(resetFlag << 2) + row], GameMain.viewWidth >> 1, textY + row * 30, 17);
				}
			}

			if (state == 7) {
				// Result rows appear in turn as idleFrames passes each threshold: the time row
				// after 2, its grade after 5, the record row after 8, its grade after 11, and the
				// final grade slides in from 13 and is fixed from 21.
				if (endFlag != 0 && endFlag != 3) {
					// result rows: time, record, rank
					graphics.setColor(0);
					int panelWidth = 160;
					int rowGap = GameMain.spriteFrames[1][33][3] + 10;
					int rowHeight = rowGap - 4;
					int rowX = 0;
					int rowY = (GameMain.viewHeight >> 1) - rowGap;
					int rank = 23;
					// Maps 0..3 to sprites 26 down to 23; any other value keeps the sprite chosen
					// before it.
					switch (lowTicks) {
					case 0:
						rank = 26;
						break;
					case 1:
						rank = 25;
						break;
					case 2:
						rank = 24;
						break;
					case 3:
						rank = 23;
						break;
					default:
						break;
					}
					if (idleFrames > 2) {
						int maxTime = 599999;
						int time = this.cameraPitch;
						int shown = time > 599999 ? 599999 : time;
						int labelX = 30;
						GameMain.fillGradient(graphics, 0, rowY - (rowHeight >> 1), GameMain.viewWidth, rowHeight, 1579123);
						GameMain.drawSprite(graphics, 0, 28, labelX, rowY, 6);
						drawClock(graphics, shown, 100, rowY, 6);
					}
					if (idleFrames > 5) {
						GameMain.drawSprite(graphics, 1, rank, 180, rowY, 6);
					}
					switch (bottomSlot) {
					case 0:
						rank = 26;
						break;
					case 1:
						rank = 25;
						break;
					case 2:
						rank = 24;
						break;
					case 3:
						rank = 23;
						break;
					default:
						break;
					}
					if (idleFrames > 8) {
						int labelX = 30;
						rowY = GameMain.viewHeight >> 1;
						GameMain.fillGradient(graphics, 0, rowY - (rowHeight >> 1), GameMain.viewWidth, rowHeight, 1579123);
						GameMain.drawSprite(graphics, 0, 29, labelX, rowY, 6);
						drawNumber(graphics, 3, 5, recordCount, 100, rowY, 7, 6);
					}
					if (idleFrames > 11) {
						GameMain.drawSprite(graphics, 1, rank, 180, rowY, 6);
					}

					if (rank == 13) {
						GameMain.drawSprite(graphics, 1, rank, centerX, centerY, 3);
					} else {
						// The sum of both grades, 0 to 6, picks the final sprite: 36 for 0 or 1,
						// 35, then 34 for 3 to 5, and 33 for 6. A total of 4 or 5 adds one or two
						// sprite-38 marks after it, and the group's width is widened so the whole
						// group is centred on x 180.
						int total = lowTicks + bottomSlot;
						switch (total) {
						case 0:
						case 1:
							rank = 36;
							break;
						case 2:
							rank = 35;
							break;
						case 3:
							rank = 34;
							break;
						case 4:
							rank = 34;
							break;
						case 5:
							rank = 34;
							break;
						case 6:
							rank = 33;
							break;
						default:
							break;
						}

						int lastY = (GameMain.viewHeight >> 1) + rowGap;
						if (idleFrames > 20) {
							int labelX = 30;
							GameMain.fillGradient(graphics, 0, lastY - (rowHeight >> 1), GameMain.viewWidth, rowHeight, 1579123);
							GameMain.drawSprite(graphics, 0, 30, labelX, lastY - (rowHeight >> 1) + 3, 20);
							GameMain.drawSprite(graphics, 1, 41, 40, lastY + (rowHeight >> 1) - 3, 36);
							int slotX = 180;
							int width = GameMain.spriteFrames[1][rank][2];
							if (total == 5)
								width += GameMain.spriteFrames[1][38][2] << 1;
							if (total == 4)
								width += GameMain.spriteFrames[1][38][2];
							int x = slotX - (width >> 1);
							GameMain.drawSprite(graphics, 1, rank, x, lastY, 6);
							if (total == 5) {
								int starX = x + GameMain.spriteFrames[1][rank][2];
								GameMain.drawSprite(graphics, 1, 38, starX, lastY, 6);
								x = starX + GameMain.spriteFrames[1][38][2];
								GameMain.drawSprite(graphics, 1, 38, x, lastY, 6);
							}
							if (total == 4) {
								GameMain.drawSprite(graphics, 1, 38, x + GameMain.spriteFrames[1][rank][2], lastY, 6);
							}
						} else if (idleFrames > 12) {
							// slide-in animation
							GameMain.fillGradient(graphics, 0, lastY - (rowHeight >> 1), GameMain.viewWidth, rowHeight, 1579123);
							// During the slide the mark moves in 40 / 9 = 4 pixels per frame, and
							// the grade moves from x 240 toward its resting x by restX / 9 per
							// frame, stopping once it reaches that x.
							int labelX = 30 / 9 * (idleFrames - 12);
							int badgeTarget = 40;
							int badgeX = badgeTarget / 9 * (idleFrames - 12);
							if (badgeX > badgeTarget)
								badgeX = badgeTarget;
							GameMain.drawSprite(graphics, 1, 41, badgeX, lastY + (rowHeight >> 1) - 3, 36);
							int slotX = 180;
							int width = GameMain.spriteFrames[1][rank][2];
							if (total == 5)
								width += GameMain.spriteFrames[1][38][2] << 1;
							if (total == 4)
								width += GameMain.spriteFrames[1][38][2];
							int restX = slotX - (width >> 1);
							int x = 240 - restX / 9 * (idleFrames - 12);
							if (x < restX)
								x = restX;
							GameMain.drawSprite(graphics, 1, rank, x, lastY, 6);
							if (total == 5) {
								int starX = x + GameMain.spriteFrames[1][rank][2];
								GameMain.drawSprite(graphics, 1, 38, starX, lastY, 6);
								x = starX + GameMain.spriteFrames[1][38][2];
								GameMain.drawSprite(graphics, 1, 38, x, lastY, 6);
							}
							if (total == 4) {
								GameMain.drawSprite(graphics, 1, 38, x + GameMain.spriteFrames[1][rank][2], lastY, 6);
							}
						}
					}
				} else if (mode == 2)
					GameMain.drawSprite(graphics, 1, 16, centerX, centerY, 3);
				else if (mode == 3) {
					int sprite = 42;
					if (cameraAngle == 1)
						sprite = 13;
					else if (cameraAngle == 7)
						sprite = 43;
					GameMain.drawSprite(graphics, 1, sprite, centerX, centerY, 3);
				} else {
					// Without a result panel, a single centred sprite is chosen from mode and
					// cameraAngle: mode 1 uses 13 or 16, and the other modes use 15 for angle 2,
					// 14 for angle 3 and 13 otherwise.
					int sprite;
					if (mode == 1) {
						if (cameraAngle == 1)
							sprite = 13;
						else
							sprite = 16;
					} else {
						switch (cameraAngle) {
						case 2:
							sprite = 15;
							break;

						case 3:
							sprite = 14;
							break;

						default:
							sprite = 13;
							break;
						}
					}
					GameMain.drawSprite(graphics, 1, sprite, centerX, centerY, 3);
				}
			}
			if (fadeLevel > 0) {
				graphics.setClip(clipX, clipY, viewWidth, viewHeight);
				// fadeLevel 1, 2 or 3 passes 33, 66 or 100 to drawFillBar.
				drawFillBar(graphics, 3, fadeLevel * 100 / 3, 0xffffff);
			}
			// Shows up to four lines of aboutLines[5], one lineHeight apart, over the race in
			// state 5.
			if (pending == 1 && state == 5) {
				int panelW = 180;
				int panelH = (GameMain.lineHeight << 2) + 8;
				drawGradientPanel(graphics, GameMain.viewWidth - panelW >> 1, GameMain.viewHeight - panelH >> 1, panelW, panelH,
						2106517);
				graphics.setColor(0xFFFFFF);

				int page = 5;
				int count = aboutLines[page].length;
				int textY = GameMain.viewHeight - panelH >> 1;
				textY += 4;
				for (int row = 0; row < 4; row++) {
					if (row < count)
						graphics.drawString(aboutLines[page][row], GameMain.viewWidth >> 1, textY, 17);
					textY += GameMain.lineHeight;
				}
			}
			if (active && state == 5) {
				if (dialogType == 0) {
					// The panel is two rows taller than the label list, with text starting one row
					// down. The selected label is bracketed and drawn with a strength of |tick *
					// 10 % 100 - 50| + 50, which swings between 50 and 100 (tick 0 gives 100, tick
					// 5 gives 50).
					int rowH = GameMain.lineHeight + 1;
					int panelY = centerY - rowH * actionLabels.length / 2;
					int panelW = 120;
					drawGradientPanel(graphics, GameMain.viewWidth - panelW >> 1, panelY, panelW,
							rowH * (actionLabels.length + 2), 2106517);
					int textY = panelY + rowH;
					for (int idx = 0; idx < actionLabels.length; ++idx) {
						if (idx == dialogSelected) {
							drawFadedText(graphics, new StringBuffer("[").append(actionLabels[idx]).append("]").toString(),
									centerX, textY, 17, 0xff0000, Math.abs(tick * 10 % 100 - 50) + 50);
						} else {
							drawShadowedText(graphics, actionLabels[idx], centerX, textY, 17, 16777215, 8388608, 4194304);
						}
						textY += rowH;
					}
				} else if (dialogType == 1) {
					// help pages
					int panelW = 218;
					int panelH = 272;
					int left = centerX - 109;
					int right = centerX + 109;
					int top = centerY - 136;
					int lineH = GameMain.lineHeight;
					int panelY = GameMain.viewHeight - panelH >> 1;
					drawGradientPanel(graphics, GameMain.viewWidth - panelW >> 1, panelY, panelW, panelH, 2106517);

					int textY = top + 3;
					int page = this.infoIndex;
					// The page text is split on '|': the first part is a yellow heading and each
					// later part is one line below it. The page number and page count are anchored
					// top-right (anchor 24) near the panel edge.
					String[] lines = splitString(helpLines[page], '|');
					graphics.setColor(0xff0000);
					graphics.drawString(new StringBuffer("(").append(page + 1).append("/").append(helpLines.length)
							.append(")").toString(), right - 8, textY, 24);
					drawShadowedText(graphics, lines[0], left + 12, textY, 20, 0xffff00, 8421504, 4210752);
					int lineY = textY + lineH;
					lineY += 3;
					graphics.setColor(0xFFFFFF);

					for (int idx = 1; idx < lines.length; ++idx) {
						graphics.drawString(lines[idx], left + 12, lineY, 20);
						lineY += lineH;
					}
					// The side arrows are drawn only on odd ticks, so they blink.
					if (tick % 2 != 0) {
						GameMain.drawSprite(graphics, 1, 18, left - 10, centerY, 6);
						GameMain.drawSprite(graphics, 1, 19, right + 10, centerY, 10);
					}
					lines = (String[]) null;
				} else if (dialogType == 2) {
					// options
					int panelW = 232;
					int panelH = 160;
					int left = centerX - 116;
					int right = centerX + 116;
					int top = centerY - 20 - 80;
					int rowGap = cellHalf - 1;
					int rowY = GameMain.viewHeight - panelH >> 1;
					drawGradientPanel(graphics, GameMain.viewWidth - panelW >> 1, rowY, panelW, panelH, 2106517);
					rowY += 10;
					int textX = left + 10;
					// Five option rows, 25 pixels apart: column 0 of chapters holds the label and
					// entry choiceIndices[idx] + 1 holds the chosen value, so each row must have
					// that many entries. The selected row pulses in the same way as the action
					// menu.
					for (int idx = 0; idx < 5; ++idx) {
						String s = chapters[idx][0];
						String value = new StringBuffer("[").append(chapters[idx][choiceIndices[idx] + 1]).append("]")
								.toString();
						if (idx == selectedIndex) {
							drawFadedText(graphics, s, textX, rowY, 20, 0xff0000, Math.abs(tick * 10 % 100 - 50) + 50);
							drawFadedText(graphics, value, textX + 130, rowY, 20, 0xff0000,
									Math.abs(tick * 10 % 100 - 50) + 50);
						} else {
							drawShadowedText(graphics, s, textX, rowY, 20, 16777215, 8388608, 4194304);
							drawShadowedText(graphics, value, textX + 130, rowY, 20, 16777215, 8388608, 4194304);
						}
						rowY += 25;
					}

				} else if (dialogType == 3)
					drawMessage(graphics, "再试一次?");
				else if (dialogType == 4) {
					drawMessage(graphics, "返回标题?");
				}
			}
			break;
		}
		// Keeps full redraws going for every frame while a fade is in progress; otherwise the next
		// frame repaints only what changed.
		if (fadeLevel > 0)
			dirty = true;
		else
			dirty = false;
	}

}
