/*
 * Stand-in for JSR-120's (Wireless Messaging API) TextMessage, which the host does not serve: the
 * member SmsSendForm calls. PhoneMessageConnection is the phone behind it.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String text);
}
