// Stand-in for the card-payment gateway: what it keeps in memory (merchant accounts, terminals and their keys,
// transactions, signatures, inventory, customers), seeded from gateway-data.txt.
package gateway;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GatewayState {

	public static class Account {
		public String sId;
		public String sPassword;
		public int iLicenses;
		public int iV4Licenses;
		public int iChecks;
		/** Merchant lines of the configuration download (Company, Address, ...), in order. */
		public final Map<String, String> config = new LinkedHashMap<String, String>();
		public final List<Item> items = new ArrayList<Item>();
		public final List<String[]> customers = new ArrayList<String[]>();
	}

	public static class Terminal {
		public String sAccount;
		public String sNumber;
		public String sRecord;
		public String sDevID;
		public String sDeploy;
		public String sReaderType = "0";
		public String sAgreement;
		/** Null while not activated. */
		public String sKey;
		/** Activation date (MM/dd/yyyy) or null. */
		public String sActivated;
		public boolean bDemo;
		public boolean bV4;
		/** Terminal lines of the configuration download (PhoneType, Name, TaxRate, Allow..., PlugIns), in order. */
		public final Map<String, String> config = new LinkedHashMap<String, String>();
	}

	public static class Xact {
		public String sXactID;
		public String sTerminal;
		/** As listed in a batch: Sale, Return, Void, Cash Sale, Cash Return, Check, Check Return. */
		public String sTranType;
		public String sPayType;
		/** Brand and last four, e.g. VI1111; empty for cash. */
		public String sCard = "";
		public java.math.BigDecimal total;
		public java.math.BigDecimal returned = java.math.BigDecimal.ZERO;
		public String sRespChar;
		public String sAuthText;
		public String sAuthCode = "";
		/** MM/dd/yyyy hh:mm:ss a */
		public String sDate;
		public String sFirstName = "";
		public String sLastName = "";
		public String sEmail = "";
		public String sOriginalID;
		public String sTextReceiptTo;
		public boolean bVoided;
		/** The request as received. */
		public List<String[]> params;
	}

	public static class Item {
		/** Code, UPC, Name, Price, OH, OO, Discount, Taxable, TaxRate, Category, Department, Description, Cost, Alert, Status, NonInvt */
		public static final String[] FIELDS = {"Item", "UPC", "Name", "Price", "OH", "OO", "Discount", "Taxable", "TaxRate",
				"Category", "Department", "Description", "Cost", "Alert", "Status", "NonInvt"};
		public String sID;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public final List<String> notes = new ArrayList<String>();

		public String get(String key) {
			String s = fields.get(key);
			return s == null ? "" : s;
		}
	}

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	public final Map<String, Terminal> terminals = new LinkedHashMap<String, Terminal>();
	public final List<Xact> transactions = new ArrayList<Xact>();
	/** Signature PNG bytes by XactID. */
	public final Map<String, byte[]> signatures = new LinkedHashMap<String, byte[]>();
	int iNextItemID = 1;

	/** Reads gateway/gateway-data.txt from the classpath, or stubs/gateway/gateway-data.txt from the working folder. */
	public static GatewayState load() throws Exception {
		InputStream in = GatewayState.class.getResourceAsStream("gateway-data.txt");
		if (in == null) {
			in = new FileInputStream("stubs/gateway/gateway-data.txt");
		}
		GatewayState st = new GatewayState();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String sKind = null;
			String sName = null;
			String line;
			while ((line = r.readLine()) != null) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("[")) {
					String[] head = line.substring(1, line.indexOf(']')).split(" ", 2);
					sKind = head[0];
					sName = head[1];
					if (sKind.equals("account")) {
						Account a = new Account();
						a.sId = sName;
						st.accounts.put(sName, a);
					} else if (sKind.equals("terminal")) {
						Terminal t = new Terminal();
						t.sNumber = sName;
						t.sAccount = sName.substring(0, sName.indexOf(':'));
						st.terminals.put(sName, t);
					}
					continue;
				}
				st.read(sKind, sName, line);
			}
		} finally {
			r.close();
		}
		return st;
	}

	private void read(String sKind, String sName, String line) {
		if (sKind.equals("config")) {
			int colon = line.indexOf(':');
			Map<String, String> config = sName.indexOf(':') < 0 ? accounts.get(sName).config : terminals.get(sName).config;
			config.put(line.substring(0, colon), line.substring(colon + 1));
		} else if (sKind.equals("items")) {
			String[] cols = line.split("\\|", -1);
			Item item = new Item();
			item.sID = String.valueOf(iNextItemID++);
			for (int i = 0; i < Item.FIELDS.length; i++) {
				item.fields.put(Item.FIELDS[i], i < cols.length ? cols[i] : "");
			}
			accounts.get(sName).items.add(item);
		} else if (sKind.equals("customers")) {
			accounts.get(sName).customers.add(line.split("\\|", -1));
		} else {
			String key = line.substring(0, line.indexOf('='));
			String value = line.substring(line.indexOf('=') + 1);
			if (sKind.equals("account")) {
				Account a = accounts.get(sName);
				if (key.equals("Password")) a.sPassword = value;
				if (key.equals("Licenses")) a.iLicenses = Integer.parseInt(value);
				if (key.equals("V4Licenses")) a.iV4Licenses = Integer.parseInt(value);
				if (key.equals("Checks")) a.iChecks = Integer.parseInt(value);
			} else {
				Terminal t = terminals.get(sName);
				if (key.equals("Record")) t.sRecord = value;
				if (key.equals("DevID")) t.sDevID = value;
				if (key.equals("Deploy")) t.sDeploy = value;
				if (key.equals("ReaderType")) t.sReaderType = value;
				if (key.equals("Agreement")) t.sAgreement = value;
				if (key.equals("Key")) t.sKey = value;
				if (key.equals("Activated")) t.sActivated = value;
				if (key.equals("Demo")) t.bDemo = value.equalsIgnoreCase("Yes");
				if (key.equals("Version")) t.bV4 = value.equals("4");
			}
		}
	}

	public Xact xact(String sXactID) {
		for (Xact x : transactions) {
			if (x.sXactID.equals(sXactID)) {
				return x;
			}
		}
		return null;
	}
}
