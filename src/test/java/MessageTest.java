/*
 * Checks message handling in a new game: the speech bubble at the start, two objective messages,
 * and the hint icon that follows them. A second test scrolls a long south hall message and
 * dismisses it with SOFT2, which fires its choice's event. Messages are read from
 * GameResources.messageText.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class MessageTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/**
	 * Replacing '|' with a space lets the startsWith checks match text that spans those
	 * separators. A null text means no message is open.
	 */
	private String message() throws Exception {
		String text = (String) host.get("GameResources", "messageText");
		return text == null ? null : text.replace('|', ' ');
	}

	@Test
	public void bubbleAtStartThenTheHintIconAfterTheObjectives() throws Exception {
		host = new Host();
		host.newGame();
		// A flashKind of 28 with a running flashTimer is the bubble shown at game start.
		assertEquals("the speech bubble", 28, host.num("GameMain", "flashKind"));
		assertTrue(host.num("GameMain", "flashTimer") > 0);
		host.walkTo(36, 26);
		host.until("objective one", 1000, () -> message() != null);
		// SOFT2 closes the open message, so the next walk is not blocked by it.
		host.tap(Host.SOFT2);
		host.walkTo(68, 36);
		host.walkTo(68, 26);
		// Reaching objectivesLeft 0 here shows that both objectives were counted.
		host.until("objective two", 1000, () -> host.num("GameMain", "objectivesLeft") == 0);
		host.tap(Host.SOFT2);
		assertNull(message());
		// The hint can take up to 30 s to turn up after the objectives.
		host.until("the hint icon", 30000, () -> (Boolean) host.get("GameMain", "hintPending"));
		host.tap(Host.SOFT2);
		assertTrue(message().startsWith("Fire shoots"));
	}

	@Test
	public void longMessageScrollsAndItsChoiceActs() throws Exception {
		host = new Host();
		host.newGame();
		host.enterSouthHall();
		host.walkTo(148, 150);
		// The second, shorter step triggers the message spot the first walk stopped next to.
		host.walkTo(148, 155);
		host.until("the message", 5000, () -> message() != null);
		assertTrue(message().startsWith("Here is the plan"));
		host.until("more below", 1000, () -> (Boolean) host.get("GameResources", "messageAtBottom"));
		// Holding DOWN moves messageScroll below 0, which leaves the text at its top limit.
		host.hold(Host.DOWN, 300);
		assertTrue(host.num("GameResources", "messageScroll") < 0);
		assertTrue((Boolean) host.get("GameResources", "messageAtTop"));
		host.tap(Host.SOFT2);
		assertNull(message());
		assertTrue("the choice's event", (Boolean) host.get("GameMain", "alarmed"));
	}
}
