/*
 * One-time sound setup screen driven by getState each frame. The init step loads images, reads a
 * saved volume from the SysData record and applies it according to the canvas sound setting, then
 * the screen finishes by requesting scene 2. In state 0, the 4096 and 32768 bits flip a yes/no
 * choice, and 65536 or 131072 applies either the saved volume or silence. render draws only in
 * state 0, pulsing the chosen option.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoundSetupScreen implements GameScreen {

	// State machine: 255=init, 0=select, 10=done
	int state = 255;

	// Selected option: 0=Yes, 1=No
	int toggle = 0;

	// Cursor blink counter
	int frames;

	// Initial sound setting read from save data
	int soundSetting = 2;

	/**
	 * Resetting to 255 makes the next getState call rerun the whole init step.
	 */
	public void update() {
		state = 255;
	}

	public void reset() {

	}

	public int getState() {
		switch (state) {
			case 255: {
				// Init: start transition, load images, read sound setting
				GameMain.startTransition(1, 0, 700);
				try {
					GameMain.images[6] = Image.createImage("/kabegami.png");
					GameMain.images[2] = Image.createImage("/if2.png");
					GameMain.images[15] = Image.createImage("/plate02.png");
					GameMain.images[0] = Image.createImage("/btlenm00.png");
					GameMain.images[3] = Image.createImage("/soft.png");
				} catch (Exception ignored) {
				}
				byte[] save = StoreIo.readRecordBytes("SysData", 0, 4096);
				// Save data counts as valid only when it starts with the four-byte tag; otherwise,
				// or when the stored byte is 0, volume 2 is used.
				boolean valid = save[0] == 'S' && save[1] == 'y' && save[2] == 's' && save[3] == 'D';
				soundSetting = valid ? save[2445] : 2;
				if (soundSetting == 0) {
					soundSetting = 2;
				}

				GameCanvas.suppressPause = true;
				// Setting 1 applies the saved volume and 2 mutes; any other value leaves the
				// volume unchanged.
				switch (BaseCanvas.getSoundSetting()) {
					case 1:
						SoundPlayer.setVolume(soundSetting);
						break;
					case 2:
						SoundPlayer.setVolume(0);
						break;
				}
				GameCanvas.suppressPause = false;
				state = 10;
				break;
			}
			case 0:
				// Selection mode: up/down toggles, fire or left soft key confirms
				if (KeyInput.isPressed(4096)) {
					// XOR with 1 swaps between 0 and 1, so with two options both directions do the
					// same thing.
					toggle ^= 1;
				} else if (KeyInput.isPressed(32768)) {
					toggle ^= 1;
				} else if (KeyInput.isPressed(65536) || KeyInput.isPressed(131072)) {
					if (toggle == 0) {
						SoundPlayer.setVolume(soundSetting);
					} else {
						SoundPlayer.setVolume(0);
					}
					state = 10;
				}
				++frames;
				break;
			case 10:
				GameMain.requestedScene = 2;
				break;
		}
		return 0;
	}

	public void render(Graphics g) {
		if (state != 0) {
			return;
		}
		GameMain.drawBackgroundBand(g, 0);

		GameMain.drawSprite(g, 2, 6, 0, 0, Graphics.TOP | Graphics.LEFT);
		GameMain.drawSprite(g, 2, 7, 0, GameMain.viewHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(GameMain.images[15], GameMain.viewWidth >> 1, GameMain.viewHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

		// The text block starts 40 px above the vertical center, e.g. a height of 320 gives y 120.
		int y = GameMain.viewHeight - 80 >> 1;
		g.setColor(0xFFFFFF);
		g.drawString("\u5f00\u542f\u58f0\u97f3?", GameMain.viewWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
		y += 25;

		for (int i = 0; i < 2; i++) {
			if (i == toggle) {
				// Alpha follows a triangle wave between 50 and 100 with a 10-frame period: frames
				// 0 gives 100, frames 5 gives 50, and frames 10 gives 100 again.
				int alpha = Math.abs(frames * 10 % 100 - 50) + 50;
				GameMain.drawShadowText(g,
						"[" + (i == 0 ? "\u662f" : "\u5426") + "]",
						GameMain.viewWidth >> 1, y,
						Graphics.TOP | Graphics.HCENTER, 0xFF0000, alpha);
			} else {
				GameMain.drawOutlinedText(g,
						i == 0 ? "\u662f" : "\u5426",
						GameMain.viewWidth >> 1, y,
						Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0, 0x400000);
			}
			y += 25;
		}

		g.drawImage(GameMain.images[0], 0, GameMain.viewHeight - 12 - 5,
				Graphics.BOTTOM | Graphics.LEFT);
		GameMain.drawSoftKeys(g, false);
	}
}
