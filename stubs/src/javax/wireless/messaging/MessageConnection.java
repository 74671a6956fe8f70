/*
 * Stand-in for JSR-120's (Wireless Messaging API) MessageConnection, which the host does not
 * serve: the members SmsSendForm calls (close comes from Connection). PhoneMessageConnection is
 * the phone behind it.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
