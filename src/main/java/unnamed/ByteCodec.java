package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import multime.MultiME;

/**
 * Unpacks the gzip replies of the news servers (BaseCache.decompress). The suite runs in
 * MicroEmulator on a Java SE VM, whose java.util.zip does the inflating; a CLDC phone has no
 * java.util.zip.
 */
public final class ByteCodec {

    static {
        MultiME.classLoaded("ByteCodec");
    }

    /**
     * Returns the unpacked bytes of gzip data; throws IOException on data that is not gzip or is
     * cut short, and NullPointerException on null.
     */
    public static byte[] decode(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buffer = new byte[1024];
        int read;
        try {
            while ((read = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ByteCodec");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
