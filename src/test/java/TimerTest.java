import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Enters the code and skips to level 5 or 8, taking each timer message on the way. It checks that
 * a 300 s clock is running and sleeps until 2 s remain. On level 5 the bomb text and message 35
 * follow and the level starts again; on level 8 the player dies and the level restarts.
 */
public class TimerTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/** Skips to the level, takes its timer message's choice, and waits out the 300 s clock. */
	private void clockRunsOut(int level) throws Exception {
		host = new Host();
		host.title();
		host.enterCode();
		host.newGame();
		for (int skipped = 0; skipped < level; skipped++) {
			host.skipLevel();
			// The first condition is level 5's message and the second is the target level's. For
			// level 5 both hold at skipped 4, so it is taken once; for level 8 they come at
			// skipped 4 and 7.
			if (skipped == 4 || skipped == level - 1) {
				host.timerMessage();
			}
		}
		long deadline = ((Number) host.get("GameMain", "deadline")).longValue();
		long left = deadline - System.currentTimeMillis();
		// The lower bound leaves 5 s for the skipping and the message to have taken.
		assertTrue("a 300 s clock " + left, left > 295000 && left <= 300000);
		// The sleep stops 2 s early so the level can still be checked as in play before the clock
		// runs out.
		Thread.sleep(left - 2000);
		assertEquals("still in play", level, host.num("GameMain", "level"));
	}

	@Test
	public void level5ShowsTheBombTextThenMessage35() throws Exception {
		clockRunsOut(5);
		host.until("the bomb text", 5000, () -> host.num("GameMain", "bombTimer") > 10);
		host.until("message 35", 5000, () -> host.get("GameResources", "messageText") != null);
		assertTrue(((String) host.get("GameResources", "messageText")).replace('|', ' ').startsWith("The bomb went off"));
		host.tap(Host.SOFT2);
		// A deadline of -1 means the clock is cleared and the level is running again.
		host.until("the level again", 5000, () -> ((Number) host.get("GameMain", "deadline")).longValue() == -1);
		host.play(5);
	}

	@Test
	public void level8KillsThePlayerAndTheLevelRestarts() throws Exception {
		clockRunsOut(8);
		int lives = host.num("GameMain", "lives");
		// Player state 10 is the player being down, which costs a life and sets phase 4.
		host.until("the player down", 5000, () -> Host.num(host.player(), "state") == 10);
		assertEquals(lives - 1, host.num("GameMain", "lives"));
		assertEquals(4, host.num("GameMain", "phase"));
		host.until("the level again", 15000, () -> ((Number) host.get("GameMain", "deadline")).longValue() == -1);
		host.play(8);
	}
}
