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
		assertTrue("steering to a waypoint", Host.num(guard, "targetX") % 8 == 0 && Host.num(guard, "targetY") % 8 == 0
				&& (Host.num(guard, "targetX") == 48 || Host.num(guard, "targetX") == 152));
		host.until("the patrol", 5000, () -> Math.abs(Host.num(guard, "x") - x) + Math.abs(Host.num(guard, "y") - y) > 8);
		host.until("the guard in earshot", 30000, () -> Math.hypot(Host.num(guard, "x") - 60, Host.num(guard, "y") - 125) < 80);
		host.tap(Host.FIRE);
		host.until("the guard alarmed by the shot", 3000, () -> (Host.num(guard, "flags") & 1024) != 0);
		host.until("the guard shooting the player", 30000, () -> Host.num(host.player(), "health") < 200);
		long end = System.currentTimeMillis() + 40000;
		while ((Host.num(guard, "flags") & 64) == 0) {
			assertTrue("the guard still up", System.currentTimeMillis() < end);
			host.walkTo(Math.max(16, Math.min(170, Host.num(guard, "x"))), Math.max(122, Host.num(guard, "y") - 28));
			host.hold(Host.FIRE, 800);
		}
		assertTrue(host.num("GameMain", "tallyF") >= 1);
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
