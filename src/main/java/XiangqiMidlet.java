import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone starts; the application itself is AppMidlet.
 */
public final class XiangqiMidlet extends MIDlet {
	private final AppMidlet app = new AppMidlet(this);

	protected final void startApp() throws MIDletStateChangeException {
		this.app.startApp();
	}

	protected final void pauseApp() {
		this.app.shutdown(false);
	}

	protected final void destroyApp(boolean unconditional) {
		this.app.shutdown(true);
	}
}
