/*
 * Stores byte values under string keys in named MIDP record stores, writing each entry as a pair
 * of records: a key record holding 'D' plus the key bytes, then a data record holding a type byte
 * plus the value. findRecordId scans the key records through loadRecords and turns a match into
 * the id of the data record. saveEntry and getValue both use that id, either to overwrite or read
 * the data record, or saveEntry appends a new pair through addEntry when the key is absent. Each
 * public call opens the store and closes it itself.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RmsStore {
	/**
	 * Shared instance created by getInstance on its first call.
	 */
	public static RmsStore instance;

	public static RmsStore getInstance() {
		if (instance == null) {
			instance = new RmsStore();
		}
		return instance;
	}

	/**
	 * MIDP record store names are limited to 32 characters, so a longer name keeps only its first
	 * 32 and names sharing that prefix reach the same store; the store is created if missing, and
	 * any failure gives null.
	 */
	private static RecordStore openStore(String rmsName) {
		RecordStore recordStore = null;

		try {
			if (rmsName.length() > 32) {
				rmsName = rmsName.substring(0, 32);
			}
			recordStore = RecordStore.openRecordStore(rmsName, true,
					RecordStore.AUTHMODE_ANY, true);

		} catch (Exception e) {
			return null;
		}

		return recordStore;
	}

	/**
	 * Returns the key record's id; since record ids are handed out in increasing order, the data
	 * record added just after normally gets that id plus one.
	 */
	private int addEntry(String rmsName, String entryKey, byte[] value,
			char dataType) throws RecordStoreNotOpenException,
			RecordStoreFullException, RecordStoreException, IOException {
		RecordStore recordStore = openStore(rmsName);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.reset();

		bos.write('D'); // specify that it is an entry record
		bos.write(entryKey.getBytes()); // specify the entry key

		byte[] data = bos.toByteArray();

		// The key record must be added before the data record so that the data record takes the
		// following id.
		int recordId = recordStore.addRecord(data, 0, data.length);

		bos.reset();

		// build the data record
		bos.write((byte) dataType);
		bos.write(value);

		// get data from ByteArrayOutputStream
		data = bos.toByteArray();

		// add the data record
		recordStore.addRecord(data, 0, data.length);

		recordStore.closeRecordStore();

		bos.reset();
		return recordId;
	}

	/**
	 * Returns a Hashtable from Integer record id to record bytes for the records accepted by a
	 * CharRecordFilter built from recordType; the table's iteration order follows hashing, not
	 * record order.
	 */
	private Hashtable loadRecords(String rmsName, char recordType)
			throws InvalidRecordIDException, RecordStoreNotOpenException,
			RecordStoreException {

		RecordStore recordStore = openStore(rmsName);

		RecordEnumeration re = null;
		CharRecordFilter filter = new CharRecordFilter(recordType);

		try {
			re = recordStore.enumerateRecords(filter, null, false);
		} catch (RecordStoreNotOpenException e) {
		}

		Hashtable records = new Hashtable();
		int recordId;
		byte[] data;

		// loop through all records of the requested type
		while (re.hasNextElement()) {
			// The enumeration was opened without live updates, so it walks a snapshot of the ids
			// taken when it was created.
			recordId = re.nextRecordId();
			data = recordStore.getRecord(recordId);

			records.put(new Integer(recordId), data);
		}

		re.destroy();
		recordStore.closeRecordStore();

		return records;
	}

	/**
	 * Matches the whole key record against 'D' plus entryKey, so a key that is a prefix of another
	 * does not match; for a key record with id 5 the result is 6, and -1 means not found or a
	 * store error.
	 */
	private int findRecordId(String rmsName, String entryKey) {
		String toMatch;
		int recordId = -1;

		try {
			toMatch = String.valueOf('D') + entryKey;

			Hashtable records = loadRecords(rmsName, 'D');

			Enumeration e = records.keys();
			String str;
			Integer key;

			while (e.hasMoreElements()) {
				key = (Integer) e.nextElement();
				str = new String((byte[]) records.get(key));

				// Compare them to the one that is passed in
				if (str.equals(toMatch)) {
					// the data record directly follows its key record
					recordId = key.intValue() + 1;
					break;
				}
			}

			// The table was only needed for this lookup.
			records.clear();

		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		return recordId;
	}

	/**
	 * With clean false the leading type byte is kept; for a data record of type 'S' holding "abc"
	 * the bytes are S,a,b,c, and clean gives a,b,c. Returns null when the key is absent or reading
	 * fails.
	 */
	public final byte[] getValue(String rmsName, String entryKey,
			boolean clean) {
		byte[] data = null;
		int recordId;

		try {
			if ((recordId = findRecordId(rmsName, entryKey)) != -1) {

				RecordStore rs = openStore(rmsName);
				data = rs.getRecord(recordId);

				// strip the leading type byte
				if (clean) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Offset 1 skips the type byte, and the length shrinks by one to match.
					bos.write(data, 1, data.length - 1);

					data = bos.toByteArray();

					bos.reset();
				}

				rs.closeRecordStore();
			}
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * For an existing key only the data record is rewritten, so its key record and id stay the
	 * same while the type byte may change; returns true only when the write finished without an
	 * exception.
	 */
	public final boolean saveEntry(String rmsName, String entryKey,
			byte[] value, char dataType) {
		int recordId;

		boolean res = false;

		// existing entry - need to update it
		if ((recordId = findRecordId(rmsName, entryKey)) != -1) {
			try {
				RecordStore recordStore = openStore(rmsName);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bos.reset();

				// build the data record
				bos.write((byte) dataType);
				bos.write(value);

				// get data from ByteArrayOutputStream
				byte[] data = bos.toByteArray();

				// overwrite the data record
				recordStore.setRecord(recordId, data, 0, data.length);
				recordStore.closeRecordStore();

				bos.reset();
				bos.close();

				res = true;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// not existing - need to add to the rms
		else {
			try {
				// add the entry
				if ((recordId = addEntry(rmsName, entryKey, value,
						dataType)) != -1) {
					res = true;
				}
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return res;
	}
}
