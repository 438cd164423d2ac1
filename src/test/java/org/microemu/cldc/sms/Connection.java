package org.microemu.cldc.sms;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.microemu.MIDletBridge;
import org.microemu.cldc.ClosedConnection;

/**
 * MicroEmulator looks the "sms" protocol up as this class (tests only). It hands on to
 * app.PaidSms in the MIDlet's class loader, which answers unpaid unless a test set it paid.
 */
public class Connection implements ClosedConnection {
    public javax.microedition.io.Connection open(String name) throws IOException {
        try {
            ClassLoader midlet = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            return (javax.microedition.io.Connection) midlet.loadClass("app.PaidSms").getMethod("open").invoke(null);
        } catch (InvocationTargetException e) {
            throw (IOException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
