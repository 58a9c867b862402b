/*
 * Keeps string settings in the "settings" record store, one record per setting formatted as
 * id=value|. The keys vector mirrors the store, so a key's index in it is the id of its record;
 * slot 0 holds an empty string because record ids start at 1. load must run first to fill keys; on
 * an empty store it seeds port=110 and autologin=false. put and readValue trim and lowercase the
 * id and use keys to find the record to overwrite or read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {

	public static SettingsStore instance;
	/**
	 * Setting ids in record-id order; keys.size() is one more than the number of records.
	 */
	public Vector keys = new Vector();

	private SettingsStore() {

	}

	public static SettingsStore getInstance() {
		if (instance == null) {
			instance = new SettingsStore();
		}
		return instance;
	}

	public final void load() throws Exception {
		byte[] b;
		RecordStore rs;

		rs = openStore("settings");
		// Placeholder so the first real key lands at index 1, matching the first record id.
		keys.addElement("");

		if (rs != null) {
			// if first time load
			if (rs.getNumRecords() == 0) {
				try {
					put("port", "110");
					put("autologin", "false");
					closeStore(rs);
				} catch (Exception e) {
					throw e;
				}
			} else {
				// Assumes records run from id 1 to the record count; a record "port=110|"
				// registers "port".
				for (int i = 1; i <= rs.getNumRecords(); i++) {
					b = rs.getRecord(i);
					addKey(new String(b));
				}
			}
		} else {
			throw new Exception("Can't Open RMS");
		}
	}

	private static RecordStore openStore(String rmsName) {
		RecordStore rs = null;
		try {
			if (rmsName.length() > 32) {
				rmsName = rmsName.substring(0, 32);
			}
			rs = RecordStore.openRecordStore(rmsName, true,
					RecordStore.AUTHMODE_ANY, true);
		} catch (Exception e) {
			return null;
		}
		return rs;
	}

	private static boolean closeStore(RecordStore rs) {
		boolean res = true;
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * put(" Port ", "995") writes "port=995|", overwriting record 1 if "port" sits at index 1,
	 * otherwise appending and registering the id; returns false if the store won't open or any
	 * step throws.
	 */
	public final boolean put(String id, String val) {
		boolean has_errors = false;
		String data;
		byte[] b;
		RecordStore rs;

		rs = openStore("settings");

		if (rs != null) {
			try {
				id = id.trim().toLowerCase();
				data = id + "=" + val + "|";
				b = data.getBytes();

				// the key's position in the list is its record id
				int index = indexOfKey(id);

				if (index == -1) {
					rs.addRecord(b, 0, b.length);
					addKey(data);
				} else {
					rs.setRecord(index, b, 0, b.length);
				}
			} catch (Exception e) {
				has_errors = true;
			}

			closeStore(rs);
			if (!has_errors) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Takes the text before the first '='; data without '=' throws, and an id already listed is
	 * not added again.
	 */
	private void addKey(String data) {
		String k = data.substring(0, data.indexOf("="));
		if (keys.indexOf(k) == -1) {
			keys.addElement(k);
		}
	}

	private int indexOfKey(String key) {
		return keys.indexOf(key);
	}

	// get the setting with the selected id
	public final String getSetting(String id, String defaultVal) {
		// An empty stored value returns "" rather than defaultVal.
		String sett = readValue(id);
		if (sett == null) {
			return defaultVal;
		} else {
			return sett;
		}
	}

	/**
	 * The value lies between the first '=' and the next '|', so "autologin=false|" yields "false"
	 * and a value containing '|' is cut there; an unknown id or any read error gives null.
	 */
	private String readValue(String id) {

		String val = null;
		byte[] b;
		RecordStore settingsRs;

		settingsRs = openStore("settings");

		if (settingsRs != null) {

			boolean hasErrors = false;
			val = null;
			try {
				id = id.trim().toLowerCase();
				int index = indexOfKey(id);

				if (index != -1) {
					b = settingsRs.getRecord(index);
					String data = new String(b);
					String k = data.substring(0, data.indexOf("="));
					if (k.equals(id)) {
						val = data.substring(data.indexOf("=") + 1, data
								.indexOf("|", data.indexOf("=")));
					}
				}
			} catch (Exception e) {
				hasErrors = true;
			}
			closeStore(settingsRs);
			if (!hasErrors) {
				return val;
			} else {
				return null;
			}
		} else {
			return null;
		}

	}
}
