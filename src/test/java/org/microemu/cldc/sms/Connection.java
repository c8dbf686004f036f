package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Test-only "sms" protocol for MicroEmulator, which looks this class up by name. Unless a test sets
 * paid, the protocol is absent as in the plain emulator; with paid set, every text message sends.
 */
public class Connection implements ConnectionImplementation, MessageConnection, TextMessage {
	public static boolean paid;
	public static int sent;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (!paid) {
			throw new ConnectionNotFoundException(name);
		}
		return this;
	}

	public void setMessageListener(MessageListener listener) {
	}

	public Message newMessage(String type) {
		return this;
	}

	public void send(Message message) {
		sent++;
	}

	public void close() {
	}

	public void setAddress(String address) {
	}

	public void setPayloadText(String text) {
	}
}
