/*
 * Holds the state of one payment on a single shared instance: customer details, line items,
 * amounts, card or check data, receipt flags and the processor's reply. recalc derives Amount,
 * Discount, Tax and AddlDiscount from the selected order items and the optional whole-order
 * discount, then sets or clears the convenience and service fees, and getTotal adds tip, tax and
 * fees on top of Amount. reset and resetPaymentInfo put fields back to their starting values,
 * reading the TestDrive and Million settings from the config map. parseJSONResponse and
 * parseResponse fill ResponseChar, Auth, AuthCode and XactID from FullResponse, which isApproved
 * and shouldDoReversal then read.
 */
package com.veltaZo.ePNMobile.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.veltaZo.ePNMobile.base.util.Address;
import com.veltaZo.ePNMobile.base.util.CheckData;
import com.veltaZo.ePNMobile.base.util.ExpireData;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.OrderItem;
import com.veltaZo.ePNMobile.base.util.PaymentType;
import com.veltaZo.ePNMobile.base.util.PercentOrAbsolute;
import com.veltaZo.ePNMobile.base.util.ProcessType;
import com.veltaZo.ePNMobile.base.util.SerialCardData;
import com.veltaZo.ePNMobile.base.util.TransactionResponse;
import com.veltaZo.ePNMobile.base.util.TransactionType;
import com.veltaZo.ePNMobile.base.util.ePNMap;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {
	
	public static final double MAX_PERCENTAGE = 100;

	/** The shared transaction instance */
	protected static Transaction _xactInstance;

	/**
	 * Line items of the sale; recalc calls recalc on each one and sums their subtotal, tax and
	 * discount, so the list must be non-null, which reset ensures by replacing it with a new empty
	 * list.
	 */
	public ArrayList<OrderItem> allSelectedItems;
	
	/** The Description of the transaction */
	public String Description;
	
	/** The first name of the customer */
	public String FirstName;
	
	/** The last name (surname) of the customer */
	public String LastName;
	
	/** The email of the customer */
	public String Email;
	
	/** The phone number of the customer */
	public String Phone;
	
	/** The purchase order number */
	public String PurchaseOrder;
	
	/**
	 * Set by reset to true only when the Million setting is exactly "Y", and read through
	 * allowMillion.
	 */
	private boolean bMillion;

	/** The amount before tip, tax and fees */
	public BigDecimal Amount;

	/** The addl discount. */
	public BigDecimal AddlDiscount;

	/** The tip added to the amount */
	public BigDecimal Tip;

	/** Tax added to the total. */
	public BigDecimal Tax;
	
	/** Tender provided by customer. */
	public BigDecimal Tender;

	/** Discount is applied to the amount */
	public BigDecimal Discount;

	public BigDecimal Total;

	/** An optional Security code. */
	public String CVV2;

	/** Slot for pointing at a QuickBooks Invoice */
	public String QBInvoice;
	
	/** Must be set if paying with a Credit Card */
	public SerialCardData CardData;

	/** Must be set if paying with a Credit Card */
	public ExpireData Expire; 

	/** Must be set if paying with a Check */
	public CheckData Check;

	/** Billing address of the customer */
	public Address BillingAddr;
	
	public boolean fromInventory;

	public int iSelected;
		
	public BigDecimal ConvenienceFee;
	
	public BigDecimal ServiceFee;
	
	/** Shipping address of the customer */
	public Address ShippingAddr;
	
	/** EMV data. */
	public String EMVData;
	public String EMVResponseData;
	
	public double invAmount;
	public double invTax;
	public double invTotal;	
	
	public boolean needsSignature;
	
	public boolean bEmailReceipt;
	
	public PercentOrAbsolute percentOrAbsolute;
	
	public boolean bPrintReceipt;
	
	public boolean bTextReceipt;
	
	public String ReceiptData;
	
	public BigDecimal CashDiscount;
	
	/**
	 * Set from the first field of a CSV reply, from the JSON reply's response char, or to "U" when
	 * parseJSONResponse finds FullResponse empty; reset and retry set it to "".
	 */
	public String ResponseChar;
	
	/** Raw response from the processor. */
	public String FullResponse;
	
	/** Parsed from the response. */
	public String Auth;
	
	/** Parsed from the response. */
	public String XactID;
	
	public String AuthCode;
	
	
	public byte[] QRCode;
	
	/** Used for percentage calculations. */
	public BigDecimal iOneHundered;
	
	public BigDecimal iOneHThousand;
	
	public BigDecimal iOneMillion;
	
	/** Slot for a picture of the transaction Signature */
	public byte[] Signature;

	/**
	 * Initialised before the constructor body runs, so the constructor's first log call already
	 * has a logger.
	 */
	protected Logger myLogger = Logger.getLogger();

	public boolean bComplete;
	public boolean bTestDrive;
	public boolean bProcessing;
	public boolean bPrinting;

	/** Whether the card was swiped rather than keyed */
	public boolean isSwiped;
	
	/**
	 * Non-static inner class, so each instance needs an enclosing Transaction. The three-argument
	 * constructor builds a selectable row carrying pay and transaction type codes; the
	 * two-argument one builds a divider row with an icon, and its type codes stay at -1.
	 */
	public class TransactionMethod {
		private CharSequence mText = "";
		private int mPayType = -1;
		private int mTranType = -1;
		
		private boolean mDivider;
		private Drawable mDrawable;
		
		TransactionMethod (CharSequence text, int payType, int tranType) {
			this.mText = text;
			this.mPayType = payType;
			this.mTranType = tranType;
			
			this.mDivider = false;
		}
		
		TransactionMethod (CharSequence text, Drawable drawable) {
			this.mText = text;
			this.mDivider = true;
			this.mDrawable = drawable;
		}
		
		public void setText (CharSequence text) {
			this.mText = text;
		}
		
		public CharSequence getText () {
			return this.mText;
		}
		
		public void setDivider (boolean divider) {
			this.mDivider = divider;
		}
		
		/**
		 * Returns mDivider unchanged; true only for rows built with the drawable constructor or
		 * after setDivider(true).
		 */
		public boolean isDivider () {
			if (this.mDivider) {
				return true;
			}
			else {
				return false;
			}
		}
		
		public void setDrawable (Drawable drawable) {
			this.mDrawable = drawable;
		}
		
		public Drawable getDrawable () {
			return this.mDrawable;
		}
		
		public void setPayType (int PayType) {
			this.mPayType = PayType;
		}
		
		public int getPayType () {
			return this.mPayType;
		}
		
		public void setTranType (int TranType) {
			this.mTranType = TranType;
		}
		
		public int getTranType () {
			return this.mTranType;
		}
	}
	
	/** The Payment type of the transaction. */
	public PaymentType PayType;

	/** The ProcessType of the transaction. */
	public ProcessType ProcessAs;

	/** The Transaction type of the transaction. */
	public TransactionType TranType;
		
	/**
	 * Copied from Globals.myMap when the instance is built; ePNMobileAndroidBase.onCreate assigns
	 * that global, so if this object is created first the field stays null and reset falls back to
	 * test drive off.
	 */
	public ePNMap myMap;

	/**
	 * Returns the transaction type
	 */
	public int getTranType() {
		// Delegates to TranType, which reset and resetPaymentInfo always replace with a fresh SALE
		// TransactionType.
		return TranType.get();
	}

	public void setTranType(int type) {
		TranType.set(type);
	}
	
	public void setPayType(int type) {
		PayType.set(type);
	}

	/**
	 * Returns the process type
	 */
	public int getProcessType() {
		// ProcessAs is stored as a ProcessType object; this exposes its current value as an int.
		return ProcessAs.getCurrent();
	}

	public void setProcessType(int type) {
		ProcessAs.setCurrent(type);
	}
	
	public SerialCardData getCardData()
	{
		return CardData;
	}
	
	public void setCardData(SerialCardData cardDataIn)
	{
		CardData = cardDataIn;
	}
	
	/** Constructor */
	protected Transaction() {
		// Field setup must come before reset at the end: reset reads myMap and uses the logger.
		super();
		
		myLogger.logString("New Transaction");
		
		this.myMap = Globals.myMap;

		this.bComplete = false;
		this.bTestDrive = false;
		this.bProcessing = false;
		this.bPrinting = false;
		
		// These BigDecimal constants are the divisors in percentage math; calcAdditional and the
		// fee methods divide by iOneHundered, so 10 percent becomes 0.1.
		this.iOneHundered = new BigDecimal(100);
		this.iOneHThousand = new BigDecimal(100000);
		this.iOneMillion   = new BigDecimal(1000000);
		this.isSwiped = false; // Keyed or Swiped
		
		// reset fills every amount, address, card, check and type field, so a new instance never
		// hands out null BigDecimals to recalc or getTotal.
		this.reset();
	}

	/** Returns the shared transaction, creating it on first use */
	public static Transaction getTransaction() {
		// Lazily creates the instance on the first call and returns that same object on every
		// later call.
		if (_xactInstance == null) {
			_xactInstance = new Transaction();
		}
		return _xactInstance;
	}
	
	public boolean isApproved() {
		// Compares ignoring case, so "y" also counts as approved; ResponseChar must be non-null,
		// which reset, retry and both parsers keep.
		if (this.getResponseChar().equalsIgnoreCase("Y")) {
			return true;
		}
		return false;
	}
	
	public void prepareForReversal() {
		// Switches the transaction type to code 6 and records an offline decline, so a later
		// isApproved check on this reply returns false.
		setTranType(6);
		setResponseChar ("N");
		setAuth("Offline Decline");
		setAuthCode("");
	}
	
	public void prepareOfflineDecline() {
		// Same reply fields as prepareForReversal but leaves the transaction type as it was.
		setResponseChar ("N");
		setAuth("Offline Decline");
		setAuthCode("");
	}
	
	public void recalc()
	{
		BigDecimal dTotalTax = BigDecimal.ZERO;
		BigDecimal dTotalDisc = BigDecimal.ZERO;
		BigDecimal dTotalSubTotal = BigDecimal.ZERO;
		BigDecimal dAddlDiscount = BigDecimal.ZERO;

		// Each item recalculates itself before its totals are read, so edits to quantity or price
		// made since the last call are reflected.
		for (int j = 0; (j < allSelectedItems.size()); j++)
		{
			OrderItem orderItem = allSelectedItems.get(j); 
			orderItem.recalc();
			dTotalSubTotal = dTotalSubTotal.add(orderItem.getSubtotal());
			dTotalTax = dTotalTax.add(orderItem.getTotalTax());
			dTotalDisc = dTotalDisc.add(orderItem.getDiscountForDisplay());
		}
		
		// With no whole-order discount set, or with a type other than 'P' or 'A', dAddlDiscount
		// stays zero.
		if (this.getPercentOrAbsolute() != null)
		{
			if (this.getPercentOrAbsolute().ucType == 'P')
			{
				dAddlDiscount = this.calcAdditional();
			}
			else if (this.getPercentOrAbsolute().ucType == 'A')
			{
				dAddlDiscount = this.getPercentOrAbsolute().iAbsolutePennies;
			}
		}

		BigDecimal dTotal = null;
		// Only a positive additional discount is subtracted; a zero or negative one is replaced by
		// zero. Example: subtotals of 100, item discounts of 5 and a 10 percent discount give 100
		// - 10 - 5 = 85 as Amount.
		if (dAddlDiscount != null && dAddlDiscount.signum() > 0)
		{
			dTotal = dTotalSubTotal.subtract(dAddlDiscount).subtract(dTotalDisc);
			dTotalSubTotal.subtract(dAddlDiscount).subtract(dTotalDisc).add(dTotalTax);
		}
		else
		{
			dAddlDiscount = BigDecimal.ZERO;
			
			dTotal = dTotalSubTotal.subtract(dTotalDisc);
			dTotalSubTotal.subtract(dTotalDisc).add(dTotalTax);
		}
		
		// Amount excludes tax; tax is kept separately in Tax and added back only by getTotal and
		// by the percent-based fee base.
		this.setAmount(dTotal);
		this.setDiscount(dTotalDisc);
		this.setTax(dTotalTax);
		this.setAddlDiscount(dAddlDiscount);
		
		// Fees are only recomputed here. If this test fails once a pay type is chosen, or with no
		// amount, ConvenienceFee and ServiceFee are set to zero.
		if (TranType.get() == TransactionType.SALE &&
			PayType.get() == PaymentType.CREDIT &&
			this.getAmount().compareTo(BigDecimal.ZERO) == 1){
				// Both fee methods return without change when their setting is empty, so a fee
				// left from an earlier call survives in that case.
				this.calculateConvenienceFee();
				this.calculateServiceFee();
		} else if (PayType.get() != PaymentType.NONE || this.getAmount().signum() <= 0) {
			this.setConvenienceFee(BigDecimal.ZERO);
			this.setServiceFee(BigDecimal.ZERO);
		}
	}
	

	public void calculateConvenienceFee() {
		// defaultString turns a missing setting into "", so an absent key behaves like an empty
		// one and skips the fee.
		String convenienceFee = StringUtils.defaultString(Globals.getMyMap().getValue("ConvenienceFee"));

		if (StringUtils.isEmpty(convenienceFee)) {
			return;
		}
		
		// Parsing the setting as a decimal throws NumberFormatException if it is not a number.
		BigDecimal convenience = new BigDecimal(convenienceFee);
		String convenienceFeeType = StringUtils.defaultString(Globals.myMap.getValue("ConvenienceFeeType"));

		// With type Percent the setting is a rate on Amount plus Tax; any other type uses it as a
		// flat fee. Example: Amount 50, Tax 4 and setting 3 give 54 × 0.03 = 1.62.
		if (convenienceFeeType.equalsIgnoreCase("Percent")) {
			convenience = this.Amount.add(this.Tax)
					.multiply(convenience.divide(iOneHundered));

		}
		
		this.setConvenienceFee(convenience);
	}
	
	public void calculateServiceFee() {
		String serviceFeeText = StringUtils.defaultString(Globals.getMyMap().getValue("ServiceFee"));

		if (StringUtils.isEmpty(serviceFeeText)) {
			return;
		}
		
		BigDecimal serviceFee = new BigDecimal(serviceFeeText);
		String serviceFeeType = StringUtils.defaultString(Globals.myMap.getValue("ServiceFeeType"));

		// Same rule as the convenience fee: Percent applies the rate to Amount plus Tax, otherwise
		// the setting is the fee itself.
		if (serviceFeeType.equalsIgnoreCase("Percent")) {
			serviceFee = this.Amount.add(this.Tax)
					.multiply(serviceFee.divide(iOneHundered));

		}
		
		this.setServiceFee(serviceFee);
	}
	
	
	public void applyTotalDiscount(PercentOrAbsolute percentOrAbsolute)
	{
		// Only stores the discount; Amount and AddlDiscount change on the next recalc.
		this.percentOrAbsolute = percentOrAbsolute;
	}

    public BigDecimal calcAdditional(){
		BigDecimal returnTotal = BigDecimal.ZERO;
		
		// Works on a copy so removing discounted items here never shortens allSelectedItems.
		ArrayList<OrderItem> removeItems = new ArrayList<>(this.allSelectedItems);
		BigDecimal subTotalForCalc = BigDecimal.ZERO;
		
		if (this.percentOrAbsolute.excludeItems){
			Log.i("exclude", "exclude items");
			// Leave out items that already carry their own discount
		    for(int i = 0; i < removeItems.size(); i++) {
		        // Stepping i back after a removal keeps the item that slides into slot i from
		        // being skipped.
		        if( removeItems.get(i).getTotalDiscount().signum() > 0) {
		        	removeItems.remove(i);
		        	i--;
		        }
		    }
		    
		    for (int j = 0; j < removeItems.size(); j++)
			{
				OrderItem orderItem = removeItems.get(j); 
				subTotalForCalc = subTotalForCalc.add(orderItem.getSubtotal());
			}
		    // Example: subtotals 20 and 30 where the 30 item has its own discount, with 10
		    // percent, give 20 × 0.1 = 2 as the additional discount.
		    returnTotal = subTotalForCalc.multiply((this.percentOrAbsolute.dPercent.divide(iOneHundered)));
		} else {
			Log.i("exclude", "do not exclude items");
			for (int j = 0; j < removeItems.size(); j++)
			{
				OrderItem orderItem = removeItems.get(j); 
				subTotalForCalc = subTotalForCalc.add(orderItem.getSubtotal());
			}
			// Without exclusion the rate applies to the sum of all item subtotals.
			returnTotal = subTotalForCalc.multiply((this.percentOrAbsolute.dPercent.divide(iOneHundered)));
			
		}
		return returnTotal;
	}

	/**
	 * Adds a tip to the transaction.
	 *
	 * @param value the value
	 */
	public void setTip(BigDecimal value) {
		this.Tip = value;
	}

	/**
	 * Whether amounts of a million or more are allowed.
	 */
	public boolean allowMillion() {
		return this.bMillion;
	}
	
	/**
	 * Create a payment-type transaction-type String for the Results Text.
	 * 
	 * @return the payment type name followed by the transaction type name
	 */
	public String getTransactionString() {
		
		// Joins the names of the payment type and the transaction type with one space.
		return PayType.name() + " " + TranType.name();
	}
	
	/** Clears all card data */
	public void clearCardData() {
		// Unlike resetPaymentInfo, leaves the check data, the type fields and the processor reply
		// untouched.
		CVV2 = "";
		CardData = new SerialCardData();
		Expire = new ExpireData(this);
	}
	
	/** Resets the stored payment data and response */
	public void resetPaymentInfo() {
		CardData = new SerialCardData();
		CVV2 = "";
		// ExpireData and CheckData are built with a reference to this transaction.
		Expire = new ExpireData(this); 
		// An existing CheckData object is reset in place rather than replaced.
		if (Check == null) {
			Check = new CheckData(this);
		} else {
			Check.reset();
		}
		// Payment type goes to NONE here, while reset picks CREDIT; after this, recalc leaves the
		// fees untouched while Amount is positive.
		PayType = new PaymentType(this, PaymentType.NONE);
		TranType = new TransactionType(this, TransactionType.SALE);
		FullResponse = "";
		ResponseChar = "";
		Auth = "";
		AuthCode = "";
		XactID = "";
		this.isSwiped = false;
	}
	

	/**
	 * Reads card data into this transaction.
	 *
	 * @return true, if successful
	 */
	public boolean parseCardData() {
		// Only swiped card data is parsed; keyed data returns false and leaves names and expiry as
		// they were.
		if (CardData.isSwiped() == false) {
			return false;
		}
		
		Expire.parseCardData();
		this.FirstName = CardData.getFirstName();
		this.LastName = CardData.getLastName();
		
		return true;
	}
	
	/**
	 * Resets response parameters for re-try of transaction
	 */
	public void retry() {
		myLogger.logString("Transaction Retry");
		
		// Clears just the reply fields, keeping amounts, customer and card data so the same sale
		// can be sent again.
		this.FullResponse = "";
		this.ResponseChar = "";
		this.Auth = "";
		this.AuthCode = "";
		this.XactID = "";
	}
	
	/**
	 * Resets the transaction
	 */
	public void reset() {
		// Passing false lets test drive mode pre-fill sample data.
		this.reset(false);
	}
	
	public void reset(boolean del) {
		myLogger.logString("Transaction Reset");
		
		this.bProcessing = false;
		this.bPrinting = false;
		
		String testdrive = "";
		try {
		// myMap may still be null if the instance was made before the app set Globals.myMap; the
		// caught NullPointerException leaves testdrive empty, so test drive is off.
		testdrive = myMap.getValue("TestDrive");
		} catch (NullPointerException e) { 
			Log.i ("Transaction","TestDrive was null");
		}
		
		// Only the exact lowercase text "true" turns test drive on.
		if (testdrive != null && testdrive.contentEquals("true")) {
			this.bTestDrive = true;
		} else {
			this.bTestDrive = false;
		}
		
		// Reads Globals.myMap directly rather than the copied field, guarding against null.
		String million = (Globals.myMap == null) ? null : Globals.myMap.getValue("Million");
		
		if (million != null && million.contentEquals("Y")) {
			this.bMillion = true;
		} else {
			this.bMillion = false;
		}
		
		this.Description = "";
		this.FirstName = "";
		this.LastName = "";
		this.Email = "";
		this.Phone = "";
		this.PurchaseOrder = "";
		
		this.BillingAddr = new Address();
		this.ShippingAddr = new Address();
		
		invAmount = 0.0;
		invTax = 0.0;
		invTotal = 0.0;
		this.fromInventory = false;
		
		this.AddlDiscount = BigDecimal.ZERO;	
		this.Amount = BigDecimal.ZERO;
		this.Tip = BigDecimal.ZERO;
		this.Tax = BigDecimal.ZERO;
		this.Tender = BigDecimal.ZERO;
		this.Discount = BigDecimal.ZERO;
		this.CashDiscount = BigDecimal.ZERO;
		this.percentOrAbsolute = null;
		this.CVV2 = "";
		this.QBInvoice = "";
		this.ConvenienceFee =  BigDecimal.ZERO;
		this.ServiceFee = BigDecimal.ZERO;
		this.allSelectedItems = new ArrayList<OrderItem> ();
		
		this.CardData = new SerialCardData();
		this.Expire = new ExpireData(this); 
		if (Check == null) {
			Check = new CheckData(this);
		} else {
			Check.reset();
		}
		PaymentType pType = PayType;
		// A reset transaction starts as a credit-card sale read through the card reader type MSR.
		PayType = new PaymentType(this, PaymentType.CREDIT);
		TranType = new TransactionType(this, TransactionType.SALE);
		ProcessAs = new ProcessType(this, ProcessType.MSR);
		
		this.FullResponse = "";
		this.ResponseChar = "";
		this.Auth = "";
		this.AuthCode = "";
		this.XactID = "";
		this.Signature = new byte[0];
		this.ReceiptData = "";
		
		this.bEmailReceipt = false;
		this.bPrintReceipt = false;
		this.bTextReceipt = false;
		
		// Defaults to requiring a signature after every reset.
		this.needsSignature = true;
		
		if (!allSelectedItems.isEmpty()){
			allSelectedItems.clear();
		}
		
		// Test drive mode pre-fills sample data
		if (this.bTestDrive == true && 
			del == false) {
			
			// Sample values are filled only in test drive mode and only when del is false, so
			// reset(true) always clears to blank.
			Description = "Test Transaction";
			Email = "jill@anymerchant.example";
			FirstName = "Jill";
			LastName = "Merchant";
			
			BillingAddr.Address1 = "1415 ";
			BillingAddr.City = "Downtown";
			BillingAddr.State = "TX";
			BillingAddr.Zip = "77008";
			BillingAddr.Company = "Cool Stuff, Inc.";
			Phone = "555-555-1212";
			
			Amount = new BigDecimal(100);
			Tip = BigDecimal.ZERO;
			Tax = BigDecimal.ZERO;
			CardData.SetPan("4111111111111111");
			CardData.SetExpire("01", "20");
			CVV2 = "999";
			
			Check.Routing = "111111118";
			Check.Account = "32245";
			Check.CheckNum = "123";
			Check.DLState = "TX";
			Check.DLNum = "1111111111";
		}
	}
	
	/**
	 * Parses response string and fills class members
	 */
	public void parseResponse() {
		
		String[] Token;
		String[] Reply;
		int i = 0;
		
		// An empty reply leaves every reply field unchanged.
		if (this.FullResponse.length() > 0) {
			
			Token = this.FullResponse.split(",");
			
			// A reply with fewer than two comma-separated fields is ignored, leaving previous
			// values in place.
			if (Token.length < 2) {
				return;
			}
				
			Reply = new String[Token.length];
			
			for (i = 0; i < Token.length; i++) {
				// Strips every double quote so quoted CSV fields become bare text.
				Reply[i] = Token[i].replaceAll(String.valueOf('"'), ""); 
			}
			
			// Field order is response char, auth text, then optional auth code and transaction id;
			// missing optional fields keep their earlier values.
			this.ResponseChar = Reply[0];
			this.Auth = Reply[1];
			
			if (Reply.length >= 3) {
				this.AuthCode = Reply[2];
			}
			
			if (Reply.length >= 4) {
				this.XactID = Reply[3];
			}
			
			myLogger.logString("ParseResponse: XactID - " + this.XactID);

		}
	}

	public void parseJSONResponse(Context context) {
		
		// An empty reply marks the response char as "U" and parses nothing.
		if (this.FullResponse.length() > 0) {
			try {
				JSONObject jsonRoot = new JSONObject(this.FullResponse);

				TransactionResponse transactionResponse = new TransactionResponse(
						context, jsonRoot);

				ResponseChar = transactionResponse.getRespChar();
				Auth = transactionResponse.getResponseText(); 
				XactID = transactionResponse.getXactID();
				AuthCode = transactionResponse.getAuth();
				
				// EMVResponseData is overwritten only when the reply carries EMV data, so an older
				// value otherwise stays.
				if (transactionResponse.getEmvData() != null)
				{
					EMVResponseData = transactionResponse.getEmvData();
				}
			} catch (JSONException e) {
				Logger.getLogger().logString("Transaction response in CSV");
				
				// Text that is not valid JSON is read again as the comma-separated format.
				parseResponse();
			}

		} else {
			ResponseChar = "U";
		}
	}

	// Special Check data settings
	public boolean requireSignature() { return (PayType.get() == PaymentType.CHECK && Check.UIReq.get(Check.ProcClass.name(), 700).equals("Y")); }
	/**
	 * True only for check payments whose UIReq entry for the current processor class and key 701
	 * is "Y"; for other pay types the lookup is skipped.
	 */
	public boolean voidOnDeclineSignature() { return (PayType.get() == PaymentType.CHECK && Check.UIReq.get(Check.ProcClass.name(), 701).equals("Y")); }

	public BigDecimal getTotal() {
		// Amount is already net of item and additional discounts, so only tip, tax and both fees
		// are added. Example: Amount 85, Tax 7, Tip 3 and zero fees give 95.
		return this.Amount.add(this.Tip).add(this.Tax).add(this.ConvenienceFee).add(this.ServiceFee);
	}
	
	public boolean shouldDoReversal(){
		// Same test as isApproved, but a null ResponseChar becomes "" and yields false instead of
		// failing.
		if (StringUtils.defaultString(this.getResponseChar()).equalsIgnoreCase("Y")) {
			return true;
		} else {
			return false;
		}
	}

	public String getDescription() {
		return this.Description;
	}

	public void setDescription(String inValue) {
		this.Description = inValue;
	}

	public String getFirstName() {
		return this.FirstName;
	}

	public void setFirstName(String inValue) {
		this.FirstName = inValue;
	}

	public String getLastName() {
		return this.LastName;
	}

	public void setLastName(String inValue) {
		this.LastName = inValue;
	}

	public String getEmail() {
		return this.Email;
	}

	public void setEmail(String inValue) {
		this.Email = inValue;
	}

	public String getPhone() {
		return this.Phone;
	}

	public void setPhone(String inValue) {
		this.Phone = inValue;
	}

	public String getPurchaseOrder() {
		return this.PurchaseOrder;
	}

	public void setPurchaseOrder(String inValue) {
		this.PurchaseOrder = inValue;
	}

	public Address getBillingAddr() {
		return this.BillingAddr;
	}

	public void setBillingAddr(Address inValue) {
		this.BillingAddr = inValue;
	}

	public Address getShippingAddr() {
		return this.ShippingAddr;
	}

	public void setShippingAddr(Address inValue) {
		this.ShippingAddr = inValue;
	}
	
	public PercentOrAbsolute getPercentOrAbsolute() {
		return this.percentOrAbsolute;
	}

	public void setPercentOrAbsolute(PercentOrAbsolute inValue) {
		this.percentOrAbsolute = inValue;
	}

	public BigDecimal getAddlDiscount() {
		return this.AddlDiscount;
	}

	public void setAddlDiscount(BigDecimal inValue) {
		this.AddlDiscount = inValue;
	}

	public BigDecimal getAmount() {
		return this.Amount;
	}

	public void setAmount(BigDecimal inValue) {
		this.Amount = inValue;
	}
	
	public BigDecimal getTip() {
		return this.Tip;
	}
	

	public BigDecimal getTax() {
		return this.Tax;
	}

	public void setTax(BigDecimal inValue) {
		this.Tax = inValue;
	}

	public BigDecimal getTender() {
		return this.Tender;
	}

	public void setTender(BigDecimal inValue) {
		this.Tender = inValue;
	}

	public BigDecimal getDiscount() {
		return this.Discount;
	}

	public void setDiscount(BigDecimal inValue) {
		this.Discount = inValue;
	}
	
	public void setEMVData(String inValue) {
		this.EMVData = inValue;
	}
	
	public String getEMVData() {
		return this.EMVData;
	}
	
	public void setEMVResponseData(String inValue) {
		this.EMVResponseData = inValue;
	}
	
	public String getEMVResponseData() {
		return this.EMVResponseData;
	}
	
	public void setResponseChar(String inValue) {
		this.ResponseChar = inValue;
	}
	
	public String getResponseChar() {
		return this.ResponseChar;
	}
	
	public boolean isNeedsSignature() {
		return needsSignature;
	}

	public void setNeedsSignature(boolean needsSignature) {
		this.needsSignature = needsSignature;
	}
	
	public boolean getNeedsSignature(){
		return this.needsSignature;
	}
	
	public String getAuth() {
		return this.Auth;
	}
	
	public void setAuth(String inValue) {
		this.Auth = inValue;
	}
	
	public String getAuthCode() {
		return this.AuthCode;
	}
	
	public void setAuthCode(String inValue) {
		this.AuthCode = inValue;
	}
	
	public String getXactID() {
		return this.XactID;
	}
	
	public void setXactID(String inValue) {
		this.XactID = inValue;
	}
	
	public BigDecimal getCashDiscount() {
		return this.CashDiscount;
	}
	
	public void setCashDiscount(BigDecimal inValue) {
		this.CashDiscount = inValue;
	}
	
	public BigDecimal getConvenienceFee() {
		return this.ConvenienceFee;
	}
	
	public void setConvenienceFee(BigDecimal inValue) {
		this.ConvenienceFee = inValue;
	}
	
	public BigDecimal getServiceFee() {
		return this.ServiceFee;
	}
	
	public void setServiceFee(BigDecimal inValue) {
		this.ServiceFee = inValue;
	}
	
}
