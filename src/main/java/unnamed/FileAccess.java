package unnamed;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.util.Enumeration;

import javax.microedition.io.StreamConnection;

import multime.MultiME;
import multime.io.FakeConnector;

public final class FileAccess {

    static {
        MultiME.classLoaded("cv");
    }

    public static long fileSize = 0L;

    public static Enumeration listRoots() {
        return FileSystemRegistry.listRoots();
    }
    public static Enumeration listFiles(String startDir) {
        try {
            FileConnection fc1 = (FileConnection)
              FakeConnector.open("file:///" + startDir);
            // The listing is taken before the connection is closed on the next line.
            Enumeration files = fc1.list();
            fc1.close();
            return files;
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    public static StreamConnection openConnection(String path,
      boolean allowCreate, boolean truncateExisting) {
        FileConnection fc = null;
        try {
            // Cleared first so a failed open leaves 0 rather than the previous file's size.
            fileSize = 0L;
            fc = (FileConnection)
              FakeConnector.open("file:///" + path);
            // Creation comes before truncation, so a file created here is also empty when
            // truncateExisting is set.
            if (allowCreate && ! fc.exists()) fc.create();
            if (truncateExisting) fc.truncate(0L);
            // Read after any truncation, so a truncated file reports 0.
            fileSize = fc.fileSize();
            return fc;
        } catch (Throwable t) {
            try {
                fc.close();
            } catch (Throwable e) {
            }
            throw sneakyThrow(t);
        }
    }

    // re-runs the static initialisation
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cv");
        fileSize = 0L;
    }

    public static void staticSuperCleaningRoutine() {
        fileSize = 0L;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call, so the compiler needs no throws clause;
        // callers write "throw sneakyThrow(t)" so the branch is seen to end.
        throw (T) thrown;
    }
}
