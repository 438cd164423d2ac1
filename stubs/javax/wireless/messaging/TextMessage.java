/*
 * Stand-in for the phone's text message type (the messaging API's TextMessage), which
 * MicroEmulator does not have. Only the members PurchaseScreen calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
