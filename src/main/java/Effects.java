import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: key state, frame timing, the screen clips and the loader thread.
 */
public final class Effects extends Canvas implements Runnable {
	public static MIDlet midlet;
	/** False while the canvas is hidden; the game loops wait for it. */
	public static boolean isActive;
	/**
	 * One entry per key number: 0-9 the digit keys, 10 star, 11 pound, 12 left soft, 13 right
	 * soft, 14 up, 15 down, 16 fire, 17 left, 18 right. Bit 1 is down now, bit 2 newly pressed.
	 */
	public static int[] keyStates = new int[19];
	/**
	 * held follows the press and release events. hit keeps a press until the next poll, so a tap
	 * shorter than a frame is still seen.
	 */
	private static boolean[] held = new boolean[19];
	private static boolean[] hit = new boolean[19];
	public static int keyUp = 14;
	public static int keyDown = 15;
	public static int keyFire = 16;
	public static int keyLeft = 17;
	public static int keyRight = 18;
	/** Each direction's navigation key and its keypad twin. */
	public static int[] keysUp = {14, 2};
	public static int[] keysDown = {15, 8};
	public static int[] keysLeft = {17, 4};
	public static int[] keysRight = {18, 6};
	public static int[] keysFire = {16, 5};
	public static int frameCounter;
	/** Counts map frames; op 29 restarts it. */
	public static int tick;
	public static int randomSeed;
	/** Spawn timers wait while this is not 0. */
	public static int frozenTicks;
	/** The loader thread repaints until this is cleared. */
	public boolean loaderRunning = true;
	public long frameTime;

	public Effects() {
		setFullScreenMode(true);
	}

	public final void run() {
		while (loaderRunning) {
			repaintAndWait();
		}
	}

	public final void updateTime() {
		frameTime = System.currentTimeMillis();
	}

	/** Draws one frame and holds the loop to about 20 frames a second. */
	public final void repaintAndWait() {
		long start = System.currentTimeMillis();
		repaint();
		serviceRepaints();
		++frameCounter;
		// The frame budget is 50 ms, which gives 20 frames a second. A frame that runs longer gets
		// no sleep and no catch-up.
		long left = 50L - (System.currentTimeMillis() - start);
		if (left > 0L) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException ignored) {
			}
		}
	}

	protected final void paint(Graphics g) {
		GameMain.render(g);
	}

	protected final void showNotify() {
		isActive = true;
	}

	protected final void hideNotify() {
		isActive = false;
		resetKeys();
	}

	/** Turns a device key code into the game's key number, or -1. */
	private int keyNumber(int keyCode) {
		// Digits are matched before game actions, so 2, 4, 6, 8 and 5 keep their digit numbers.
		// The keysUp-style pairs cover them as directions.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM0;
		}
		if (keyCode == KEY_STAR) {
			return 10;
		}
		if (keyCode == KEY_POUND) {
			return 11;
		}
		// These soft key codes are checked before getGameAction, so the soft keys never turn into
		// game actions.
		if (keyCode == -6) {
			return 12;
		}
		if (keyCode == -7) {
			return 13;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return keyUp;
			case DOWN:
				return keyDown;
			case FIRE:
				return keyFire;
			case LEFT:
				return keyLeft;
			case RIGHT:
				return keyRight;
			default:
				return -1;
		}
	}

	protected final void keyPressed(int keyCode) {
		int key = keyNumber(keyCode);
		if (key != -1) {
			held[key] = true;
			hit[key] = true;
		}
	}

	protected final void keyReleased(int keyCode) {
		int key = keyNumber(keyCode);
		if (key != -1) {
			held[key] = false;
		}
	}

	/** Takes the key events since the last call into keyStates; called once a frame. */
	public static final void pollKeys() {
		for (int i = 0; i < keyStates.length; ++i) {
			// A press and release within one frame shows as 2 alone: newly pressed but not held.
			keyStates[i] = (held[i] ? 1 : 0) | (hit[i] ? 2 : 0);
			hit[i] = false;
		}
	}

	public static final void resetKeys() {
		for (int i = 0; i < keyStates.length; ++i) {
			keyStates[i] = 0;
			hit[i] = false;
		}
	}

	public static final boolean isKeyHeld(int key) {
		return (keyStates[key] & 1) != 0;
	}

	public static final boolean wasKeyPressed(int key) {
		return (keyStates[key] & 2) != 0;
	}

	public static final boolean isAnyKeyDown(int[] keys) {
		for (int i = 0; i < keys.length; ++i) {
			if (isKeyHeld(keys[i])) {
				return true;
			}
		}
		return false;
	}

	public static final boolean wasAnyKeyPressed(int[] keys) {
		for (int i = 0; i < keys.length; ++i) {
			if (wasKeyPressed(keys[i])) {
				return true;
			}
		}
		return false;
	}

	public static final void reset() {
		tick = 0;
		frozenTicks = 0;
	}

	/** Clips to the whole 128x128 screen, whatever the translation. */
	public static final void resetClip(Graphics g) {
		// setClip works in translated coordinates, so taking off the translation clips to screen
		// coordinates.
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), 128, 128);
	}

	/** Clips to the 120x96 play field at (4, 16) on the screen, whatever the translation. */
	public static final void clipPlayfield(Graphics g) {
		// The field spans x 4..124 and y 16..112 on the screen.
		g.setClip(4 - g.getTranslateX(), 16 - g.getTranslateY(), 120, 96);
	}

	/** Runs once for each map frame drawn. */
	public static final void drawEffects(Graphics g) {
		++tick;
		// frozenTicks counts down to 0 and stops there.
		if (frozenTicks > 0) {
			--frozenTicks;
		}
	}
}
