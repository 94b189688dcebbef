/*
 * Stand-in for the WMA (JSR-120) API, which no served package provides: only the members
 * that SmsChannel calls.
 */
package javax.wireless.messaging;

public interface MessageListener {
	void notifyIncomingMessage(MessageConnection conn);
}
