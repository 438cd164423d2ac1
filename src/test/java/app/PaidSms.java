package app;

import java.io.IOException;

import javax.microedition.io.Connection;

import unnamed.XConnection;
import unnamed.XMessage;

/**
 * The tests' paid answer: once a test sets paid, an "sms://" connection opens and sends. It lives
 * in the MIDlet's class loader, where the game's own XConnection is.
 */
public class PaidSms implements XConnection, XMessage {
    public static boolean paid;
    public static int sent;

    public static Connection open() throws IOException {
        if (!paid)
            throw new IOException("sms not paid");
        return new PaidSms();
    }

    public XMessage newMessage(String type) {
        return this;
    }

    public void setPayloadText(String text) {
    }

    public void send(XMessage message) {
        sent++;
    }

    public void close() {
    }
}
