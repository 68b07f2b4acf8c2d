import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Picks up two throwables, quick-throws one with key 0 at the dummy, and waits for the burst to
 * down it. Free aim is then entered, moved and cancelled without using a throwable, and entered
 * again to throw the last one with FIRE. Each burst must start the map shake and play or queue
 * track 2.
 */
public class ThrowTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/** Waits for a burst and checks its shake and its sound, played or queued. */
	private void burst() throws Exception {
		host.until("a burst", 3000, () -> host.num("TileMap", "shakeTimer") > 0);
		// The track may be queued behind another sound instead of playing at once.
		host.until("its sound", 1000, () -> host.num("GameResources", "currentTrack") == 2
				|| host.num("GameResources", "pendingTrack") == 2);
	}

	/** Holds key 0 over 16 frames, until the player aims freely, then lets go. */
	private void aim() throws Exception {
		// State 5 is the free aim this helper waits for.
		host.holdUntil('0', "free aim", 5000, () -> Host.num(host.player(), "state") == 5);
	}

	@Test
	public void quickThrowFreeAimAndCancelAndTheBurstHurts() throws Exception {
		host = new Host();
		host.newGame();
		host.walkTo(68, 88);
		host.until("the throwables", 1000, () -> host.num("GameMain", "throwables") == 2);
		// SOFT2 closes the throwables message that the pickup opens.
		host.tap(Host.SOFT2);
		host.walkTo(100, 60);
		// Tapping RIGHT faces the dummy, as in the shoot test.
		host.tap(Host.RIGHT);
		Object dummy = host.actor(39);
		// A quick tap of key 0 throws at once, taking throwables from 2 to 1.
		host.tap('0');
		host.until("the thrown actor", 1000, () -> host.num("GameMain", "throwables") == 1);
		burst();
		host.until("the dummy hurt by the burst", 2000, () -> (Host.num(dummy, "flags") & 64) != 0);
		aim();
		assertEquals("free aim after letting go", 5, Host.num(host.player(), "state"));
		int aim = host.num("GameMain", "targetX");
		host.hold(Host.DOWN, 500);
		// Holding DOWN moves the aim below y 60.
		assertTrue(host.num("GameMain", "targetY") > 60);
		host.tap('0');
		assertEquals("cancelled", 0, Host.num(host.player(), "state"));
		// Cancelling keeps the throwable.
		assertEquals(1, host.num("GameMain", "throwables"));
		aim();
		host.hold(Host.RIGHT, 400);
		assertTrue(host.num("GameMain", "targetX") > aim);
		host.tap(Host.FIRE);
		host.until("the aimed throw", 1000, () -> host.num("GameMain", "throwables") == 0);
		burst();
	}
}
