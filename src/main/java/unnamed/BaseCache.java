/*
 * Returns the bytes behind a URL, taking them from a cache when it can and downloading them over
 * HTTP when it must. getOrFetch asks getCached first. On a miss it calls download and hands any
 * body it gets to putCached, then decodes the result if asked. In this class the store hooks do
 * nothing and getCached returns null, so every load downloads; a subclass overrides the hooks with
 * a real store. writeHeader, readKey and readTimestamp define the record header: key bytes, a zero
 * byte, then an eight-byte millisecond timestamp, low byte first.
 */
package unnamed;

import PrileVex.CNewsViewApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.HttpConnection;

import multime.MultiME;
import multime.io.FakeConnector;

public class BaseCache {

	static {
		MultiME.classLoaded("bk");
	}

	/**
	 * Set by each getOrFetch: true when the data came from getCached, false after a download
	 * attempt, even one that returned null.
	 */
	public boolean fromCache = false;

	/**
	 * Running total of body bytes from successful downloads on this instance; nothing here resets
	 * it.
	 */
	public long bytesDownloaded;

	public byte buffer[] = new byte[1024];
	/**
	 * Entry lifetime in minutes, used by the subclass expiry checks; 60 gives 3,600,000 ms.
	 */
	public int expiryMinutes = 60;

	public long getSize() {
		return 0;
	}

	public long getAvailableSize() {
		return 0;
	}

	public void closeStore() {}

	public synchronized void deleteStore() {}

	public synchronized void removeExpired() {}

	public void openStore() {}

	/**
	 * Contract for overrides: return the stored payload for key, or null on a miss; null here
	 * makes every load download.
	 */
	public synchronized byte[] getCached(String key, boolean remove) { return null; }

	public synchronized void putCached(String key, byte[] data) {}

	public BaseCache() {
		// Runs the overriding openStore before any subclass constructor body runs.
		openStore();
	}

	/**
	 * A valid cached copy is preferred, because skipCached is passed as false.
	 */
	public final synchronized byte[] load(String url, boolean unzip)
	{
		return getOrFetch(url, unzip, false);
	}

	public final synchronized byte[] getOrFetch(String url, boolean unzip, boolean skipCached) {
		byte[] data = null;
		// With skipCached set, the cached copy is skipped, but a fresh download is still stored.
		if (!skipCached) data = getCached(url, false);
		if (data == null) {
			data = download(url);
			this.fromCache = false;
			if (data != null) {
				putCached(url, data);
			}
		} else {
			this.fromCache = true;
		}

		// Decoding runs on cached and downloaded bytes alike, because the cache stores the raw
		// downloaded body; a decode failure turns the result into null.
		if (data != null && unzip) {
			data = decompress(data);
		}

		return data;
	}

	/**
	 * Any exception from ByteCodec.decode becomes null, so callers see a bad body and a missing
	 * one the same way.
	 */
	public static byte[] decompress(byte[] data) {
		try {
			return ByteCodec.decode(data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Gives the body only for HTTP 200; any other status or any Throwable along the way gives
	 * null.
	 */
	public final byte[] download(String url) {
		HttpConnection connection = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;

		byte result[] = null;

		try {
			connection = (HttpConnection)FakeConnector.open(url);
			int code = connection.getResponseCode();
			if (code == HttpConnection.HTTP_OK) {
				in = connection.openInputStream();
				out = new ByteArrayOutputStream();

				// its own chunk, as downloads of one cache may run on several threads
				byte chunk[] = new byte[1024];
				int read = 0;
				while ((read = in.read(chunk, 0, chunk.length)) > 0) {
					out.write(chunk, 0, read);
				}

				result = out.toByteArray();
				// the bytes read count, as a reply may give no length (-1)
				bytesDownloaded += result.length;
				// The stored total is a decimal string defaulting to "0"; if it doesn't parse, the
				// catch swallows the error, the total stays as it was, and the body already in
				// result is still returned.
				int totalBytes = Integer.parseInt(SettingsStore.getValue("totalBytes", "0"));
				totalBytes+=result.length;
				CNewsViewApp.settings.setValue("totalBytes", Integer.toString(totalBytes));
			}
		} catch (Throwable e) {
			
		} finally {
			try {
				if (connection != null) connection.close();
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e2) {
				
			}
		}
		
		return result;
	}

	/**
	 * b needs key.length() + 9 bytes. Each char is stored as its low byte, so only keys of chars
	 * below 256 read back unchanged.
	 */
	public static void writeHeader(byte[] b, String key) {
		final int klen = key.length();
		for (int i = 0; i < klen; i++) {
			b[i] = (byte)key.charAt(i);
		}

		b[klen] = 0;
		long time = Calendar.getInstance().getTime().getTime();
		// For example, time 0x0102 stores 0x02 at klen + 1, 0x01 at klen + 2, and zeros in the
		// remaining six bytes.
		b[klen + 1] = (byte)(time & 0xFFL);
		b[klen + 2] = (byte)((time & 0xFF00L) >> 8);
		b[klen + 3] = (byte)((time & 0xFF0000L) >> 16);
		b[klen + 4] = (byte)((time & 0xFF000000L) >> 24);
		b[klen + 5] = (byte)((time & 0xFF00000000L) >> 32);
		b[klen + 6] = (byte)((time & 0xFF0000000000L) >> 40);
		b[klen + 7] = (byte)((time & 0xFF000000000000L) >> 48);
		b[klen + 8] = (byte)((time & 0xFF00000000000000L) >> 56);
	}

	/**
	 * Stops at the first zero byte; with no zero byte it takes the whole array.
	 */
	public static String readKey(byte[] data) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0, len = data.length; i < len; i++) {
			if (data[i] != 0) {
				buffer.append((char)data[i]);
			} else {
				break;
			}
		}

		return buffer.toString();
	}

	/**
	 * The key must match the one written, so the offsets line up. Masking with 0xFFL stops sign
	 * extension: byte 0x80 adds 128, not a negative value.
	 */
	public static long readTimestamp(byte[] data, String key) {
		final int klen = key.length();
		long a1, a2, a3, a4, a5, a6, a7, a8;
		a1 = (data[klen + 1] & 0xFFL);
		a2 = (data[klen + 2] & 0xFFL) << 8;
		a3 = (data[klen + 3] & 0xFFL) << 16;
		a4 = (data[klen + 4] & 0xFFL) << 24;
		a5 = (data[klen + 5] & 0xFFL) << 32;
		a6 = (data[klen + 6] & 0xFFL) << 40;
		a7 = (data[klen + 7] & 0xFFL) << 48;
		a8 = (data[klen + 8] & 0xFFL) << 56;

		return (a1 | a2 | a3 | a4 | a5 | a6 | a7 | a8);
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bk");
	}

	public static void staticSuperCleaningRoutine() {}
}
