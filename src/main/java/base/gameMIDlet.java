/*
 * Entry point that builds the one GameScreen and shows it when the application starts, clearing
 * the paused flag; destroyApp runs garbage collection, waits 200 ms and then ends the application.
 */
package base;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {
	private static gameMIDlet instance;
	private GameScreen canvas;

	public gameMIDlet() {
		instance = this;
		canvas = new GameScreen(this);
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(this.canvas);
		GameScreen.paused = false;
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		System.gc();

		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
		}

		this.notifyDestroyed();
	}
}
