/*
 * Frees the start room's hostage after its first message. A pound hold starts talking and fills
 * the bar, letting go stops it, and a long hold lowers hostagesLeft by one, shows flash 74 and
 * takes the hostage away.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

public class HostageTest {
	private Host host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void firstMessageThenHoldPoundToFreeTheHostage() throws Exception {
		host = new Host();
		host.newGame();
		host.walkTo(108, 56);
		host.until("message 0", 3000, () -> host.get("GameResources", "messageText") != null);
		assertTrue(((String) host.get("GameResources", "messageText")).replace('|', ' ').startsWith("A hostage!"));
		host.tap(Host.SOFT2);
		host.walkTo(108, 38);
		Object hostage = host.actor(15);
		host.press(Host.POUND);
		host.until("talking", 1000, () -> (Boolean) host.get("GameMain", "isTalking"));
		// Holding half a second gives the bar time to rise past 5.
		Thread.sleep(500);
		assertTrue(host.num("GameMain", "barValue") > 5);
		host.release(Host.POUND);
		host.until("letting go stops", 1000, () -> !(Boolean) host.get("GameMain", "isTalking"));
		// The baseline for the freeing hold that follows.
		int left = host.num("GameMain", "hostagesLeft");
		host.press(Host.POUND);
		host.until("the hostage freed", 10000, () -> host.num("GameMain", "hostagesLeft") == left - 1);
		host.release(Host.POUND);
		assertEquals(74, host.num("GameMain", "flashKind"));
		// Gone means the slot holds another actor, changed type, or is inactive.
		assertFalse(host.actor(15) == hostage && Host.num(hostage, "typeCode") == 15
				&& (Boolean) hostage.getClass().getField("active").get(hostage));
	}
}
