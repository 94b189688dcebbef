/*
 * Starts the app from nothing and checks that a Help form is shown on a first run, with the main
 * menu titled Chinese Chess kept on the screen stack below it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheMainMenuThenTheGalleryOnAFirstRun() throws Exception {
		Phone.start();
		Form gallery = (Form) Phone.waitForScreen(Form.class);
		assertEquals("Help", gallery.getTitle());
		assertEquals("Chinese Chess", AppMidlet.mainMenu.getTitle());
		assertTrue(AppMidlet.isInStack(AppMidlet.mainMenu));
	}
}
