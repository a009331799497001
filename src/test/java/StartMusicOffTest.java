/*
 * Starts the game, declines music with right soft on the splash, then checks that hiding the
 * canvas stops game frames until FIRE resumes them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartMusicOffTest {

	@Test
	public void rightSoftOnTheSplashTurnsMusicOffAndPauseWaitsForFire() {
		Phone.start();
		assertTrue(Phone.waitFor(() -> BaseCanvas.instance != null && BaseCanvas.instance.loadPhase == 2, 30000));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(() -> GameMain.canvas.scene instanceof GameMenu, 30000));
		assertEquals(2, BaseCanvas.getSoundSetting());
		assertEquals(0, SoundPlayer.volumeIndex);

		GameMain.canvas.hideNotify();
		// The first wait lets any frame already under way finish, so the count taken next holds
		// still across the second wait.
		Phone.sleep(500);
		int frames = GameMain.frameCount;
		Phone.sleep(500);
		assertEquals("no game frame runs while paused", frames, GameMain.frameCount);
		assertEquals(1, GameMain.canvas.pauseState);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> GameMain.canvas.pauseState == 0 && GameMain.frameCount > frames, 5000));
	}
}
