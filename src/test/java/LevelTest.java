/*
 * Plays the whole game through with the code entered. Exit is refused until the two terminal
 * objectives are done, then each level ends with a kept score of at least 70. The last level has
 * the boss, and beating it leads to the end screen. Scores are read by index from levelScores, and
 * levels are reached by cheat and exit.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class LevelTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void exitRefusesUntilTheObjectivesThenEachLevelEndsAndTheBossEndsTheGame() throws Exception {
		host = new Host();
		host.title();
		host.enterCode();
		host.newGame();
		host.exit();
		// A flashKind of 46 is what the test takes as the exit refusal.
		host.until("the refusal", 1000, () -> host.num("GameMain", "flashKind") == 46);
		host.terminals();
		// Both low bits of statusFlags are set once the terminals are done, so masking with 3 must
		// give 3.
		assertEquals(3, host.num("GameMain", "statusFlags") & 3);
		host.exit();
		host.until("the vignette", 1000, () -> host.num("GameMain", "countdown") > 0);
		host.play(1);
		assertEquals(1, host.num("GameResources", "lastLevel"));
		assertTrue("the score kept", ((byte[]) host.get("GameResources", "levelScores"))[0] >= 70);
		// After each pass, levelScores[level] holds the score of the level just left, following
		// the levelScores[0] check made after level 0.
		for (int level = 1; level <= 8; level++) {
			// Levels 5 and 8 get their timer message taken before the cheat, as in the timer
			// tests.
			if (level == 5 || level == 8) {
				host.timerMessage();
			}
			host.cheat();
			host.exit();
			host.play(level + 1);
			assertEquals(level + 1, host.num("GameResources", "lastLevel"));
			assertTrue(((byte[]) host.get("GameResources", "levelScores"))[level] >= 70);
		}
		// The walk, the push right and the second walk lead into the boss area, where actor 13
		// appears.
		host.cheat();
		host.walkTo(176, 28);
		host.hold(Host.RIGHT, 600);
		host.walkTo(240, 40);
		host.until("the boss", 3000, () -> host.actor(13) != null);
		Object boss = host.actor(13);
		// The fight gets 60 s of wall-clock time, checked on every round.
		long end = System.currentTimeMillis() + 60000;
		while ((Host.num(boss, "flags") & 64) == 0) {
			assertTrue("the boss still up", System.currentTimeMillis() < end);
			// Stands 40 px left of the boss, clamped into x 200..340 and y 20..200. For example, a
			// boss at (300, 250) sends the player to (260, 200).
			host.walkTo(Math.max(200, Math.min(340, Host.num(boss, "x") - 40)), Math.max(20, Math.min(200, Host.num(boss, "y"))));
			host.tap(Host.RIGHT);
			host.tap('0');
			Thread.sleep(1500);
		}
		// The end screen is drawStage 6 together with phase 6.
		host.until("the end screen", 10000, () -> host.num("GameMain", "drawStage") == 6 && host.num("GameMain", "phase") == 6);
		assertTrue(((byte[]) host.get("GameResources", "levelScores"))[9] >= 70);
		host.title();
	}
}
