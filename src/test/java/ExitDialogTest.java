import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Right soft on the list asks to end the game: no returns, yes ends it through the closing screen. */
public class ExitDialogTest {

	@Test
	public void noReturnsAndYesEndsThroughTheClosingScreen() {
		Menu.startToSplash();
		Menu.splashToList();

		// Declining "more games" first must not turn the later exit into the web page.
		Menu.open(10);
		assertEquals(6, Menu.menu().state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Menu.menu().state);
		assertFalse(BaseCanvas.instance.openLink);

		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(5, Menu.menu().state);
		assertFalse("the focus starts on no", Menu.menu().confirmFocus);
		Phone.press(Phone.FIRE);
		assertEquals(1, Menu.menu().state);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.UP);
		assertTrue(Menu.menu().confirmFocus);
		Phone.press(Phone.FIRE);
		assertTrue("the closing screen is shown", Phone.waitFor(() -> !GameMain.ready
				&& BaseCanvas.instance.screenState == 3 && Phone.current() == BaseCanvas.instance, 10000));
		assertFalse(BaseCanvas.instance.openLink);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue("its key ends it", Phone.waitFor(() -> BaseCanvas.instance.screenState == -1, 5000));
		assertFalse(BaseCanvas.instance.openLink);
	}
}
