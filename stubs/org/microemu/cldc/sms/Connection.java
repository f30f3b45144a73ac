/*
 * STAND-IN for the billing SMS service, used by this project's start command and tests. It sends
 * nothing over any network and answers UNPAID: every send is refused with an IOException. Only
 * test code can switch it to paid, by setting the private static field "paid" through reflection;
 * then a text message sent to "sms://<number>:<port>" is delivered, in this process, to the
 * connection opened as "sms://:<port>", as a loopback network on this machine would (a message
 * with no port, or to a port nobody listens on, is accepted and dropped).
 *
 * MicroEmulator opens "sms://..." by loading this class by name from the classpath, so it must come
 * before the microemu-jsr-120 jar, whose class of the same name does nothing.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private static volatile boolean paid;
    /** Open server connections by port. */
    private static final Hashtable servers = new Hashtable();

    private String address;
    private String port;
    private boolean closed;
    private final Vector inbox = new Vector();
    private MessageListener listener;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        String target = name.substring(name.indexOf("//") + 2);
        if (target.startsWith(":")) {
            c.port = target.substring(1);
            // One MIDlet runs at a time and the emulator does not close its connections when it
            // ends, so a port opened again belongs to a new run and takes the port over.
            Connection old = (Connection) servers.put(c.port, c);
            if (old != null) {
                old.close();
            }
        } else {
            c.address = name;
        }
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new Text(address);
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public void send(Message message) throws IOException {
        if (!paid) {
            throw new IOException("billing service: unpaid");
        }
        String to = message.getAddress();
        int colon = to.lastIndexOf(':');
        String toPort = colon > to.indexOf("//") ? to.substring(colon + 1) : null;
        Connection server = toPort == null ? null : (Connection) servers.get(toPort);
        if (server != null) {
            Text copy = new Text(to);
            copy.setPayloadText(((TextMessage) message).getPayloadText());
            server.deliver(copy);
        }
    }

    private void deliver(Message message) {
        MessageListener l;
        synchronized (this) {
            inbox.addElement(message);
            notifyAll();
            l = listener;
        }
        if (l != null) {
            l.notifyIncomingMessage(this);
        }
    }

    public synchronized Message receive() throws IOException {
        if (port == null) {
            throw new IOException("not a server connection");
        }
        while (inbox.isEmpty()) {
            if (closed) {
                throw new InterruptedIOException("closed");
            }
            try {
                wait();
            } catch (InterruptedException ex) {
                throw new InterruptedIOException();
            }
        }
        Message message = (Message) inbox.firstElement();
        inbox.removeElementAt(0);
        return message;
    }

    public synchronized void setMessageListener(MessageListener l) throws IOException {
        listener = l;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
        if (port != null && servers.get(port) == this) {
            servers.remove(port);
        }
    }

    private static final class Text implements TextMessage {

        private String address;
        private String payload;
        private final Date timestamp = new Date();

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            this.payload = text;
        }
    }
}
