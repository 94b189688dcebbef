/*
 * Stand-in for the WMA (JSR-120) API, which no served package provides: only the members
 * that SmsChannel calls. The loopback SMS network behind it is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {
	String getAddress();

	void setAddress(String address);
}
