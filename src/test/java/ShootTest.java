/*
 * Holding FIRE in front of dummy actor 39 locks aim on it, spends one ammo per shot and kills it.
 * Holding FIRE on then empties the ammo. After the shots end, a single FIRE shows the out of ammo
 * message, and only once.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class ShootTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void shotsAimAtTheEnemyInFrontCostAmmoAndKillIt() throws Exception {
		host = new Host();
		host.newGame();
		host.walkTo(100, 60);
		host.tap(Host.RIGHT);
		Object dummy = host.actor(39);
		int ammo = host.num("GameMain", "ammo");
		host.press(Host.FIRE);
		// The target and the aiming flag are checked together, so the aim is seen to lock onto
		// this dummy.
		host.until("the aim on the dummy", 2000, () -> host.get("GameMain", "targetActor") == dummy
				&& (Boolean) host.get("GameMain", "aiming"));
		host.until("a shot", 2000, () -> host.num("GameMain", "ammo") == ammo - 1);
		// An Actor.shotX other than -1 shows that the shot was registered.
		assertTrue("heard", host.num("Actor", "shotX") != -1);
		host.until("the dummy down", 5000, () -> (Host.num(dummy, "flags") & 64) != 0);
		host.release(Host.FIRE);
		assertEquals(1, host.num("GameMain", "enemiesKilled"));
		host.press(Host.FIRE);
		host.until("no ammo left", 30000, () -> host.num("GameMain", "ammo") == 0);
		host.release(Host.FIRE);
		// Player state 0 is waited for so that the next FIRE starts fresh instead of continuing
		// the burst.
		host.until("the shots over", 3000, () -> Host.num(host.player(), "state") == 0);
		host.tap(Host.FIRE);
		host.until("message 41", 1000, () -> host.get("GameResources", "messageText") != null);
		assertTrue(((String) host.get("GameResources", "messageText")).replace('|', ' ').startsWith("Out of ammo"));
		host.tap(Host.SOFT2);
		// A second FIRE with no ammo must not reopen the message.
		host.tap(Host.FIRE);
		assertNull("shown once", host.get("GameResources", "messageText"));
	}
}
