package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS service (a device), which MicroEmulator opens for sms://
 * addresses. It records and prints every message it sends. A message to a short code (five
 * digits or fewer) is a paid one: billing answers unpaid and the send fails, unless a test lets
 * paid messages through.
 */
public final class Connection implements ClosedConnection, MessageConnection {
    /** What was sent, as "number: text", or "number:port: text" to an application port. */
    public static final Vector sent = new Vector();
    private static boolean paidAllowed = false;
    private String number, address;

    /** For tests only: lets paid messages be delivered. */
    public static void allowPaid(boolean allowed) {
        paidAllowed = allowed;
    }

    public final javax.microedition.io.Connection open(String name) {
        Connection c = new Connection();
        String address = name.substring("sms://".length());
        c.number = address.indexOf(':') >= 0 ? address.substring(0, address.indexOf(':')) : address;
        c.address = address;
        return c;
    }

    /**
     * Type ignored; WMA gives a binary message for "binary".
     */
    public final Message newMessage(String type) {
        return new Text();
    }

    public final void send(Message message) throws IOException {
        if (this.number.length() <= 5 && !paidAllowed) {
            throw new IOException("unpaid");
        }
        String line = this.address + ": " + ((TextMessage) message).getPayloadText();
        sent.addElement(line);
        System.out.println("SMS to " + line);
    }

    /**
     * Throws at once; WMA receive blocks until a message arrives.
     */
    public final Message receive() throws IOException {
        throw new IOException("no messages");
    }

    public final void close() {
    }

    private static final class Text implements TextMessage {
        private String text;

        public String getPayloadText() {
            return this.text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
