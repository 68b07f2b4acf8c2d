/*
 * Pushes into the doors of column 23 from a new game: without the item each asks for, rows 3, 5
 * and 9 show their own flash and row 3 stays blocked. After the key is picked up near (52, 88),
 * row 3 opens, uses up the key and lets the player through.
 */
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class DoorTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/** Pushes right into the door in column 23 at the given row, and returns the flash shown. */
	private int push(int row) throws Exception {
		host.walkTo(176, 76);
		// Tiles are 8 pixels, so row * 8 + 4 is the middle of the row, e.g. row 3 gives y 28.
		host.walkTo(176, row * 8 + 4);
		// Zeroed first so that a flash read afterwards can only come from this push.
		host.set("GameMain", "flashTimer", (short) 0);
		host.hold(Host.RIGHT, 600);
		return host.num("GameMain", "flashTimer") > 0 ? host.num("GameMain", "flashKind") : -1;
	}

	private boolean blocked(int col, int row) throws Exception {
		// Loaded through the game's class loader, whose TileMap holds the running game's statics.
		Method m = host.midlet.getClass().getClassLoader().loadClass("TileMap").getMethod("isCollidable", int.class, int.class);
		return (Boolean) m.invoke(null, col, row);
	}

	@Test
	public void doorsOpenOnlyWithWhatTheyAskFor() throws Exception {
		host = new Host();
		host.newGame();
		assertEquals("no key", 39, push(3));
		assertTrue(blocked(23, 3));
		assertEquals("no card A", 40, push(5));
		assertEquals("no special item", 44, push(9));
		host.walkTo(52, 80);
		host.walkTo(52, 88);
		assertEquals(1, host.num("GameMain", "keys"));
		assertEquals("the key fits", 29, push(3));
		assertEquals("the key is used", 0, host.num("GameMain", "keys"));
		assertFalse(blocked(23, 3));
		host.walkTo(200, 28);
	}
}
