/*
 * Stand-in for the phone's message connection (the messaging API's MessageConnection), which
 * MicroEmulator does not have. Opened through Connector.open("sms://..."); there is no sms
 * protocol in the emulator, so opening fails and nothing is sent.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
