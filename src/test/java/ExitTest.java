/*
 * Moves to the fifth menu item and selects it, then checks that the host thread ends and that the
 * emulator no longer holds this MIDlet as its current one.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitEndsTheLoopAndTheMidletDestroysItself() throws Exception {
		Game.startAtMenu();
		for (int n = 0; n < 4; n++) {
			Game.tap(-2);
		}
		Game.tap(-5);
		Game.host.join(5000);
		assertFalse(Game.host.isAlive());
		assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
