/*
 * Starts a new game in the south hall, then waits while the player stands at a spot that drains
 * health below its starting 200. The test checks that displayHealth trails the real health and
 * then catches up, that lives drop to 2, and that the player comes back at full health in phase 0.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class HurtTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void healthBarEasesAndADeathWithLivesLeftRevives() throws Exception {
		host = new Host();
		host.newGame();
		host.enterSouthHall();
		Object player = host.player();
		host.walkTo(36, 140);
		host.until("hurt", 3000, () -> Host.num(player, "health") < 200);
		// The eased bar sits above the real health while it catches up, so this has to be seen
		// before the equality below can count as a catch-up rather than the untouched start.
		host.until("the bar easing", 1000, () -> host.num("GameMain", "displayHealth") > Host.num(player, "health"));
		host.until("the bar caught up", 3000, () -> host.num("GameMain", "displayHealth") == Host.num(player, "health"));
		host.until("down, a life lost", 40000, () -> host.num("GameMain", "lives") == 2);
		// Bit 64 of the player's flags is the down state that the next wait expects to clear.
		assertNotEquals(0, Host.num(player, "flags") & 64);
		host.until("up again", 5000, () -> (Host.num(player, "flags") & 64) == 0);
		assertEquals(200, Host.num(player, "health"));
		assertEquals(0, host.num("GameMain", "phase"));
	}
}
