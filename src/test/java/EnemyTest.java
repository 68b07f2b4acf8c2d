/*
 * Plays three guard scenes through Host. A south hall guard steers to a grid waypoint, patrols, is
 * alarmed by the player's shot, shoots back and is fired on until its flag 64 is set. An east hall
 * guard's own shot is stopped by the wall, so the player keeps 200 health. From level 3, reached
 * by skipping levels with the code, a guard's throw shows a recoil and then a map shake.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class EnemyTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void guardsPatrolReactShootAndDie() throws Exception {
		host = new Host();
		host.newGame();
		host.enterSouthHall();
		Object guard = host.actor(12);
		int x = Host.num(guard, "x"), y = Host.num(guard, "y");
		// Waypoints lie on the 8 pixel grid, here column 6 or 19, that is x 48 or 152.
		assertTrue("steering to a waypoint", Host.num(guard, "targetX") % 8 == 0 && Host.num(guard, "targetY") % 8 == 0
				&& (Host.num(guard, "targetX") == 48 || Host.num(guard, "targetX") == 152));
		// More than 8 pixels of taxicab distance from its first spot counts as patrolling.
		host.until("the patrol", 5000, () -> Math.abs(Host.num(guard, "x") - x) + Math.abs(Host.num(guard, "y") - y) > 8);
		host.walkTo(60, 150);
		long end = System.currentTimeMillis() + 40000;
		// Closes in until the guard is within 64 pixels, giving up after 40 seconds.
		do {
			assertTrue("reaching the guard", System.currentTimeMillis() < end);
			walkAbove(guard);
		} while (Math.hypot(Host.num(guard, "x") - Host.num(host.player(), "x"),
				Host.num(guard, "y") - Host.num(host.player(), "y")) > 64);
		host.tap(Host.FIRE);
		host.until("the guard alarmed by the shot", 3000, () -> (Host.num(guard, "flags") & 1024) != 0);
		// Health below 200, the value the wall test expects to be kept, shows a hit.
		host.until("the guard shooting the player", 30000, () -> Host.num(host.player(), "health") < 200);
		end = System.currentTimeMillis() + 40000;
		// Keeps closing in and firing in 800 ms bursts until flag 64 is set.
		while ((Host.num(guard, "flags") & 64) == 0) {
			assertTrue("the guard still up", System.currentTimeMillis() < end);
			walkAbove(guard);
			host.hold(Host.FIRE, 800);
		}
		assertTrue(host.num("GameMain", "enemiesKilled") >= 1);
	}

	/**
	 * Walks the player toward the spot 28 pixels above the guard, kept below the south hall's mine
	 * and left of its message posts, which would stop the walk.
	 */
	private void walkAbove(Object guard) throws Exception {
		// The target is clamped, e.g. a guard at (30, 170) gives (48, 150).
		host.walkTo(Math.max(48, Math.min(120, Host.num(guard, "x"))), Math.max(150, Host.num(guard, "y") - 28));
	}

	@Test
	public void aGuardShootsAtTheWallThatHidesThePlayer() throws Exception {
		host = new Host();
		host.newGame();
		host.walkTo(60, 60);
		long end = System.currentTimeMillis() + 60000;
		Object guard;
		do {
			// The east hall's guard spawns as the player comes to the wall; one that heads away
			// leaves while the player steps back west, and spawns anew on the return.
			assertTrue("a guard heading for the wall", System.currentTimeMillis() < end);
			host.walkTo(110, 61);
			host.walkTo(176, 61);
			guard = host.actor(12);
		} while (guard == null || Host.num(guard, "targetX") != 216);
		// An effectively final copy, since guard is reassigned in the loop and the lambda cannot
		// capture it.
		Object comingNear = guard;
		host.until("the guard alarmed by its own shot", 5000, () -> (Host.num(comingNear, "flags") & 1024) != 0);
		assertEquals("the wall stopped the shot", 200, Host.num(host.player(), "health"));
	}

	@Test
	public void fromLevel3GuardsThrowAtThePlayer() throws Exception {
		host = new Host();
		host.title();
		host.enterCode();
		host.newGame();
		for (int level = 0; level < 3; level++) {
			host.skipLevel();
		}
		host.enterSouthHall();
		host.until("a throw", 40000, () -> host.num("GameMain", "recoil") > 0);
		host.until("its burst", 3000, () -> host.num("TileMap", "shakeTimer") > 0);
	}
}
