/*
 * Drives the title menu: cursor movement and its left limit, choosing with FIRE or SOFT1 and going
 * back with SOFT2. It also covers the options stored across a restart, the help text's scroll
 * arrows, the about text ending with the version, and the goodbye screen before the MIDlet ends.
 * Every test builds its Host through entry, which decides whether stored records survive.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class TitleTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/** Starts the game and moves right to the title entry at index. */
	private void entry(boolean keepRecords, int index) throws Exception {
		// keepRecords is passed to the Host; only the restart in the options test sets it.
		host = new Host(keepRecords);
		host.title();
		for (int i = 0; i < index; i++) {
			host.tap(Host.RIGHT);
		}
	}

	@Test
	public void arrowsMoveFireAndLeftSoftChooseRightSoftGoesBack() throws Exception {
		entry(false, 1);
		assertEquals(1, host.num("GameResources", "cursorIndex"));
		host.tap(Host.LEFT);
		assertEquals(0, host.num("GameResources", "cursorIndex"));
		host.tap(Host.LEFT);
		// A second LEFT at index 0 leaves the cursor at 0.
		assertEquals(0, host.num("GameResources", "cursorIndex"));
		host.tap(Host.RIGHT);
		host.tap(Host.FIRE);
		// The cursor is back on index 1 here, and FIRE on it gives menuIndex 2.
		assertEquals(2, host.num("GameResources", "menuIndex"));
		host.tap(Host.SOFT2);
		assertEquals(0, host.num("GameResources", "menuIndex"));
		host.tap(Host.RIGHT);
		host.tap(Host.RIGHT);
		host.tap(Host.SOFT1);
		// After SOFT2 the cursor is still on 1, so two RIGHT taps put it on 3, and SOFT1 chooses
		// it as FIRE does, giving menuIndex 4.
		assertEquals(4, host.num("GameResources", "menuIndex"));
	}

	@Test
	public void optionsAreStoredAndReadBackAtTheNextStart() throws Exception {
		entry(false, 1);
		host.tap(Host.FIRE);
		// The second FIRE is the first option, music, which switches off and clears pendingTrack.
		host.tap(Host.FIRE);
		assertEquals("music off", 1, host.num("GameResources", "musicFlag"));
		assertEquals(-1, host.num("GameResources", "pendingTrack"));
		host.tap(Host.RIGHT);
		host.tap(Host.FIRE);
		assertEquals("vibration on", 0, host.num("GameResources", "vibrateFlag"));
		host.tap(Host.FIRE);
		assertEquals("vibration off", 1, host.num("GameResources", "vibrateFlag"));
		// A third press on vibration sets it back to 0, and that is the value the restart must
		// read.
		host.tap(Host.FIRE);
		// Stopping first makes the next Host start anew, and only keepRecords carries the options
		// over.
		host.stop();
		entry(true, 0);
		assertEquals(1, host.num("GameResources", "musicFlag"));
		assertEquals(0, host.num("GameResources", "vibrateFlag"));
		// With musicFlag 1 read back, the title never starts a track.
		assertEquals("no title music with music off", -1, host.num("GameResources", "currentTrack"));
	}

	@Test
	public void helpScrollsWithItsArrows() throws Exception {
		entry(false, 2);
		host.tap(Host.FIRE);
		host.until("the down arrow", 1000, () -> (Boolean) host.get("GameResources", "showDownArrow"));
		assertFalse((Boolean) host.get("GameResources", "showUpArrow"));
		host.hold(Host.DOWN, 400);
		// Scrolling down makes scrollOffset negative; holding UP for longer returns it to 0, which
		// hides the up arrow again.
		assertTrue(host.num("GameResources", "scrollOffset") < 0);
		assertTrue((Boolean) host.get("GameResources", "showUpArrow"));
		host.hold(Host.UP, 1500);
		assertEquals(0, host.num("GameResources", "scrollOffset"));
		assertFalse((Boolean) host.get("GameResources", "showUpArrow"));
	}

	@Test
	public void aboutEndsWithTheMidletVersion() throws Exception {
		entry(false, 3);
		host.tap(Host.FIRE);
		assertEquals(3, host.num("GameResources", "menuIndex"));
		// Runs of '|' and spaces are collapsed so the text can be compared with the sentence as
		// one line.
		String about = ((String) host.get("GameResources", "choiceLabel")).replaceAll("[| ]+", " ").trim();
		// The expected version comes from the game.version system property.
		assertTrue(about, about.endsWith("made by the game developers. v" + System.getProperty("game.version")));
	}

	@Test
	public void exitShowsTheGoodbyeScreenThenTheMidletEnds() throws Exception {
		entry(false, 4);
		MIDlet game = host.midlet;
		host.tap(Host.FIRE);
		host.until("the goodbye screen", 2000, () -> host.num("GameMain", "drawStage") == 7);
		long shown = System.currentTimeMillis();
		host.until("the MIDlet to end", 8000, () -> MIDletBridge.getCurrentMIDlet() != game);
		// The goodbye screen must stay at least 4.5 s before the MIDlet is replaced.
		assertTrue(System.currentTimeMillis() - shown >= 4500);
	}
}
