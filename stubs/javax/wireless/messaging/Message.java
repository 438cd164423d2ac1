/*
 * Stand-in for the messaging API's Message, the type MessageConnection makes and sends, which
 * MicroEmulator does not have.
 */
package javax.wireless.messaging;

public interface Message {
}
