package com.veltaZo.ePNMobile.base.util;

import com.veltaZo.ePNMobile.base.Transaction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The check being paid with: bank numbers, the processing choices, the driver-licence fields, and
 * the check rules from the configuration.
 *
 * Configuration keys read here:
 *   CheckUIReq         rules per processing class, "Class:code=Y|N,code=Y|N;Class:...", for example
 *                      "Verification:111=Y,700=Y,701=N". Codes: 111 check number required,
 *                      700 signature required, 701 void when the signature is declined.
 *                      A class is offered only when it has rules.
 *   AllowCheckOverride "Yes" offers the Override processing type.
 */
public class CheckData {
	public String Routing;
	public String Account;
	public String CheckNum;
	public String DLNum;
	public String DLState;
	public String DOB;
	public String SSN4;
	public String BankName;
	public String DOBYear;

	/** Sent as NCNTran */
	public CheckOption ProcClass;
	/** Sent as NCNOverride */
	public CheckOption ProcType;
	/** Sent as NCNAccountType: 0 personal checking, 1 personal savings, 3 business checking, 4 business savings */
	public CheckOption AcctType;
	public UIRequirements UIReq;
	public DLDate DLExpire;

	private Transaction myParent;

	private static final int PROC_CLASS = 0;
	private static final int PROC_TYPE = 1;
	private static final int ACCT_TYPE = 2;

	private static final CharSequence[] procClasses = {"Verification", "Conversion", "Guarantee"};
	private static final String[] procClassPost = {"V", "C", "G"};
	private static final CharSequence[] procTypes = {"Normal", "Override"};
	private static final String[] procTypePost = {"N", "Y"};
	// Code 2 is not an account type
	private static final CharSequence[] acctTypes = {"Personal Checking", "Personal Savings", null, "Business Checking", "Business Savings"};
	private static final String[] acctTypePost = {"0", "1", "2", "3", "4"};

	public CheckData(Transaction parent) {
		myParent = parent;
		UIReq = new UIRequirements();
		UIReq.parseValues();
		reset();
	}

	/** Clears the entered data; the parsed rules stay */
	public void reset() {
		Routing = "";
		Account = "";
		CheckNum = "";
		DLNum = "";
		DLState = "";
		DOB = "";
		SSN4 = "";
		BankName = "";
		DOBYear = "";
		ProcClass = new CheckOption(PROC_CLASS, procClasses, procClassPost);
		ProcType = new CheckOption(PROC_TYPE, procTypes, procTypePost);
		AcctType = new CheckOption(ACCT_TYPE, acctTypes, acctTypePost);
		DLExpire = new DLDate();
	}

	/**
	 * Nine digits whose ABA check sum is a multiple of ten: digits weighted 3, 7, 1 repeating.
	 * 111111118 passes.
	 */
	public boolean isRoutingGood() {
		if (Routing == null || !Routing.matches("[0-9]{9}")) {
			return false;
		}
		int[] weights = {3, 7, 1};
		int sum = 0;
		for (int i = 0; i < 9; i++) {
			sum += (Routing.charAt(i) - '0') * weights[i % 3];
		}
		return sum % 10 == 0;
	}

	/** The licence number, followed by "|MMDDYY" when an expiry was entered */
	public String getNCNDLNum() {
		if (DLExpire.isSet()) {
			return DLNum + "|" + DLExpire.getNameMM() + DLExpire.getNameDD() + DLExpire.getNameYY();
		}
		return DLNum;
	}

	private boolean isAllowed(int kind, CharSequence[] names, int value) {
		if (names[value] == null) {
			return false;
		}
		if (kind == PROC_CLASS) {
			// Without any rules the first class is still offered, so there is always a current one
			return UIReq.hasClass(names[value]) || (value == 0 && !UIReq.hasRules());
		}
		if (kind == PROC_TYPE && value == 1) {
			String allow = myParent.myMap.getValue("AllowCheckOverride");
			return allow != null && allow.equalsIgnoreCase("Yes");
		}
		return true;
	}

	/**
	 * One check choice, in the shape of PaymentType: a fixed list of names with their post values,
	 * of which the allowed ones are offered.
	 */
	public class CheckOption {
		private int kind;
		private CharSequence[] names;
		private String[] postas;
		private int current;
		private ArrayList<Integer> alAllowed = new ArrayList<Integer>();

