import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the SMS billing provider's configuration, a service that is not part of this
 * program. It reads each value from the MIDlet's application properties (empty when one is
 * missing) and keeps the operator pair last read in the record store "pay".
 */
public final class GameConfig {

	private RPGMIDlet midlet;
	private String[] pair;

	public GameConfig(RPGMIDlet midlet) {
		this.midlet = midlet;
	}

	private String property(String key) {
		String value = midlet.getAppProperty(key);
		return value == null ? "" : value;
	}

	// {code, address} of operator n
	public String[] readPair(int n) {
		pair = new String[] { property("Pay-Code-" + n), property("Pay-Address-" + n) };
		return pair;
	}

	// {text, address} of a service for a game
	public String[] readServicePair(int service, int game) {
		return new String[] { property("Pay-Text-" + service + "-" + game), property("Pay-Address-" + service) };
	}

	public String getImei() {
		return property("Pay-IMEI");
	}

	public String getImsi() {
		return property("Pay-IMSI");
	}

	public String getPhoneModel() {
		return property("Pay-Model");
	}

	public String getSimId() {
		return property("Pay-SIM");
	}

	public String getVersion() {
		return property("MIDlet-Version");
	}

	// Keeps the operator pair last read
	public void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("pay", true);
			byte[] data = (pair[0] + "\n" + pair[1]).getBytes();
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getPayMode() {
		String mode = property("Pay-Mode");
		return mode.length() == 0 ? 0 : Integer.parseInt(mode);
	}
}
