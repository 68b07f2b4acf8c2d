/*
 * Walks the menus over two starts of the game. After the level 1 terminals and exit, the map menu
 * pauses on menu 7, resumes, opens options and goes back to the title. A restart that keeps the
 * records offers Continue first with level 1 listed newest, and New game asks first, then clears
 * the saved progress.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class FlowTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	private int menu() throws Exception {
		return host.num("GameResources", "menuIndex");
	}

	@Test
	public void mapMenuThenContinueAndNewGameAfterARestart() throws Exception {
		host = new Host();
		host.newGame();
		host.terminals();
		host.exit();
		host.play(1);
		host.tap(Host.SOFT1);
		assertTrue((Boolean) host.get("GameMain", "paused"));
		assertNotNull("the minimap", host.get("GameMain", "mapImage"));
		assertEquals(7, menu());
		host.tap(Host.FIRE);
		assertFalse("continue", (Boolean) host.get("GameMain", "paused"));
		host.mapMenu(1);
		assertEquals("options", 2, menu());
		host.tap(Host.SOFT2);
		assertEquals(7, menu());
		host.tap(Host.RIGHT);
		host.tap(Host.RIGHT);
		host.tap(Host.FIRE);
		host.title();
		host.stop();
		// Host(true) keeps the record store, so the first run's progress is there on this start.
		host = new Host(true);
		host.title();
		assertEquals("Continue first", 1, menu());
		host.tap(Host.FIRE);
		assertEquals("the level list", 10, menu());
		// Menu 10's raw bytes: byte 3 being 1 and byte 5 being 0 shows level 1 listed ahead of
		// level 0.
		byte[] entries = ((byte[][]) host.get("GameResources", "menuTables"))[10];
		assertEquals("level 1, the newest, first", 1, entries[3]);
		assertEquals(0, entries[5]);
		assertTrue(((byte[]) host.get("GameResources", "levelScores"))[0] >= 70);
		host.tap(Host.RIGHT);
		host.tap(Host.FIRE);
		host.play(0);
		host.mapMenu(2);
		host.title();
		host.tap(Host.RIGHT);
		host.tap(Host.FIRE);
		assertEquals("New game asks first", 8, menu());
		host.tap(Host.SOFT2);
		assertEquals(1, menu());
		host.tap(Host.FIRE);
		assertEquals(10, menu());
		host.tap(Host.SOFT2);
		host.tap(Host.RIGHT);
		host.tap(Host.FIRE);
		host.tap(Host.FIRE);
		host.play(0);
		// Choosing New game after the question resets the saved level, score and unlock.
		assertEquals(0, host.num("GameResources", "lastLevel"));
		assertEquals(0, ((byte[]) host.get("GameResources", "levelScores"))[0]);
		assertFalse((Boolean) host.get("GameResources", "unlocked"));
	}
}