		CheckOption(int kind, CharSequence[] names, String[] postas) {
			this.kind = kind;
			this.names = names;
			this.postas = postas;
			updateAllowed();
		}

		/** The rules can change after this was built; a current value no longer allowed moves to the first allowed */
		private void updateAllowed() {
			alAllowed.clear();
			for (int i = 0; i < names.length; i++) {
				if (isAllowed(kind, names, i)) {
					alAllowed.add(Integer.valueOf(i));
				}
			}
			if (!alAllowed.contains(Integer.valueOf(current))) {
				current = alAllowed.get(0).intValue();
			}
		}

		public CharSequence name() {
			updateAllowed();
			return names[current];
		}

		public String postval() {
			updateAllowed();
			return postas[current];
		}

		public void set(int value) {
			current = value;
		}

		/** value is an index into the last listAllowed() */
		public void setAllowed(int value) {
			current = alAllowed.get(value).intValue();
		}

		public CharSequence[] listAllowed() {
			updateAllowed();
			CharSequence[] allow = new CharSequence[alAllowed.size()];
			for (int i = 0; i < alAllowed.size(); i++) {
				allow[i] = names[alAllowed.get(i).intValue()];
			}
			return allow;
		}
	}

	/** The check rules of the configuration: a Y or N per processing class and rule code */
	public class UIRequirements {
		private HashMap<String, String> rules = new HashMap<String, String>();
		private ArrayList<String> classes = new ArrayList<String>();

		/**
		 * Reads CheckUIReq from the configuration. False when it is missing or any part of it
		 * does not parse; the rules are then empty.
		 */
		public boolean parseValues() {
			rules.clear();
			classes.clear();
			String value = myParent.myMap.getValue("CheckUIReq");
			if (value == null || value.length() == 0) {
				return false;
			}
			for (String entry : value.split(";")) {
				int colonPos = entry.indexOf(':');
				if (colonPos < 1 || !isClassName(entry.substring(0, colonPos))) {
					return clearRules();
				}
				String className = entry.substring(0, colonPos);
				for (String rule : entry.substring(colonPos + 1).split(",")) {
					String[] parts = rule.split("=");
					if (parts.length != 2 || !parts[0].matches("[0-9]+") || !parts[1].matches("[YN]")) {
						return clearRules();
					}
					rules.put(className + ":" + Integer.parseInt(parts[0]), parts[1]);
				}
				classes.add(className);
			}
			return true;
		}

		private boolean clearRules() {
			rules.clear();
			classes.clear();
			return false;
		}

		/** "Y" or "N"; a rule that was not given is "N" */
		public String get(CharSequence className, int code) {
			String value = rules.get(className + ":" + code);
			return value == null ? "N" : value;
		}

		boolean hasRules() {
			return !classes.isEmpty();
		}

		boolean hasClass(CharSequence className) {
			return classes.contains(className.toString());
		}

		private boolean isClassName(String name) {
			for (CharSequence procClass : procClasses) {
				if (procClass.toString().equals(name)) {
					return true;
				}
			}
			return false;
		}
	}

	/** Driver-licence expiry; "00" marks a part that was not entered */
	public class DLDate {
		private String sMM = "00";
		private String sDD = "00";
		private String sYY = "00";

		/**
		 * Takes month, day and year run together, "MMDDYY" (or a four-digit year). Parts are read
		 * in that order, so a shorter string leaves the last parts unset.
		 */
		public void parseValue(String value) {
			sMM = part(value, 0, 2);
			sDD = part(value, 2, 4);
			String year = value.length() > 4 ? value.substring(4) : "00";
			sYY = year.length() > 2 ? year.substring(year.length() - 2) : part(year, 0, 2);
		}

		private String part(String value, int start, int end) {
			if (value.length() >= end) {
				return value.substring(start, end);
			}
			return "00";
		}

		boolean isSet() {
			return !(sMM.equals("00") && sDD.equals("00") && sYY.equals("00"));
		}

		public String getNameMM() {
			return sMM;
		}

		public String getNameDD() {
			return sDD;
		}

		public String getNameYY() {
			return sYY;
		}
	}
}
