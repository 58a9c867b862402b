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
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Stores key/value pairs in record stores.
 * Each entry is a key record directly followed by its value record.
 */

public final class RecordStoreCache {

	//Record types
	private static final char	GENERIC_KEY			= 'D';

	//Instance
	private static RecordStoreCache instance;

	/**
	 * Created on the first call and shared afterwards.
	 */
	public static RecordStoreCache getInstance() {

		if (instance == null) {
			instance = new RecordStoreCache();
		}
		return instance;
	}

	/**
	 * Names are cut to 32 characters, the MIDP limit for record store names, so two names sharing
	 * their first 32 characters open the same store. The store is created if missing, and any
	 * failure yields null.
	 */
	public static RecordStore openStore(String storeName) {

		RecordStore s = null;

		try {
			if (storeName.length() > 32) {
				storeName = storeName.substring(0, 32);
			}

			//	  opens or creates a recordstore
			s = RecordStore.openRecordStore(storeName, true,
					RecordStore.AUTHMODE_ANY, true);

		} catch (Exception e) {
			return null;
		}

		return s;
	}

	/**
	 * Loads all the key records of a store, mapped by record id
	 * @param storeName name of the Storage
	 * @param recordType not used, key records are always loaded
	 */
	private Hashtable loadRecords(String storeName, char recordType) throws RecordStoreException {

		// Every call opens and closes its own handle. The returned map holds each key record's
		// full bytes, including the leading GENERIC_KEY character, keyed by record id.
		RecordStore store = openStore(storeName);

		RecordEnumeration re = null;

		CharRecordFilter crf = new CharRecordFilter(GENERIC_KEY);

		try {
			// The enumeration is not kept updated, so records added or deleted later are not
			// reflected.
			re = store.enumerateRecords(crf, null, false);
		} catch (RecordStoreNotOpenException e) {
		}

		Hashtable records = new Hashtable();
		//	    RecordStore Loop.
		while (re.hasNextElement()) {
			Integer recordID = new Integer(re.nextRecordId());

			records.put(recordID, store.getRecord(recordID.intValue()));
		}

		re.destroy();

		// Close the record store.
		store.closeRecordStore();

		return records;
	}

