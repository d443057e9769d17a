package com.veltaZo.ePNMobile.base.util;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Kind of transaction. Sale, Return and Void are the ones a user picks; Return and Void only when
 * the configuration allows them. The card readers switch to the others themselves: 4 and 5 for a
 * debit card, 6 to reverse an approved EMV sale.
 */
public class TransactionType {
	public final static int SALE = 0;
	public final static int RETURN = 1;
	public final static int VOID = 2;

	private int current;
	private String[] trantypes = {"Sale", "Return", "Void", "Auth Only", "Debit Sale", "Debit Return", "Reversal"};
	private String[] postas = {"Sale", "Return", "Void", "AuthOnly", "DebitSale", "DebitReturn", "Reversal"};

	public TransactionType(Transaction parent, int value) {
		if (value >= 0 && value < trantypes.length) {
			current = value;
		} else {
			current = SALE;
		}
	}

	public int get() {
		return current;
	}

	public void set(int value) {
		current = value;
	}

	public String name() {
		return trantypes[current];
	}

	public String postval() {
		return postas[current];
	}

	/** Read from the configuration on every call */
	public boolean isAllowed(int value) {
		switch (value) {
		case SALE:
			return true;
		case RETURN:
			return Globals.allowReturns();
		case VOID:
			return Globals.allowVoids();
		}
		return false;
	}

	/** Names of the kinds a user may pick */
	public List<CharSequence> listAllowed2() {
		List<CharSequence> allow = new ArrayList<CharSequence>();
		for (int i = 0; i < trantypes.length; i++) {
			if (isAllowed(i)) {
				allow.add(trantypes[i]);
			}
		}
		return allow;
	}
}
