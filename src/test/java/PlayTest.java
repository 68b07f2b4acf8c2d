/*
 * Holds direction keys in pairs and checks the facing each pair gives and that the position moves.
 * Holding LEFT stops the player against the left wall, and a long walk to the right moves the
 * camera.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class PlayTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void walksEightWaysStopsAtWallsAndTheCameraFollows() throws Exception {
		host = new Host();
		host.newGame();
		Object player = host.player();
		int x = Host.num(player, "x"), y = Host.num(player, "y");
		host.press(Host.DOWN);
		host.press(Host.RIGHT);
		Thread.sleep(600);
		// DOWN with RIGHT gives direction 3; UP with LEFT below gives 7.
		assertEquals(3, Host.num(player, "direction"));
		host.release(Host.DOWN);
		host.release(Host.RIGHT);
		assertTrue(Host.num(player, "x") > x && Host.num(player, "y") > y);
		host.press(Host.UP);
		host.press(Host.LEFT);
		Thread.sleep(300);
		assertEquals(7, Host.num(player, "direction"));
		host.release(Host.UP);
		// Holding LEFT alone for 2.5 s is long enough to reach the wall.
		Thread.sleep(2500);
		host.release(Host.LEFT);
		// The stopping x is 8 + 3 = 11.
		assertEquals("stopped by the left wall", 8 + 3, Host.num(player, "x"));
		int camera = host.num("TileMap", "cameraX");
		host.walkTo(150, 76);
		// The walk to x 150 must pull cameraX along by more than 40.
		assertTrue("the camera follows", host.num("TileMap", "cameraX") > camera + 40);
	}
}