	/**
	 * Reads all the entries of the recordStore
	 * @param storeName name of the Storage
	 * @return Hashtable of the keys and their value bytes
	 */
	public final Hashtable readAllRecords(String storeName) throws RecordStoreException {

		final Hashtable results = new Hashtable();

		// loadRecords opens and closes its own handle, and a second open here reads the value
		// records.
		final Hashtable recordIDs = loadRecords(storeName, GENERIC_KEY);

		final RecordStore store = openStore(storeName);

		for (final Enumeration recordEnum = recordIDs.keys();
				recordEnum.hasMoreElements();) {
			try {
				final Integer id = (Integer) recordEnum.nextElement();

				final byte [] arrData = (byte[]) recordIDs.get(id);

				// substring(1) drops the GENERIC_KEY marker, leaving the bare key.
				final String key = new String(arrData).substring(1);

				// A value record's id is its key record's id plus one, the order writeRecord adds
				// them in. Example: key record 7 holding "Dname" pairs with value record 8.
				final byte [] b = store.getRecord(id.intValue() + 1);

				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Skips byte 0, the type character written before the value.
				bos.write(b, 1, b.length - 1);

				final byte [] data = bos.toByteArray();

				bos.reset();

				results.put(key, data);

			} catch (final RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (final RecordStoreException e) {
				e.printStackTrace();
			}
		}
		try {
			store.closeRecordStore();
		} catch (final RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (final RecordStoreException e) {
			e.printStackTrace();
		}

		return results;
	}

	/**
	 * Looks for the key record that contains the <i>key</i>
	 * Returns record id of the value record that follows it
	 * If No records match then returns -1
	 */
	private int findRecordId(String storeName, String key) {

		// Returns the value record id (the matching key record id plus one), or -1 when no key
		// matches or the store cannot be read.
		int recordID = -1;

		String compareTo;

		Enumeration recordIDs;
		try {
			// the key string to compare to
			compareTo = GENERIC_KEY + key;

			final Hashtable htRecords = loadRecords(storeName, GENERIC_KEY);

			for (recordIDs = htRecords.keys(); recordIDs.hasMoreElements();) {
				final Integer id = (Integer) recordIDs.nextElement();

				final String lookupRecordKey = new String((byte[]) htRecords.get(id));

				if (lookupRecordKey.equals(compareTo)) {
					recordID = id.intValue() + 1;
					break;
				}
			}

			htRecords.clear();

		} catch (final InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (final RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (final RecordStoreException e) {
			e.printStackTrace();
		}

		return recordID;
	}

	/**
	 * Reads the value bytes of the key, or null if the key is not found
	 */
	public final byte [] readRecord(String storeName, String key, boolean longThread) {

		byte [] results = null;
		int recordID;
		try {
			recordID = findRecordId(storeName, key);
			// Only a found key opens the store again; the returned bytes exclude the leading type
			// byte.
			if (recordID != -1) {
				final RecordStore store = RecordStoreCache.openStore(storeName);
				byte [] b = store.getRecord(recordID);
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bos.write(b, 1, b.length - 1);
				results = bos.toByteArray();
				bos.reset();
				store.closeRecordStore();
			}
		} catch (final InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (final RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (final RecordStoreException e) {
			e.printStackTrace();
		}

		return results;
	}

	/**
	 * Reads from the recordStore
	 * @param storeName name of the Storage
	 * @param key String key
	 * @param defaultValue default return value
	 * @return string value of the key
	 */
	public final String readString(String storeName, String key, String defaultValue) {
		return readString(storeName, key, defaultValue, null);
	}

	/**
	 * A store passed in is used and left open; otherwise one is opened and closed here.
	 * findRecordId still opens the store by name either way. Bytes are decoded with the platform
	 * default encoding, and defaultValue is returned on a miss or on any store error.
	 */
	public final String readString(String storeName, String key, String defaultValue,
			RecordStore store) {

		boolean storeGiven = store != null;

		byte [] results = null;
		int recordID;
		try {
			recordID = findRecordId(storeName, key);

			if (recordID != -1) {
				if (!storeGiven) {
					store = RecordStoreCache.openStore(storeName);
				}
				byte [] b = store.getRecord(recordID);
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bos.write(b, 1, b.length - 1);
				results = bos.toByteArray();
				bos.reset();
				if (!storeGiven) {
					store.closeRecordStore();
				}
			}
		} catch (final InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (final RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (final RecordStoreException e) {
			e.printStackTrace();
		}

		if (results != null) {
			return new String(results);
		} else {
			return defaultValue;
		}
	}

	/**
	 * Writes the value to the recordStore
	 * If a value already exists than updates that value otherwise creates a new record
	 * The stream is in format: keyRecord followed by valueRecord,
	 * the valueRecord starting with the type character
	 *
	 * @param storeName name of the Storage
	 * @param key String key
	 * @param value value bytes
	 * @param type type character written before the value
	 *
	 */
	public final boolean writeRecord(String storeName, String key,
			byte [] value, char type) {

		boolean result = false;
		int recordID;

		// If Record Exists Update
		if ((recordID = findRecordId(storeName, key)) != -1) {
			try {
				final RecordStore store = openStore(storeName);

				// since the keyRecord is implicitly incremented by one then
				// the valueRecord is incremented by one
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();

				// only value record
				bos.reset();
				// The cast keeps only the low 8 bits of the type character.
				bos.write((byte) type);
				bos.write(value);
				value = bos.toByteArray();
				// Only the value record is rewritten, so the key record and both ids stay
				// unchanged.
				store.setRecord(recordID, value, 0, value.length);

				bos.reset();
				bos.close();

				result = true;

			} catch (final RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (final InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (final RecordStoreException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			} catch (final OutOfMemoryError e) {
				e.printStackTrace();
			}

		} else { // else make a new record
			int keyRecord = -1;
			RecordStore store = null;
			try {
				store = openStore(storeName);

				// the stream is in format keyRecord followed by valueRecord
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();

				bos.reset();
				// write(int) stores the low byte of GENERIC_KEY. The key bytes use the platform
				// default encoding, and findRecordId decodes them the same way.
				bos.write(GENERIC_KEY);
				bos.write(key.getBytes());
				byte [] b = bos.toByteArray();
				keyRecord = store.addRecord(b, 0, b.length);

				bos.reset();
				bos.write(type);

				// incrementing the record id by one
				// so as to match with the record id of key record
				bos.write(value);
				value = bos.toByteArray();
				// This must be the very next add after the key record: RMS assigns ids in
				// increasing order, and readers locate the value at key id plus one.
				store.addRecord(value, 0, value.length);

				store.closeRecordStore();

				bos.reset();

				// addRecord throws rather than returning -1, so reaching this line means both
				// records were added.
				if (keyRecord != -1) {
					result = true;
				}

			} catch (final RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (final RecordStoreFullException e) {
				e.printStackTrace();
				try {
					// a key record without its value record would pair the key with the next entry's key record
					if (keyRecord != -1) {
						store.deleteRecord(keyRecord);
					}
					store.closeRecordStore();
				} catch (final RecordStoreException e2) {
					e2.printStackTrace();
				}
			} catch (final RecordStoreException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Deletes the keyRecord and the valueRecord of the key
	 * @return true upon successful deletion and false if deletion fails
	 */
	public final boolean deleteRecord(String storeName, String key) {

		boolean result = false;

		int recordID;

		//If already exists
		if ((recordID = findRecordId(storeName, key)) != -1) {
			// open RS

			try {
				final RecordStore rs = RecordStoreCache.openStore(storeName);

				//	      delete the record
				rs.deleteRecord(recordID - 1);
				rs.deleteRecord(recordID);

				rs.closeRecordStore();

				result = true;

			} catch (final RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (final InvalidRecordIDException e) {
				e.printStackTrace();
			} catch (final RecordStoreException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Deletes multiple records
	 * @param storeName name of the Storage
	 * @param keys keys of the records to be deleted
	 */
	public final boolean deleteRecords(String storeName, String[] keys) {

		boolean result = false;
		int recordID;
		try {
			final RecordStore store = openStore(storeName);

			for (int i = 0; i < keys.length; i++) {

				// findRecordId opens and closes the store by name on each pass while this handle
				// stays open. RMS counts opens, so this handle stays usable until the close below.
				// The result is true if at least one key was deleted.
				if ((recordID = findRecordId(storeName, keys[i])) != -1) {
					try {
						store.deleteRecord(recordID - 1);
						store.deleteRecord(recordID);
						result = true;
					} catch (final RecordStoreNotOpenException e) {
						e.printStackTrace();
					} catch (final InvalidRecordIDException e) {
						e.printStackTrace();
					}
				}
			}

			store.closeRecordStore();

		} catch (final RecordStoreException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * RMS refuses to delete a store that is still open; the exception is printed and nothing else
	 * happens.
	 */
	public static void deleteStore(String storeName) {

		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (final RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (final RecordStoreException e) {
			e.printStackTrace();
		}
	}

}
