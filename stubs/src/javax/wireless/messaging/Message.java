/*
 * Stand-in for JSR-120's (Wireless Messaging API) Message, which the host does not serve: the
 * member SmsSendForm calls. PhoneMessageConnection is the phone behind it.
 */
package javax.wireless.messaging;

public interface Message {

    /** The recipient, e.g. "sms://+15550100". */
    void setAddress(String address);
}
