/*
 * Starts the game, accepts music with left soft on the splash, then checks the sound setting, the
 * volume level and that the game canvas is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartMusicOnTest {

	@Test
	public void leftSoftOnTheSplashTurnsMusicOnAndOpensTheMenu() {
		Phone.start();
		assertTrue("the splash asks about music",
				Phone.waitFor(() -> BaseCanvas.instance != null && BaseCanvas.instance.loadPhase == 2, 30000));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(() -> GameMain.canvas.scene instanceof GameMenu, 30000));
		assertEquals(1, BaseCanvas.getSoundSetting());
		// No SysData yet, so the level falls back to 2.
		assertEquals(2, SoundPlayer.volumeIndex);
		assertTrue(Phone.current() instanceof GameCanvas);
	}
}
