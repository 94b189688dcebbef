import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator's headless launcher, in this JVM: commands and keys
 * go through the screens' own listeners on the emulator's event thread.
 */
final class Phone {
	static void start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "XiangqiMidlet" });
		// the record stores are in memory, so each start is a first run and ends on the gallery
		waitFor(() -> AppMidlet.currentScreen() instanceof javax.microedition.lcdui.Form);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; current screen: " + describe(AppMidlet.currentScreen()));
			}
			Thread.sleep(50);
		}
	}

	static Displayable waitForScreen(Class<?> type) throws Exception {
		waitFor(() -> type.isInstance(AppMidlet.currentScreen()));
		return AppMidlet.currentScreen();
	}

	/**
	 * The text of the alert now shown; a timed one is waited out, since the app reuses one
	 * Alert and the emulator's timer of an earlier showing would close a later one early.
	 */
	static String alertText() throws Exception {
		javax.microedition.lcdui.Alert alert = (javax.microedition.lcdui.Alert) waitForScreen(javax.microedition.lcdui.Alert.class);
		String text = alert.getString();
		if (alert.getTimeout() != javax.microedition.lcdui.Alert.FOREVER) {
			waitFor(() -> AppMidlet.currentScreen() != alert);
		}
		return text;
	}

	static void waitForScreen(Displayable screen) throws Exception {
		waitFor(() -> AppMidlet.currentScreen() == screen);
	}

	static String describe(Displayable d) {
		return d == null ? "null" : d.getClass().getName() + " \"" + d.getTitle() + "\"";
	}

	/** Runs the task on the emulator's event thread and waits for it. */
	static void onEventThread(Runnable task) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] failure = new Throwable[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				done.countDown();
			}
		});
		done.await();
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/** Presses a key on the board. */
	static void key(ChessCanvas canvas, int keyCode) throws Exception {
		onEventThread(() -> canvas.keyPressed(keyCode));
	}

	/** Presses and releases a button of the phone's keypad, the way a person does in the emulator. */
	static void press(String button) throws Exception {
		org.microemu.device.j2se.J2SEInputMethod keypad = (org.microemu.device.j2se.J2SEInputMethod)
				org.microemu.device.DeviceFactory.getDevice().getInputMethod();
		for (Object each : org.microemu.device.DeviceFactory.getDevice().getButtons()) {
			org.microemu.device.j2se.J2SEButton key = (org.microemu.device.j2se.J2SEButton) each;
			if (key.getName().equals(button)) {
				char typed = button.length() == 1 ? button.charAt(0) : 0;
				onEventThread(() -> {
					keypad.buttonPressed(key, typed);
					keypad.buttonReleased(key, typed);
				});
				onEventThread(() -> {}); // after the key's own events
				return;
			}
		}
		throw new AssertionError("no button " + button);
	}

	/** Fires a command of the screen through the screen's own listener. */
	static void command(Displayable screen, Command command) throws Exception {
		Method getter = Displayable.class.getDeclaredMethod("getCommandListener");
		getter.setAccessible(true);
		CommandListener listener = (CommandListener) getter.invoke(screen);
		onEventThread(() -> listener.commandAction(command, screen));
	}

	/** Fires the screen's command that has this label. */
	static void command(Displayable screen, String label) throws Exception {
		Method getter = Displayable.class.getDeclaredMethod("getCommands");
		getter.setAccessible(true);
		for (Object command : (java.util.Vector) getter.invoke(screen)) {
			if (((Command) command).getLabel().equals(label)) {
				command(screen, (Command) command);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + describe(screen));
	}

	/** Picks the entry with this text in an implicit list. */
	static void select(List list, String entry) throws Exception {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				command(list, List.SELECT_COMMAND);
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " in " + describe(list));
	}
}
