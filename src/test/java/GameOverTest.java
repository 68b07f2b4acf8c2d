/*
 * Leaves the player at (36, 140) in the south hall until the waves take every life, then checks
 * phase 2, draw stage 6 and the return to the title.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class GameOverTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void noLivesLeftEndsInTheGameOverScreenThenTheTitle() throws Exception {
		host = new Host();
		host.newGame();
		host.enterSouthHall();
		host.walkTo(36, 140);
		host.until("the waves", 200000, () -> (Boolean) host.get("GameMain", "overlayActive"));
		assertEquals(0, host.num("GameMain", "lives"));
		assertEquals(2, host.num("GameMain", "phase"));
		host.until("the game over screen", 10000, () -> host.num("GameMain", "drawStage") == 6);
		host.title();
	}
}
