/**
 * Background task: 0 connects the XMPP client, 1 runs the SMS receive loop.
 */
public final class ConnectTask implements Runnable {
	private final int task;

	ConnectTask(int task) {
		this.task = task;
	}

	public final void run() {
		if (this.task == 0) {
			AppMidlet.netHandler.connect();
		} else if (this.task == 1) {
			((SmsChannel) AppMidlet.smsHandler).awaitMessages();
		}
	}
}
