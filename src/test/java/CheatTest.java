/*
 * Drives a new game with the code typed on the title. A 3 second star hold alone does not fill the
 * stats, the longer hold in Host.cheat does, and then the left soft key opens menu 9, from which
 * the level is skipped.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class CheatTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void codeThenStarFillsTheStatsAndMenu9CompletesTheLevel() throws Exception {
		host = new Host();
		host.title();
		host.enterCode();
		host.newGame();
		host.hold(Host.STAR, 3000);
		// At the canvas's pace of at most 20 frames a second, 3000 ms stays well under the count
		// Host.cheat holds for, so throwables must not be 15 yet.
		assertNotEquals("not held long enough", 15, host.num("GameMain", "throwables"));
		host.cheat();
		// Only the two low status bits are checked.
		assertEquals(3, host.num("GameMain", "statusFlags") & 3);
		assertEquals(5, host.num("GameMain", "keys"));
		assertEquals(5, host.num("GameMain", "cardsA"));
		assertEquals(5, host.num("GameMain", "cardsC"));
		assertEquals(100, host.num("GameMain", "ammo"));
		assertTrue((Boolean) host.get("GameMain", "alarmed"));
		host.tap(Host.SOFT1);
		assertEquals(9, host.num("GameResources", "menuIndex"));
		host.tap(Host.FIRE);
		host.skipLevel();
	}
}
