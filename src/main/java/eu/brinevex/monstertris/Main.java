/*
 * MIDlet lifecycle: the constructor gets the Display, startApp builds, shows and starts one
 * TetrisCanvas, and destroyApp or quit save grid settings and the game before dropping the canvas.
 */
package eu.brinevex.monstertris;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.TetrisCanvas;

public class Main extends MIDlet {
	public Display display;
	public TetrisCanvas canvas;

	public void startApp() {

		// Returning early stops a resume after pause from building a second canvas over the
		// running game.
		if (canvas != null) {
			return;
		}

		try {
			canvas = new TetrisCanvas(this);

			display.setCurrent(canvas);

			canvas.startGame();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.showExitScreen();
			canvas.saveGridSettings();
			canvas.saveGame();
			canvas = null;
		}
	}

	public final void quit() {
		if (canvas != null) {
			canvas.showExitScreen();
			canvas.saveGridSettings();
			canvas.saveGame();
			canvas = null;
		}

		display.setCurrent(null);
		notifyDestroyed();
	}

	public Main() {
		display = Display.getDisplay(this);
	}
}
