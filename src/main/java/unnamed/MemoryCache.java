package unnamed;

import java.util.Calendar;
import java.util.Vector;

import multime.MultiME;

/**
 * In-memory cache. Each entry is one array: the key and 9 header bytes from writeHeader, then the
 * value. Key "abc" with a 5-byte value makes 17 bytes, with the value at offset 12.
 */
final public class MemoryCache extends BaseCache {

    static {
        MultiME.classLoaded("cs");
    }

    private Vector entries;

    /**
     * Compute the size of stored data in bytes
     * @return size in bytes
     */
    public final synchronized long getSize() {
        long size = 0L;
        for (int i = entries.size() - 1; i >=0; i--) {
            byte[] buffer;
            if ((buffer = (byte[]) entries.elementAt(i)) != null) size += buffer.length;
        }
        return size;
    }
    /**
     * Get the free memory, in bytes
     * @return size in bytes
     */
    public final long getAvailableSize() {
        // This is the heap's free memory, not a store quota.
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Open the store
     */
    public final void openStore() {
        // Must run before any other method; closeStore sets entries to null.
        entries = new Vector();
    }

    /**
     * Close the store
     */
    public final void closeStore() {
        entries.removeAllElements();
        entries = null;
    }

    /**
     * Get data from the cache
     * @param key The key to get the value of
     * @param checkExpiryOnly If true, a valid item is removed instead of returned
     * @return Cached data, null if not found
     */
    public final synchronized byte[] getCached(String key, boolean checkExpiryOnly) {
        byte[] item = null;
        int len = entries.size();
        // The search goes newest first, so the latest put for a key wins. Older duplicates stay
        // until they expire or a checkExpiryOnly call removes them.
        for (int i = len - 1; i >= 0; i--) {
            item = (byte[]) entries.elementAt(i);
            String storedKey = readKey(item);
            if (key.compareTo(storedKey) == 0) {
                long now = Calendar.getInstance().getTime().getTime(),
                  time = readTimestamp(item, storedKey);
                // 30 expiry minutes add 1,800,000 ms. An entry whose expiry equals now is already
                // expired.
                long expiry = time + expiryMinutes * 60000L;
                if (expiry <= now) {
                    entries.removeElementAt(i);
                    return null;
                } else if (checkExpiryOnly) {
                    entries.removeElementAt(i);
                    return null;
                }
                else {
                    // The key matched, so key.length() equals the stored key's length and the
                    // value starts at key length + 9.
                    byte[] result = new byte[item.length - 9 - key.length()];
                    System.arraycopy(item, key.length() + 9, result, 0, item.length - 9 - key.length());
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Put data into the cache
     * @param key The key to set the value of
     * @param value What to store as a value
     */
    public final synchronized void putCached(String key, byte[] value) {
        byte[] item = new byte[key.length() + 1 + 8 + value.length];
        writeHeader(item, key);
        System.arraycopy(value, 0, item, key.length() + 9, value.length);
        entries.addElement(item);
    }

    /**
     * Removes all cached items
     */
    public final synchronized void deleteStore() {
        entries.removeAllElements();
    }

    /**
     * Removes all expired cached items
     */
    public final synchronized void removeExpired() {
        int len = entries.size();
        byte[] temp;
        long now = Calendar.getInstance().getTime().getTime(),
          time, expiry;
        // Walking backwards keeps removals from shifting indexes still to be visited.
        for (int i = len - 1; i >= 0; i--) {
            temp = (byte[]) entries.elementAt(i);
            String storedKey = readKey(temp);
            time = readTimestamp(temp, storedKey);
            expiry = time + expiryMinutes * 60000L;
            if (expiry <= now) entries.removeElementAt(i); // free memory directly
        }
        // Releases the spare capacity left by the removals.
        entries.trimToSize();
    }

    // re-runs the static initialisation
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cs");
    }

    public static void staticSuperCleaningRoutine() {}
}
