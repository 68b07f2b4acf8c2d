import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the canvas and runs the game loop on its own thread, then ends.
 */
public final class DieHard extends MIDlet implements Runnable {
	public static Effects canvas;

	protected final void startApp() {
		// A startApp after a pause makes no second canvas or loop thread; it only sets isActive
		// again.
		if (canvas == null) {
			Effects.midlet = this;
			canvas = new Effects();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(this).start();
		}
		Effects.isActive = true;
	}

	protected final void pauseApp() {
		Effects.isActive = false;
	}

	protected final void destroyApp(boolean unconditional) {
	}

	public final void run() {
		GameMain.runLoop();
		// The MIDlet ends once the game loop returns.
		notifyDestroyed();
	}
}
