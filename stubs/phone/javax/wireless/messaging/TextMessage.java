package javax.wireless.messaging;

/**
 * Stand-in for the phone's messaging API (WMA): a text message.
 */
public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
