import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Watches GameMain.stage from the start until it reaches 4 and records each change as a digit. The
 * stages must run 0 to 4 in order. The logo's fade must stop between 0 and fadeTarget, and the
 * title music must be track 0 with its Player started.
 */
public class StartTest {
	@Test
	public void logoRevealThenSplashesThenTitleWithMusic() throws Exception {
		Host host = new Host();
		try {
			StringBuilder stages = new StringBuilder();
			host.until("the title", 15000, () -> {
				char stage = (char) ('0' + host.num("GameMain", "stage"));
				// Only changes are appended, so a stage seen on many polls adds one digit.
				if (stages.length() == 0 || stages.charAt(stages.length() - 1) != stage) {
					stages.append(stage);
				}
				return stage == '4';
			});
			assertEquals("01234", stages.toString());
			int reveal = host.num("GameMain", "fadeLevel");
			// The fade must have started and must not pass its target.
			assertTrue("logo revealed " + reveal, reveal > 0 && reveal <= host.num("GameMain", "fadeTarget"));
			host.until("the title music", 2000, () -> host.num("GameResources", "currentTrack") == 0);
			Player music = ((Player[]) host.get("GameResources", "players"))[0];
			assertEquals(Player.STARTED, music.getState());
		} finally {
			host.stop();
		}
	}
}
