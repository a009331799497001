/*
 * Checks how KeyInput turns raw key states into per-update flags: a key set down reads as pressed
 * only on the first update() after it and as held until released. Code 50 and up (-1) both report
 * bit 4096, and after pause() a key held across it reads as neither until it is released and
 * pressed again.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class KeyInputTest {

	@Before
	public void clear() {
		// Clearing then updating leaves no key held or pressed from an earlier test.
		KeyInput.clearKeys();
		KeyInput.update();
	}

	@Test
	public void pressIsAnEdgeAndHoldLasts() {
		KeyInput.setKeyState(-5, true);
		KeyInput.update();
		assertTrue(KeyInput.isPressed(0x10000));
		assertTrue(KeyInput.isHeld(0x10000));
		KeyInput.update();
		assertFalse(KeyInput.isPressed(0x10000));
		assertTrue(KeyInput.isHeld(0x10000));
		KeyInput.setKeyState(-5, false);
		KeyInput.update();
		assertFalse(KeyInput.isHeld(0x10000));
	}

	@Test
	public void digitKeysShareTheDirectionMask() {
		KeyInput.setKeyState(50, true);
		KeyInput.update();
		assertTrue(KeyInput.isPressed(4096));
		KeyInput.setKeyState(50, false);
	}

	@Test
	public void afterPauseAKeyHeldAcrossItNeverFires() {
		KeyInput.setKeyState(-1, true);
		KeyInput.update();
		KeyInput.pause();
		KeyInput.update();
		assertFalse(KeyInput.isHeld(4096));
		KeyInput.update();
		assertFalse(KeyInput.isPressed(4096));
		KeyInput.setKeyState(-1, false);
		KeyInput.update();
		// Only a fresh release and press counts as a new edge.
		KeyInput.setKeyState(-1, true);
		KeyInput.update();
		assertTrue(KeyInput.isPressed(4096));
	}
}
