/*
 * Stand-in for the Siemens file API's FileConnection (com.siemens.mp.io.file, a vendor API the
 * host does not serve): the members unnamed.cv calls, plus the stream methods of
 * StreamConnection. FolderFileConnection is the file system behind it.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {

    /** The names in this directory, sub-directories ending in '/'. */
    Enumeration list() throws IOException;

    boolean exists();

    /** Creates this file, which must not exist yet. */
    void create() throws IOException;

    /** Cuts this file to at most byteOffset bytes. */
    void truncate(long byteOffset) throws IOException;

    /** The file's size in bytes, -1 when it does not exist. */
    long fileSize() throws IOException;
}
