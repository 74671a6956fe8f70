/*
 * Stand-in for the phone's file system behind the Siemens file API's FileConnection
 * (multime.io.FakeConnector hands it file:// addresses): "file:///ROOT/PATH" is the file
 * ROOT/PATH inside the folder named by the system property phone.file.root
 * (e.g. -Dphone.file.root=/tmp/phone, whose folder "0:" is then the root "0:/").
 */
package com.siemens.mp.io.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public final class FolderFileConnection implements FileConnection {

    /** The system property naming the folder the phone's roots are in. */
    public static final String ROOT_PROPERTY = "phone.file.root";

    private final File file;
    private boolean closed;

    public FolderFileConnection(String url) throws IOException {
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null) {
            throw new IOException("no file system: set -D" + ROOT_PROPERTY + "=FOLDER");
        }
        if (!url.startsWith("file:///")) {
            throw new IllegalArgumentException("not a file:/// address: " + url);
        }
        File base = new File(root).getCanonicalFile();
        file = new File(base, url.substring(8)).getCanonicalFile();
        if (!file.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IllegalArgumentException("outside the roots: " + url);
        }
    }

    public Enumeration list() throws IOException {
        String[] names = open().list();
        if (names == null) {
            throw new IOException("not a directory: " + file);
        }
        Arrays.sort(names);
        Vector list = new Vector();
        for (int i = 0; i < names.length; i++) {
            list.addElement(new File(file, names[i]).isDirectory() ? names[i] + "/" : names[i]);
        }
        return list.elements();
    }

    public boolean exists() {
        return file.exists();
    }

    public void create() throws IOException {
        if (!open().createNewFile()) {
            throw new IOException("exists already: " + file);
        }
    }

    public void truncate(long byteOffset) throws IOException {
        if (!open().isFile()) {
            throw new IOException("no such file: " + file);
        }
        RandomAccessFile data = new RandomAccessFile(file, "rw");
        try {
            if (data.length() > byteOffset) {
                data.setLength(byteOffset);
            }
        } finally {
            data.close();
        }
    }

    public long fileSize() throws IOException {
        if (open().isDirectory()) {
            throw new IOException("a directory: " + file);
        }
        return file.isFile() ? file.length() : -1;
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(open());
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    /** Writes from the start of the file, keeping what lies past the bytes written. */
    public OutputStream openOutputStream() throws IOException {
        return Channels.newOutputStream(new RandomAccessFile(open(), "rw").getChannel());
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
        closed = true;
    }

    private File open() throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        return file;
    }
}
