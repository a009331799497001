/*
 * MIDlet entry point: the first start builds the game canvas, runs it on its own thread and shows
 * it, while later starts and pauses only forward show and hide notices to that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IniD_3D_SIGN extends MIDlet  {

	GameCanvas gameCanvas;
	Display display;

	protected synchronized void startApp() {
		// A non-null canvas means this is a resume after pauseApp, so nothing is rebuilt.
		if (gameCanvas == null) {
			display = Display.getDisplay(this);
			gameCanvas = new GameCanvas(false);
			LogoScreen.launch(this, gameCanvas, -6, -7, -5, false, true, 45);
			gameCanvas.setSign(this);
			Thread t = new Thread(gameCanvas);
			t.start();
			display.setCurrent(gameCanvas);
		} else {
			gameCanvas.showNotify();
		}
	}

	public void pauseApp() {
		if (gameCanvas != null) {
			gameCanvas.hideNotify();
		}
	}

	public void destroyApp(boolean arg0) {
	}

	public void exitApp() {
		notifyDestroyed();
		destroyApp(false);
	}
}
