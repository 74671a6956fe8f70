/*
 * Sends a fixed three-byte payload as one datagram each time the timer runs it, opening a
 * connection through FakeConnector and closing it afterwards. Any failure ends the run quietly; if
 * opening failed, connection is still null and the exception from closing it is swallowed by the
 * inner catch.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

import multime.MultiME;
import multime.io.FakeConnector;

public final class PingTask extends TimerTask {
    private final byte[] payload = new byte[]{17, 19, 21};

    static {
        MultiME.classLoaded("cg");
    }

    public final void run() {
        DatagramConnection connection = null;
        try {
            connection = (DatagramConnection)FakeConnector.open("datagram://host.example:9000");
            Datagram datagram = connection.newDatagram(this.payload, this.payload.length, "datagram://host.example:9000");
            connection.send(datagram);
            connection.close();
        }
        catch (Throwable e) {
            try {
                connection.close();
            } catch (Throwable e1) {
            }
            return;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cg");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
