/*
 * Holds one transaction row from a comma-separated listing and derives display text and
 * transaction kind from it. parse fills the public fields by column position, and each kind test
 * (sale, return, void, cash, check) looks only at the first character of XactCode; getTransType
 * and getPaymentInfo build their strings from those tests. init resets every field to "" and
 * isVoided to false, so fields missing from a short line stay empty rather than null.
 */
package com.veltaZo.ePNMobile.base.util;

import android.text.format.DateFormat;

public class XactListing {
	public String TimeStamp;
	public String XactID;
	public String WCC;
	public String XactTime;
	public String XactCode;
	public String PayData;
	public String Batch;
	public String Invoice;
	public String Amount;
	public String IP;
	public String Response;
	public String AVS;
	public String CVV2;
	public String ItemNumber;
	public String Tax;
	public String Shipping;
	public String Index;
	/**
	 * Not set by parse; callers set it, and getTransType reads it to prefix "Voided".
	 */
	public boolean isVoided;
	
	XactListing(){
		init();
	}
	
	XactListing(String Line){
		init();
		parse(Line);
	}
	
	public void init(){
		TimeStamp = "";
		XactID = "";
		WCC = "";
		XactTime = "";
		XactCode = "";
		PayData = "";
		Batch = "";
		Invoice = "";
		Amount = "";
		IP = "";
		Response = "";
		AVS = "";
		CVV2 = "";
		ItemNumber = "";
		Tax = "";
		Shipping = "";
		Index = "";
		isVoided = false;
	}
	
	public void parse(String Line){
		// String.split drops trailing empty fields, and columns past index 16 are ignored; for
		// example, "a,b" sets only TimeStamp and XactID.
		String[] Fields = Line.split(",");
		for (int i = 0; i < Fields.length; i++){
			switch (i){
			case 0: TimeStamp = Fields[i];
					break;
			case 1: XactID = Fields[i];
					break;
			case 2: WCC = Fields[i];
					break;
			case 3: XactTime = Fields[i];
					break;
			case 4: XactCode = Fields[i];
					break;
			case 5: PayData = Fields[i];
					break;
			case 6: Batch = Fields[i];
					break;
			case 7: Invoice = Fields[i];
					break;
			case 8: Amount = Fields[i];
					break;
			case 9: IP = Fields[i];
					break;
			case 10: Response = Fields[i];
					break;
			case 11: AVS = Fields[i];
					break;
			case 12: CVV2 = Fields[i];
					break;
			case 13: ItemNumber = Fields[i];
					break;
			case 14: Tax = Fields[i];
					break;
			case 15: Shipping = Fields[i];
					break;
			case 16: Index = Fields[i];
					break;
			}
		}
	}
	
	public String getFormatedDateTime(){
		String Time = null;
		if (TimeStamp.length()>0){
			// For a 14-digit TimeStamp the text comes from XactTime read as seconds: appending
			// "000" gives the milliseconds DateFormat expects, so "42" becomes 42000. Any other
			// non-empty TimeStamp is shown as is, and an empty one yields null.
			if (TimeStamp.matches("^[0-9]{14}$")){
				Time = DateFormat.format("MM/dd/yy h:mmaa", Long.parseLong(XactTime+"000")).toString();
			} else {
				Time = TimeStamp;
			}
		}
		return Time;
	}
	
	public String getPaymentInfo(){
		String paymentInfo = null;
		if (PayData.length()>0){
			String[] Fields = PayData.split("~");
			// Needs at least two "~" parts and a bank-card code, otherwise the result is null; for
			// example, "A~1234" gives "A x1234".
			if (Fields.length >= 2){
				if (isBankCard()){
					paymentInfo = Fields[0] + " x" + Fields[1];
				}
			}
		}
		
		return paymentInfo;
	}
	
	public String getTransType(){
		StringBuilder TransType = new StringBuilder("Other");
		if (isSale()){
			TransType.replace(0, TransType.length(), "Sale");
		} else if (isReturn()){
			TransType.replace(0, TransType.length(), "Return");
		} else if (isVoid()){
			TransType.replace(0, TransType.length(), "Void");
		}
		// Inserted with no space, so a voided sale reads "VoidedSale"; an empty or unknown code
		// gives "Other".
		if (isVoided){
			TransType.insert(0, "Voided");
		}
		return TransType.toString();
	}
	
	public boolean isVoidOf(XactListing OrigXact){
		boolean RetVal = false;
		// True only when this row is a bank-card void with a different XactID but the same
		// ItemNumber and Batch as the original.
		if (isBankCardVoid()){
			if (!OrigXact.XactID.contentEquals(this.XactID)){
				if (OrigXact.ItemNumber.contentEquals(this.ItemNumber)){
					if (OrigXact.Batch.contentEquals(this.Batch)){
						RetVal = true;
					}
				}
			}
		}
		return RetVal;
	}
	
	public boolean isSale(){
		boolean RetVal = false;
		if (isBankCardSale() || isCashSale() || isCheckSale()){
			RetVal = true;
		}
		return RetVal;
	}
	
	public boolean isReturn(){
		boolean RetVal = false;
		if (isBankCardReturn() || isCashReturn()){
			RetVal = true;
		}
		return RetVal;
	}
	
	public boolean isVoid(){
		boolean RetVal = false;
		if (isBankCardVoid()){
			RetVal = true;
		}
		return RetVal;
	}
	
	public boolean isBankCard(){
		boolean RetVal = false;
		if (isBankCardSale() || isBankCardReturn() || isBankCardVoid()){
			RetVal = true;
		}
		return RetVal;
	}
	
	public boolean isBankCardSale(){
		boolean RetVal = false;
		char code = 0;
		// An empty XactCode leaves code as 0, which matches no case in any of these tests.
		if (XactCode.length()>0) code = XactCode.charAt(0);
		switch (code){
		case '1':
		case '3':
		case '7':
		case '8':
		case '9':
			RetVal = true;
		}
		return RetVal;
	}
	
	public boolean isBankCardReturn(){
		boolean RetVal = false;
		char code = 0;
		if (XactCode.length()>0) code = XactCode.charAt(0);
		switch (code){
		case '2':
			RetVal = true;
		}
		return RetVal;
	}
	
	public boolean isBankCardVoid(){
		boolean RetVal = false;
		char code = 0;
		if (XactCode.length()>0) code = XactCode.charAt(0);
		switch (code){
		case '5':
			RetVal = true;
		}
		return RetVal;
	}
	
	public boolean isCash(){
		boolean RetVal = false;
		if (isCashSale() || isCashReturn()){
			RetVal = true;
		}
		return RetVal;
	}
	
	public boolean isCashSale(){
		boolean RetVal = false;
		char code = 0;
		if (XactCode.length()>0) code = XactCode.charAt(0);
		switch (code){
		case 'X':
			RetVal = true;
		}
		return RetVal;
	}
	
	public boolean isCashReturn(){
		boolean RetVal = false;
		char code = 0;
		if (XactCode.length()>0) code = XactCode.charAt(0);
		switch (code){
		case 'W':
			RetVal = true;
		}
		return RetVal;
	}
	
	public boolean isCheck(){
		boolean RetVal = false;
		if (isCheckSale()){
			RetVal = true;
		}
		return RetVal;
	}
	
	public boolean isCheckSale(){
		boolean RetVal = false;
		char code = 0;
		if (XactCode.length()>0) code = XactCode.charAt(0);
		switch (code){
		// Both '6' and 'F' count as check sales, and isCheck has no other case.
		case '6':
		case 'F':
			RetVal = true;
		}
		return RetVal;
	}
}
