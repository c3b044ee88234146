package javax.wireless.messaging;

/**
 * Stand-in for the phone's messaging API (WMA), which no served package has: a message.
 */
public interface Message {
}
