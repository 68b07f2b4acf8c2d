/*
 * Skips to level 5 and takes its timer message so a deadline runs, then opens the pause menu and
 * its objectives page. The test checks that the time spent paused is added back to the deadline.
 * It then shows that the map page scrolls only after the cheat makes the map known.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class PauseTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void statusAndObjectivesPagesGiveThePausedTimeBackAndTheKnownMapScrolls() throws Exception {
		host = new Host();
		host.title();
		host.enterCode();
		host.newGame();
		for (int level = 0; level < 5; level++) {
			host.skipLevel();
		}
		host.timerMessage();
		// A deadline of -1 means no clock, so the wait lasts until the timer message has started
		// one.
		host.until("the clock", 1000, () -> ((Number) host.get("GameMain", "deadline")).longValue() != -1);
		long deadline = ((Number) host.get("GameMain", "deadline")).longValue();
		host.tap(Host.SOFT2);
		assertTrue("the status page", (Boolean) host.get("GameMain", "pauseMenu"));
		host.tap(Host.STAR);
		assertTrue("the objectives page", (Boolean) host.get("GameMain", "showObjectives"));
		// Two seconds spent paused, which the deadline must give back.
		Thread.sleep(2000);
		host.tap(Host.SOFT2);
		assertFalse((Boolean) host.get("GameMain", "pauseMenu"));
		long back = ((Number) host.get("GameMain", "deadline")).longValue() - deadline;
		// The lower bound is the 2000 ms sleep, and the upper bound leaves room for the taps. For
		// example, a paused span of 2150 ms moves the deadline by 2150.
		assertTrue("time given back " + back, back >= 2000 && back < 4000);
		host.tap(Host.SOFT1);
		// Before the cheat, opening the map does not enable scrolling.
		assertFalse("not known yet", (Boolean) host.get("GameMain", "scrollEnabled"));
		host.tap(Host.FIRE);
		host.cheat();
		host.tap(Host.SOFT1);
		assertTrue((Boolean) host.get("GameMain", "scrollEnabled"));
		host.hold(Host.DOWN, 600);
		assertTrue("scrolled", host.num("GameMain", "scrollY") > 0);
	}
}
