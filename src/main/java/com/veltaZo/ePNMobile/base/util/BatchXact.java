/*
 * Holds one batch transaction read from a JSON object and derives display text from it. The
 * constructor copies each known key into a field, and the total goes through setAmount into a
 * BigDecimal. Display fields are filled later: parseListViewItems sets sLast4 and then calls
 * parseResponse, which reads batchType, so setBatchType must come first for a non-zero type.
 */
package com.veltaZo.ePNMobile.base.util;

import android.util.Log;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class BatchXact {

	private String sXactID;
	private String sCard;
	private String sDate;
	private BigDecimal Amount = BigDecimal.ZERO;
	private String sTranType;
	private String sResponse;
	private String sCode;
	private String sTime;
	private String sLast4;
	private String sEmail;
	private String firstName;
	private String lastName;
	private String sApproved;
	public int batchType;
	private static final String EMPTY = "";
	/**
	 * Length of the APPROVED prefix, and the index one past it plus a separator character, as used
	 * by parseResponse.
	 */
	private final int sApprovedLength = 8;
	private final int sApprovedSubstringLength = 9;

	/**
	 * Each key that is absent or JSON null becomes an empty string; an absent Total becomes zero
	 * through setAmount.
	 */
	public BatchXact(JSONObject trans) throws JSONException{

		Log.i("BatchXact", "Loading xact from JSON");

		// set the xactID
		if(!trans.isNull("XactID")){
			setsXactID(trans.getString("XactID"));
		}else{
			setsXactID(EMPTY);
		}

		// set the date of the xact
		if(!trans.isNull("Date")){
			setsDate(trans.getString("Date"));
		}else{
			setsDate(EMPTY);
		}

		// set the type of the xact
		if(!trans.isNull("TranType")){
			setsTranType(trans.getString("TranType"));
		}else{
			setsTranType(EMPTY);
		}

		// set the card value
		if(!trans.isNull("Card")){
			setsCard(trans.getString("Card"));
		}else{
			setsCard(EMPTY);
		}

		// save the xact total, the money amount
		if(!trans.isNull("Total")){
			setAmount(trans.getString("Total"));
		}else{
			setAmount(EMPTY);
		}

		// set the auth code/response
		if(!trans.isNull("AuthCode")){
			setsApproved(trans.getString("AuthCode"));
		}else{
			setsApproved(EMPTY);
		}

		// set the users first name
		if(!trans.isNull("FirstName")){
			setFirstName(trans.getString("FirstName"));
		}else{
			setFirstName(EMPTY);
		}

		// set the users last name
		if(!trans.isNull("LastName")){
			setLastName(trans.getString("LastName"));
		}else{
			setLastName(EMPTY);
		}

		// set a customer email address
		if(!trans.isNull("Email")){
			setsEmail(trans.getString("Email"));
		}else{
			setsEmail(EMPTY);
		}

	}

	/**
	 * Null or empty input gives zero. Other text is cleaned by MoneyUtils.bDStringCleaner, and if
	 * the result is not a number, the BigDecimal constructor throws NumberFormatException.
	 */
	public void setAmount(String b) {
		if(b!=null && !b.isEmpty()){
			this.Amount = new BigDecimal( MoneyUtils.bDStringCleaner(b) );
		}else{
			this.Amount=BigDecimal.ZERO;
		}

	}
	public BigDecimal getAmount() {
		return this.Amount;
	}

	public String getAmountString() {
		return MoneyUtils.bDtoCleanString(this.Amount) ;
	}

	/**
	 * For Sale or Return in any case, the first two characters of the card text are dropped, so
	 * "XX1234" gives "1234". Any other type, or an empty one, keeps the whole card text.
	 */
	public void parseListViewItems(){
		
		if( ePNStringUtils.isEmptyORNull(sTranType) ||
				(!sTranType.equalsIgnoreCase("Sale") &&
						!sTranType.equalsIgnoreCase("Return")) ) {
			setsLast4(sCard);
		}else{
			setsLast4(sCard.substring(2));
		}
		parseResponse();				

	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public String getsXactID() {
		return sXactID;
	}
	public void setsXactID(String sXactID) {
		this.sXactID = sXactID;
	}
	public String getsCard() {
		return sCard;
	}
	public void setsCard(String sCard) {
		this.sCard = sCard;
	}
	public String getsDate() {
		return sDate;
	}
	public  void setsDate(String sDate) {
		this.sDate = sDate;
	}
	public String getsTranType() {
		return sTranType;
	}
	public void setsTranType(String sTranType) {
		this.sTranType = sTranType;
	}
	public String getsResponse() {
		return sResponse;
	}
	public void setsResponse(String sResponse) {
		this.sResponse = sResponse;
	}
	public String getsCode() {
		return sCode;
	}
	public void setsCode(String sCode) {
		this.sCode = sCode;
	}
	public String getsTime() {
		return sTime;
	}
	public void setsTime(String sTime) {
		this.sTime = sTime;
	}
	public String getsLast4() {
		return sLast4;
	}
	public  void setsLast4(String sLast4) {
		this.sLast4 = sLast4;
	}
	public String getsEmail() {
		return sEmail;
	}
	public void setsEmail(String sEmail) {
		this.sEmail = sEmail;
	}

	public String getsApproved() {
		return sApproved;
	}
	public void setsApproved(String sApproved) {
		this.sApproved = sApproved;
	}
	/**
	 * Returns the part of sDate before the first space, or all of it when there is no space.
	 */
	public String getFormatedDate(){
		return sDate !=null ?sDate.split(" ")[0]: null;
	}

	/**
	 * Reads sDate as date, time and AM/PM separated by spaces. It keeps five characters of the
	 * time and drops a leading zero, so "09:15:00" gives "9:15" while "11:15:00" gives "11:15".
	 * Then it appends a space and the third part. A null sDate gives an empty string.
	 */
	public String getFormatedTime(){

		StringBuilder time = new StringBuilder();

		if(sDate != null){

			// split the date on spaces
			String[] datePieces = sDate.split(" ");

			// get the time
			if(datePieces[1].startsWith("0")){
				time.append(datePieces[1].substring(1, 5));
			}else{
				time.append(datePieces[1].substring(0, 5));
			}

			// get the am/pm information
			time.append(' ').append(datePieces[2]);

		}


		return time.toString();

	}

	public void setBatchType(int batchType) {
		this.batchType = batchType;
	}

	public int getBatchType() {
		return batchType;
	}

	@Override
	public String toString() {
		return sXactID + ","+sCard+","+sDate +","+Amount+","+sTranType+","+sResponse;
	}

	/**
	 * For batchType 0, an auth text longer than eight characters that starts with APPROVED (any
	 * case) is rewritten from index 9 on, so "APPROVED 123456" becomes "AUTH 123456". Other texts
	 * are copied unchanged, and null gives an empty response.
	 */
	public void parseResponse(){

		if( sApproved!=null ){

			if( batchType==0 &&
					!ePNStringUtils.isEmptyORNull(sApproved) &&
					!sApproved.equalsIgnoreCase("AUTH") &&
					sApproved.length() > sApprovedLength &&
					sApproved.substring(0,sApprovedLength ).equalsIgnoreCase("APPROVED")){
				setsResponse( "AUTH "+ sApproved.substring(sApprovedSubstringLength ));
			}else{
				setsResponse( sApproved );
			}

		}else{
			setsResponse( EMPTY );
		}

	}

	public String getFirstName(){
		return firstName;
	}

	public String getLastName(){
		return lastName;
	}
}
