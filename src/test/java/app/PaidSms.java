package app;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The tests' paid answer: once a test sets paid, an "sms://" connection opens and sends. It lives
 * in the MIDlet's class loader, where the game's own MessageConnection is.
 */
public class PaidSms implements MessageConnection, TextMessage {
    public static boolean paid;
    public static int sent;

    public static Connection open() throws IOException {
        if (!paid)
            throw new IOException("sms not paid");
        return new PaidSms();
    }

    public Message newMessage(String type) {
        return this;
    }

    public void setPayloadText(String text) {
    }

    public void send(Message message) {
        sent++;
    }

    public void close() {
    }
}
