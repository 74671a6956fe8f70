/*
 * Stand-in for the phone's SMS sender behind JSR-120's MessageConnection (multime.io.FakeConnector
 * hands it sms:// addresses): send prints "SMS to <number>: <text>" on standard output.
 */
package javax.wireless.messaging;

import java.io.IOException;

public final class PhoneMessageConnection implements MessageConnection {

    private final String url;
    private boolean closed;

    public PhoneMessageConnection(String url) {
        this.url = url;
    }

    public Message newMessage(String type) {
        // Only text messages are made here: the Wireless Messaging API also accepts the binary
        // message type, while this stub throws IllegalArgumentException for it.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type " + type);
        }
        Text message = new Text();
        message.setAddress(url);
        return message;
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        Text text = (Text) message;
        String number = text.address.startsWith("sms://") ? text.address.substring(6) : text.address;
        if (number.length() == 0) {
            throw new IllegalArgumentException("no recipient");
        }
        System.out.println("SMS to " + number + ": " + (text.payload == null ? "" : text.payload));
    }

    public void close() {
        closed = true;
    }

    /** A text message of this phone. */
    static final class Text implements TextMessage {
        String address;
        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
