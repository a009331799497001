import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** "More games" asks to exit and open the web page: yes ends the game and requests the link. */
public class MoreGamesTest {

	@Test
	public void yesEndsTheGameAndRequestsTheLink() {
		Menu.startToSplash();
		Menu.splashToList();
		Menu.open(10);
		assertEquals(6, Menu.menu().state);
		Phone.press(Phone.DOWN);
		assertTrue(Menu.menu().confirmFocus);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(() -> !GameMain.ready, 10000));
		assertTrue(BaseCanvas.instance.openLink);
		Phone.sleep(1000);
		assertFalse("no closing screen", BaseCanvas.instance.screenState == 3);
	}
}
