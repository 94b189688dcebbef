/*
 * Checks that the main menu's exit command clears the app's started flag and screen stack at once,
 * and that the emulator then drops that MIDlet instance.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void theMainMenusBackCommandEndsTheMidlet() throws Exception {
		Phone.start();
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Phone.command(AppMidlet.mainMenu, AppMidlet.exitCommand);
		assertFalse(AppMidlet.started);
		assertNull(AppMidlet.screenStack);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
