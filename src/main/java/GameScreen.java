/*
 * Contract for a screen: per-frame update, reset, integer state query and rendering.
 */
import javax.microedition.lcdui.Graphics;

public interface GameScreen {
	void update();
	void reset();
	int getState();
	void render(Graphics g);
}
