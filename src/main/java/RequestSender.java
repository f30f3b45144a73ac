import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends text messages through the WMA API, and holds the listener that SmsReceiver hands the
 * replies to.
 */
final class RequestSender {

    private static SmsListener listener;

    static SmsListener getListener() {
        return listener;
    }

    static void setListener(SmsListener l) {
        listener = l;
    }

    /**
     * Sends text to address ("sms://number" or "sms://number:port"); throws when the message is
     * refused.
     */
    static void send(String address, String text) throws IOException {
        MessageConnection conn = (MessageConnection) Connector.open(address);
        try {
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            conn.send(message);
        } finally {
            conn.close();
        }
    }
}
