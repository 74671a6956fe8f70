/*
 * Stand-in for MultiME's connector: hands sms:// addresses to the stand-in phone of
 * javax.wireless.messaging, file:// addresses to the stand-in of com.siemens.mp.io.file, and each
 * other address on to the host's Connector (datagram connections through
 * DatagramAddressConnection).
 */
package multime.io;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.DatagramConnection;
import javax.wireless.messaging.PhoneMessageConnection;

import com.siemens.mp.io.file.FolderFileConnection;

public final class FakeConnector {

    private FakeConnector() {
    }

    public static Connection open(String url) throws IOException {
        return open(url, Connector.READ_WRITE);
    }

    public static Connection open(String url, int mode) throws IOException {
        if (url.startsWith("sms://")) {
            return new PhoneMessageConnection(url);
        }
        if (url.startsWith("file://")) {
            return new FolderFileConnection(url);
        }
        if (url.startsWith("datagram://")) {
            return new DatagramAddressConnection((DatagramConnection) Connector.open(url, mode));
        }
        return Connector.open(url, mode);
    }
}
