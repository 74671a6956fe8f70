/*
 * Stand-in for the Siemens file API's FileSystemRegistry (com.siemens.mp.io.file, a vendor API the
 * host does not serve): listRoots, as unnamed.cv calls it. The roots are the folders inside the
 * folder named by the system property phone.file.root (see FolderFileConnection).
 */
package com.siemens.mp.io.file;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public final class FileSystemRegistry {

    private FileSystemRegistry() {
    }

    /** The root names, e.g. "0:/", one for each folder inside the root folder; none without it. */
    public static Enumeration listRoots() {
        Vector roots = new Vector();
        String root = System.getProperty(FolderFileConnection.ROOT_PROPERTY);
        File[] folders = root == null ? null : new File(root).listFiles();
        if (folders != null) {
            Arrays.sort(folders);
            for (int i = 0; i < folders.length; i++) {
                if (folders[i].isDirectory()) {
                    roots.addElement(folders[i].getName() + "/");
                }
            }
        }
        return roots.elements();
    }
}
