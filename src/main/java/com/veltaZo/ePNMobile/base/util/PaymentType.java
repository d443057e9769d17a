/*
 * Tracks a transaction's payment method as one of four fixed codes and works out which of them the
 * merchant settings allow. updateAllowed rebuilds the allowed list from the parent transaction's
 * map, and curAllowed holds the position of the current code in that list. Pickers use the list
 * positions through listAllowed, getAllowed and setAllowed, while other code reads the raw code
 * through get, name and postval.
 */
package com.veltaZo.ePNMobile.base.util;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;

import java.util.ArrayList;

public class PaymentType {
	public final static int CREDIT = 0;
	public final static int CASH = 1;
	public final static int CHECK = 2;
	public final static int NONE = 3;
	
	private Transaction myParent;
	private int current;
	private int curAllowed;
	private ArrayList<Integer> alAllowedTypes;
	private CharSequence[] paytypes = {"Credit Card", "Cash", "Check", "None"};
	/**
	 * Posting names line up with paytypes by index, and NONE posts as "Credit".
	 */
	private String[] postas = {"Credit", "Cash", "Check", "Credit"};
	
	public PaymentType(Transaction parent, int value) {
		myParent = parent;
		// An out-of-range value falls back to CREDIT, so 7 and -1 both become 0.
		if(value >= 0 && value < paytypes.length) {
			current = value;
		} else {
			current = CREDIT;
		}
		alAllowedTypes = new ArrayList<Integer>();
		updateAllowed();
	}
	
	public PaymentType(Transaction parent) {
		myParent = parent;
		current = CREDIT;
		alAllowedTypes = new ArrayList<Integer>();
		updateAllowed();
	}
	
	// Access current unrestricted value
	public int get() {
		return current;
	}
	
	/**
	 * There is no range check here, so a value outside 0..3 makes name() and postval() throw.
	 */
	public int set(int value) {
		current = value;
		return current;
	}
	
	// Name of current unrestricted value
	public CharSequence name() {
		return paytypes[current];
	}
	
	public CharSequence name(int value) {
		return paytypes[value];
	}
	
	public String postval() {
		return postas[current];
	}
	
	// List of unrestricted text names
	public CharSequence[] list() {
		return paytypes.clone();
	}
	
	private void updateAllowed() {
		String sAllowed = null;
		alAllowedTypes.clear();
		// CREDIT is always added first, so position 0 of the list is always CREDIT and the
		// fallback to 0 below selects it.
		curAllowed = CREDIT;
		
		for(int i=0; i< paytypes.length; i++) {
			// CASH and CHECK are allowed only when their setting equals the localized "yes"
			// string, and a missing key leaves them out. NONE has no case, so it is never allowed.
			switch(i) {
			case CREDIT:
				alAllowedTypes.add(Integer.valueOf(CREDIT));
				break;
			case CASH:
				sAllowed = myParent.myMap.getValue("AllowCash");
				if(sAllowed != null && sAllowed.equals(Globals.appContext.getResources().getString(R.string.yes))) {
					alAllowedTypes.add(Integer.valueOf(CASH));
				}
				break;
			case CHECK:
				sAllowed = myParent.myMap.getValue("AllowCheck");
				if(sAllowed != null && sAllowed.equals(Globals.appContext.getResources().getString(R.string.yes))) {
					alAllowedTypes.add(Integer.valueOf(CHECK));
				}
				break;
			}
		}
		
		// Converts the code to its list position. With cash off, check on and current CHECK, the
		// list is [0, 2] and curAllowed is 1.
		curAllowed = alAllowedTypes.indexOf(current);
		if(curAllowed == -1) {
			curAllowed = CREDIT;
		}
	}
	
	public int getAllowed() {
		return curAllowed;
	}
	
	public int setAllowed(int value) {
		curAllowed = value;
		// The index must fall within the last list that was built, and the code is read back from
		// it, so setAllowed(1) in the example above sets current to CHECK.
		current = alAllowedTypes.get(curAllowed).intValue();
		return curAllowed;
	}
	
	public CharSequence[] listAllowed() {
		updateAllowed();
		CharSequence[] allow = new CharSequence[alAllowedTypes.size()];
		for(int i=0; i<alAllowedTypes.size(); i++) {
			allow[i] = paytypes[alAllowedTypes.get(i).intValue()];
		} 
		return allow;
	}
	
	/**
	 * Checks the list from the last updateAllowed call, which only the constructors and
	 * listAllowed trigger.
	 */
	public boolean isAllowed(int value) {
		return alAllowedTypes.contains(value);
	}

}
