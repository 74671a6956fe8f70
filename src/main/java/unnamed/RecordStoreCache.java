/*
 * Backs BaseCache with a MIDP RecordStore. Each record is a writeHeader header followed by the
 * payload. Lookups scan every record through one shared enumeration, which is reset before each
 * scan and rebuilt after each change. An entry older than expiryMinutes is removed when a lookup
 * finds it, or in bulk by removeExpired. The size queries return -1 when the store is missing or
 * the call fails.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

public final class RecordStoreCache
	extends BaseCache
{
	private RecordStore store;
	/**
	 * Created without live updates (false), so every add or delete is followed by rebuild.
	 */
	private RecordEnumeration records;

	static {
		MultiME.classLoaded("av");
	}

	public final long getSize() {
		try {
			return store.getSize();
		} catch (Throwable e) {
			return -1;
		}
	}

	public final long getAvailableSize() {
		try {
			return store.getSizeAvailable();
		} catch (Throwable e) {
			return -1;
		}
	}

	public final void closeStore() {
		try {
			// The enumeration is destroyed before its store closes; each failure is ignored and
			// both fields end up null.
			records.destroy();
		} catch (Throwable e) {
			// ignore
		}

		records = null;
		try {
			store.closeRecordStore();
		} catch (Throwable e) {
			// ignore
		}

		store = null;
	}

	public final synchronized void deleteStore() {
		closeStore();
		try {
			MultiME.deleteRecordStore("GMJ", "av");
		} catch (Throwable e) {
			// ignore
		}

		// Reopen so store and records are usable again, because closeStore leaves both null.
		openStore();
	}

	/**
	 * Returns at once when openStore failed and left records null.
	 */
	public final synchronized void removeExpired() {
		if (records == null) return;
		// a lookup may have left the enumeration part way through
		records.reset();
		while (records.hasNextElement()) {
			try {
				long time = Calendar.getInstance().getTime().getTime();
				int id = records.nextRecordId();
				byte[] record = store.getRecord(id);
				String key = readKey(record);
				long timestamp = readTimestamp(record, key);

				// With expiryMinutes 60, a record stamped at t is deleted once the current time
				// passes t + 3,600,000.
				if (timestamp + this.expiryMinutes * 60000L < time) {
					store.deleteRecord(id);
				}
			} catch (Exception e) {
				// A record that cannot be read or parsed is skipped and the scan goes on.
				continue;
			}
		}

		// Rebuilt so later scans no longer see the deleted records.
		records.rebuild();
	}

	public final void openStore() {
		try { 
			// true creates the store if it does not exist; a failure leaves store and records
			// null.
			store = MultiME.openRecordStore("GMJ", true, "av");
			records = store.enumerateRecords(null, null, false);
		} catch (Throwable e) {
			return;
		}
	}

	public final synchronized byte[] getCached(String key, boolean remove) {
		byte result[] = null;
		if (records == null) return result;
		records.reset();
		while (records.hasNextElement()) {
			try {
				int id = records.nextRecordId();
				byte[] first;
				first = store.getRecord(id);
				String objkey = readKey(first);
				// Keys must match exactly; the first match ends the scan, so a later record with
				// the same key is never returned.
				if (key.compareTo(objkey) == 0) {
					long time = Calendar.getInstance().getTime().getTime();
					long stamp = readTimestamp(first, objkey);
					if (stamp + expiryMinutes * 60000L > time) {
						// With remove set, a valid entry is deleted and null is returned, just as
						// for an expired one.
						if (remove) {
							store.deleteRecord(id);	
							records.rebuild();
							return null;
						} 
						
						// The payload starts after the key bytes, the zero byte and the eight
						// timestamp bytes; for key "abc" it starts at offset 12.
						result = new byte[first.length - 9 - key.length()];
						System.arraycopy(first, 9 + key.length(), result, 0, first.length - 9 - key.length());
					} else {
						store.deleteRecord(id);	
						records.rebuild();
						return null;
					}

					break;
				}
			} catch (Throwable ee) {
				// Any error ends the lookup with whatever result holds, which is null unless the
				// copy already finished.
				return result;
			}
		}

		return result;
	}

	public final synchronized void putCached(String key, byte[] data) {
		// Room for the key bytes, the zero terminator, the eight timestamp bytes and the payload.
		byte[] first = new byte[key.length() + 1 + 8 + data.length];
		writeHeader(first, key);

		System.arraycopy(data, 0, first, 9 + key.length(), data.length);
		try {
			// Adds a new record without removing older ones for the same key; a failure drops the
			// entry silently.
			store.addRecord(first, 0, first.length);
			records.rebuild();
		} catch (Throwable e) {
			return;
		}
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("av");
	}

	public static void staticSuperCleaningRoutine() {}
}
