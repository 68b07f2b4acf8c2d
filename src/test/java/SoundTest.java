/*
 * Counts vibrations by wrapping the emulator's Device in a proxy, then switches one option from
 * the title menu before starting a game and shooting. With vibration on, the shot, pickup and door
 * each put their track into currentTrack, pendingTrack or queuedTrack. With music off no track
 * moves from the title's, and no vibration happens.
 */
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.*;

public class SoundTest {
	private Host host;
	/**
	 * Raised from the proxy's handler on every vibrate call.
	 */
	private int vibrations;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/** Counts the vibrations the game asks the host's device for. */
	private void countVibrations() {
		Device device = DeviceFactory.getDevice();
		// Every call goes on to the device that was there before, so only the vibrate count is
		// added.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate")) {
						vibrations++;
					}
					return method.invoke(device, args);
				}));
	}

	/** Switches the option at the given entry of the options menu, then starts a game and shoots. */
	private void switchOptionThenShoot(int entry) throws Exception {
		// The proxy is installed after the Host is made and before the title shows, so vibrations
		// from the game's start are counted too.
		host = new Host();
		countVibrations();
		host.title();
		// RIGHT then FIRE opens the options menu; entry 0 is the music switch and entry 1 the
		// vibration switch, as in the title tests.
		host.tap(Host.RIGHT);
		host.tap(Host.FIRE);
		for (int i = 0; i < entry; i++) {
			host.tap(Host.RIGHT);
		}
		host.tap(Host.FIRE);
		// SOFT2 leaves the options and LEFT moves the cursor back to the first title entry before
		// the game starts.
		host.tap(Host.SOFT2);
		host.tap(Host.LEFT);
		host.newGame();
		host.tap(Host.FIRE);
	}

	@Test
	public void shotsPickupsAndDoorsQueueTheirSoundsAndVibrateWhenOn() throws Exception {
		switchOptionThenShoot(1);
		host.until("the shot's sound", 2000, () -> host.num("GameResources", "currentTrack") == 1);
		assertTrue("vibration on", vibrations > 0);
		host.walkTo(52, 80);
		host.walkTo(52, 88);
		assertEquals("the pickup's sound", 3, host.num("GameResources", "pendingTrack"));
		host.walkTo(60, 98);
		// Holding DOWN pushes the player into the door below.
		host.hold(Host.DOWN, 600);
		assertEquals("the door's sound", 6, host.num("GameResources", "queuedTrack"));
	}

	@Test
	public void noSoundsWithMusicOffAndNoVibrationWhenOff() throws Exception {
		switchOptionThenShoot(0);
		// With no track to wait on, the shot is confirmed through shotsFired.
		host.until("the shot", 2000, () -> host.num("GameMain", "shotsFired") == 1);
		host.walkTo(52, 80);
		host.walkTo(52, 88);
		assertEquals("the title music the last", 0, host.num("GameResources", "currentTrack"));
		assertEquals(-1, host.num("GameResources", "pendingTrack"));
		assertEquals(0, vibrations);
	}
}
