import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the packaged game in MicroEmulator's headless mode, sends it keys through the host's
 * display and reads the game's state from the classes the host loaded.
 */
final class Host {
	/**
	 * UP..SOFT2 are the key codes MicroEmulator gives the navigation and soft keys. STAR and POUND
	 * equal Canvas.KEY_STAR and KEY_POUND.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	static final int STAR = 42, POUND = 35;
	final MIDlet midlet;

	/** Starts the game; a fresh record store unless keepRecords. */
	Host(boolean keepRecords) throws Exception {
		if (!keepRecords) {
			// Deleting the emulator's config directory also deletes the stored records.
			delete(Config.getConfigPath());
		}
		// The host is ready once the current MIDlet changes. After 10 s midlet takes whatever is
		// current.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		// "--rms file" stores records as files under the config path, which a restart with
		// keepRecords reads back. game.jar names the packaged game.
		Headless.main(new String[] {"--rms", "file", System.getProperty("game.jar")});
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == before && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	Host() throws Exception {
		this(false);
	}

	private static void delete(File f) {
		// listFiles returns null for a plain file or a missing path. Contents go first, because
		// File.delete fails on a directory that is not empty.
		File[] inside = f.listFiles();
		for (int i = 0; inside != null && i < inside.length; i++) {
			delete(inside[i]);
		}
		f.delete();
	}

	private Field field(String cls, String name) throws Exception {
		// Classes are loaded through the MIDlet's loader, because copies from the test classpath
		// would hold other statics.
		Field f = midlet.getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	int num(String cls, String name) throws Exception {
		// Number covers the byte, short and int fields alike.
		return ((Number) get(cls, name)).intValue();
	}

	void set(String cls, String name, Object value) throws Exception {
		// Field.set only widens, so value must match the field's type, as with a short for a short
		// field.
		field(cls, name).set(null, value);
	}

	void press(int key) {
		// The key goes through the display, so the canvas gets it as if from the device.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
	}

	void release(int key) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
	}

	/** Holds the key for ms milliseconds. */
	void hold(int key, long ms) throws Exception {
		press(key);
		Thread.sleep(ms);
		release(key);
		// The 150 ms after release gives the game frames to poll the release.
		Thread.sleep(150);
	}

	/** Holds the key until the condition holds (waiting up to ms, failing with what), then lets go. */
	void holdUntil(int key, String what, long ms, Callable<Boolean> condition) throws Exception {
		press(key);
		until(what, ms, condition);
		release(key);
		Thread.sleep(150);
	}

	void tap(int key) throws Exception {
		// 150 ms spans about three 50 ms frames, so at least one poll sees the key held.
		hold(key, 150);
	}

	/** Waits up to ms for the condition, and fails with what if it never holds. */
	void until(String what, long ms, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** The value of an instance field of one of the game's objects. */
	static int num(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return ((Number) f.get(o)).intValue();
	}

	Object player() throws Exception {
		return get("GameMain", "player");
	}

	/** The first active actor of the given type, or null. */
	Object actor(int type) throws Exception {
		Object[] actors = (Object[]) get("TileMap", "actors");
		for (int i = 0; actors != null && i < actors.length; i++) {
			Field active = actors[i].getClass().getDeclaredField("active");
			if (active.getBoolean(actors[i]) && num(actors[i], "typeCode") == type) {
				return actors[i];
			}
		}
		return null;
	}

	/** Chooses New game on the title and waits for play to begin. */
	void newGame() throws Exception {
		title();
		tap(FIRE);
		until("play", 10000, () -> num("GameMain", "stage") == 5 && player() != null
				&& (Boolean) get("GameMain", "sceneActive") && num("GameMain", "bannerTimer") == -1);
	}

	/** Walks the player with the arrow keys until it stands within 1 pixel of (x, y). */
	void walkTo(int x, int y) throws Exception {
		int[] keys = {LEFT, RIGHT, UP, DOWN};
		boolean[] down = new boolean[4];
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				int dx = x - num(player(), "x");
				int dy = y - num(player(), "y");
				// A 1-pixel dead zone keeps the walk from overshooting back and forth.
				if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
					return;
				}
				assertTrue("walking to " + x + "," + y + " stopped " + dx + "," + dy + " away",
						System.currentTimeMillis() < end);
				boolean[] want = {dx < -1, dx > 1, dy < -1, dy > 1};
				for (int i = 0; i < 4; i++) {
					// Keys are pressed or released only when the wanted direction changes, so the
					// game sees one press per leg.
					if (want[i] != down[i]) {
						if (want[i]) {
							press(keys[i]);
						} else {
							release(keys[i]);
						}
						down[i] = want[i];
					}
				}
				Thread.sleep(10);
			}
		} finally {
			for (int i = 0; i < 4; i++) {
				if (down[i]) {
					release(keys[i]);
				}
			}
			Thread.sleep(100);
		}
	}

	/** Waits until a level is in play. */
	void play(int level) throws Exception {
		until("level " + level, 15000, () -> num("GameMain", "stage") == 5 && num("GameMain", "level") == level
				&& player() != null && (Boolean) get("GameMain", "sceneActive") && num("GameMain", "bannerTimer") == -1
				&& !(Boolean) get("GameMain", "paused"));
	}

	/** Types the cheat code on the title. */
	void enterCode() throws Exception {
		String code = "39626483";
		for (int i = 0; i < code.length(); i++) {
			// A digit's char code equals its Canvas.KEY_NUM code, so the char is sent as is.
			tap(code.charAt(i));
		}
		assertTrue((Boolean) get("GameMain", "codeEntered"));
	}

	/** With the code entered: the map's menu 9, its last entry, and the next level. */
	void skipLevel() throws Exception {
		int level = num("GameMain", "level");
		// Place 3 is menu 9's fourth entry, counted from 0.
		mapMenu(3);
		play(level + 1);
	}

	/** Opens the map's menu with the left soft key and chooses its entry at the given place. */
	void mapMenu(int entry) throws Exception {
		tap(SOFT1);
		for (int i = 0; i < entry; i++) {
			tap(RIGHT);
		}
		tap(FIRE);
	}

	/** With the code entered: holds star over 150 frames and lets go, which fills the stats. */
	void cheat() throws Exception {
		// Star must stay down until the game has counted more than 150 frames.
		holdUntil(STAR, "star held over 150 frames", 30000, () -> num("GameMain", "cheatHoldTicks") > 150);
		until("the stats", 1000, () -> num("GameMain", "throwables") == 15);
	}

	/** Takes the choice of the timer message that levels 5 and 8 open after they start. */
	void timerMessage() throws Exception {
		until("the timer message", 5000, () -> get("GameResources", "messageText") != null);
		tap(SOFT2);
	}

	/** Touches the two objective terminals of the start room, closing the message each shows. */
	void terminals() throws Exception {
		// The two terminals stand at x 36 and x 68.
		for (int x = 36; x <= 68; x += 32) {
			walkTo(x, 36);
			walkTo(x, 26);
			until("the objective's message", 2000, () -> get("GameResources", "messageText") != null);
			tap(SOFT2);
		}
	}

	/** Walks up to the exit in the start room's north wall, wide of the hostages. */
	void exit() throws Exception {
		walkTo(84, 30);
		walkTo(100, 20);
		hold(UP, 800);
	}

	/** From the start room, through the open door in its south wall, into the south hall. */
	void enterSouthHall() throws Exception {
		walkTo(60, 98);
		press(DOWN);
		// y past 112 means the player has passed the door.
		until("the door open", 3000, () -> num(player(), "y") > 112);
		release(DOWN);
		walkTo(60, 125);
	}

	void title() throws Exception {
		until("the title menu", 15000, () -> num("GameMain", "stage") == 4 && (Boolean) get("GameMain", "sceneActive"));
	}

	/** Ends the game loop and waits for the MIDlet to end, so the next start finds a quiet host. */
	void stop() throws Exception {
		set("GameMain", "running", false);
		set("GameMain", "sceneActive", false);
		// Clearing running and sceneActive lets the game loop return. The wait ends when the
		// emulator no longer has this MIDlet current.
		until("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
