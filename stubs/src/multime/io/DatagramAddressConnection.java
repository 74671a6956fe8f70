/*
 * Part of the MultiME connector stand-in: a datagram connection of the host whose datagrams take
 * their address in the MIDP form "datagram://host:port". The host's datagrams read only
 * "host:port", so the scheme is dropped before the address reaches them.
 */
package multime.io;

import java.io.IOException;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

final class DatagramAddressConnection implements DatagramConnection {

    private final DatagramConnection connection;

    DatagramAddressConnection(DatagramConnection connection) {
        this.connection = connection;
    }

    private static String hostAddress(String address) {
        return address.startsWith("datagram://") ? address.substring(11) : address;
    }

    public int getMaximumLength() throws IOException {
        return connection.getMaximumLength();
    }

    public int getNominalLength() throws IOException {
        return connection.getNominalLength();
    }

    public void send(Datagram datagram) throws IOException {
        connection.send(datagram);
    }

    public void receive(Datagram datagram) throws IOException {
        connection.receive(datagram);
    }

    public Datagram newDatagram(int size) throws IOException {
        return connection.newDatagram(size);
    }

    public Datagram newDatagram(int size, String address) throws IOException {
        return connection.newDatagram(size, hostAddress(address));
    }

    public Datagram newDatagram(byte[] buffer, int size) throws IOException {
        return connection.newDatagram(buffer, size);
    }

    public Datagram newDatagram(byte[] buffer, int size, String address) throws IOException {
        return connection.newDatagram(buffer, size, hostAddress(address));
    }

    public void close() throws IOException {
        connection.close();
    }
}
