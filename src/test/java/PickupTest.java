/*
 * Walks the player onto each item in a row of pickups at y 88 and checks the counter it raises,
 * plus either the message it opens or its slide icon. The boost pickup also changes the shot
 * values startX and startY.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class PickupTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/** Walks onto the item in the row of pickups at column col and returns the message it opened. */
	private String take(int col) throws Exception {
		// Waiting until no message is open keeps the previous pickup's message from being read as
		// this one's.
		host.until("no message open", 5000, () -> host.get("GameResources", "messageText") == null);
		// Each column is 8 px wide, so col*8+4 is its centre; col 4 gives x 36. Stepping from y 78
		// to 88 comes onto the item from above.
		host.walkTo(col * 8 + 4, 78);
		host.walkTo(col * 8 + 4, 88);
		Thread.sleep(300);
		String message = (String) host.get("GameResources", "messageText");
		// Timed messages are left to close themselves, and the others are dismissed with SOFT2.
		if (message != null && !(Boolean) host.get("GameResources", "timedMessage")) {
			host.tap(Host.SOFT2);
		}
		return message == null ? null : message.replace('|', ' ');
	}

	/**
	 * Reads the icon's entry in slideState; the pickups expected to show an icon must move it away
	 * from 4.
	 */
	private int slide(int icon) throws Exception {
		return ((int[]) host.get("GameResources", "slideState"))[icon];
	}

	@Test
	public void eachPickupCountsWithItsIconOrMessage() throws Exception {
		host = new Host();
		host.newGame();
		int ammo = host.num("GameMain", "ammo");
		assertNull(take(4));
		assertEquals("health", 1, host.num("GameMain", "healthPickups"));
		assertNull(take(6));
		assertEquals("key", 1, host.num("GameMain", "keys"));
		assertNotEquals(4, slide(3));
		assertTrue(take(8).startsWith("Throwables"));
		assertEquals(2, host.num("GameMain", "throwables"));
		assertNotEquals(4, slide(1));
		assertNull(take(10));
		assertEquals("ammo", ammo + 25, host.num("GameMain", "ammo"));
		assertNotEquals(4, slide(2));
		assertNull(take(12));
		assertEquals("life", 4, host.num("GameMain", "lives"));
		assertNotEquals(4, slide(4));
		assertTrue(take(14).startsWith("You found the special"));
		assertTrue((Boolean) host.get("GameMain", "hasSpecialItem"));
		assertTrue(take(16).startsWith("Keycard A"));
		assertEquals(1, host.num("GameMain", "cardsA"));
		assertTrue(take(18).startsWith("Keycard C"));
		assertEquals(1, host.num("GameMain", "cardsC"));
		assertTrue(take(20).startsWith("Boost"));
		assertEquals(1, host.num("GameMain", "boostPickups"));
		// Boost adds 7 to startX (25 to 32) and takes 4 from startY (18 to 14).
		assertEquals("boosted shots", 25 + 7, host.num("GameMain", "startX"));
		assertEquals("faster shots", 18 - 4, host.num("GameMain", "startY"));
	}
}
