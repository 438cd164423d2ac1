/*
 * Stand-in for the phone's message connection (the messaging API's MessageConnection), which
 * MicroEmulator does not have. Opened through Connector.open("sms://..."); there is no sms
 * protocol in the emulator, so opening fails and nothing is sent.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface XConnection extends Connection {
    String TEXT_MESSAGE = "text";

    XMessage newMessage(String type);

    void send(XMessage message) throws IOException;
}
