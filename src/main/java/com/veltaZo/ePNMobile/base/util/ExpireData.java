package com.veltaZo.ePNMobile.base.util;

import com.veltaZo.ePNMobile.base.Transaction;

import java.util.Calendar;
import java.util.Locale;

/**
 * Month and year choices for selecting the expiration date of the card
 */
public class ExpireData 
{
	private Transaction myParent;
	private CharSequence[] months = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };
	private CharSequence[] years;
	private int currentMon;
	private int currentYr;
	private int selectedMon;
	private int selectedYr;

	public ExpireData(Transaction parent) {
		myParent = parent;

		// Determine the current time and the default card expiration date
		Calendar today = Calendar.getInstance(Locale.US);
		currentMon = today.get(Calendar.MONTH);
		int year = today.get(Calendar.YEAR);
		if (year >= 2000)
			year = year - 2000;
		else if (year >= 100)
			year = year - 100;

		year = year - 5;   // Start the list 5 years in the past
		currentYr = 5;

		// Setup the years to cover a span of twenty years
		years = new CharSequence[20];
		for (int i = 0; i < 20; i++) {
			years[i] = String.format("%02d", year);
			year++;
		}

		selectedMon = currentMon;
		selectedYr = currentYr;
	}

	public int getMM() {
		return selectedMon;
	}

	public int getYY() {
		return selectedYr;
	}
	
	public CharSequence getNameMM() {
		return months[selectedMon];
	}

	public CharSequence getNameYY() {
		return years[selectedYr];
	}

	public void setMM(int mm) {
		selectedMon = mm;
	}

	public void setYY(int yy) {
		selectedYr = yy;
	}

	public CharSequence[] listMM() {
		return months.clone();
	}

	public CharSequence[] listYY() {
		return years.clone();
	}

	/** Search the collection and set MM and YY to match the card expiration, return true on success */
	public boolean parseCardData() {
		if ( !myParent.CardData.isSwiped() ) {
			return false;
		}
		String mmstr = myParent.CardData.getExpMM();
		String yystr = myParent.CardData.getExpYY();

		// Search for the expiration month
		for (int i = 0; i < months.length; i++) {
			if (months[i].toString().equals(mmstr)) {
				selectedMon = i;
				break;
			}
		}

		// Search for the expiration year
		boolean yearFound = false;
		for (int i = 0; i < years.length; i++) {
			if (years[i].toString().equals(yystr)) {
				selectedYr = i;
				yearFound = true;
				break;
			}
		}

		return yearFound;
	}

	public boolean expired() {
		if ( currentYr > selectedYr ) {
			return true;
		}
		else if ( currentYr == selectedYr && currentMon > selectedMon ) {
			return true;
		}
		// Card is valid
		return false;
	}
}
