package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the JSR-120 (Wireless Messaging API) interface, which MicroEmulator does not ship;
 * only the members the purchase screen calls. The emulator has no sms protocol, so
 * Connector.open("sms://...") fails and no message is ever sent: every purchase stays unpaid.
 */
public interface MessageConnection extends Connection {

	void setMessageListener(MessageListener listener) throws IOException;

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
