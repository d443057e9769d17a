/*
 * Posts the current sale to the payment gateway on a background thread and records the reply on
 * the shared Transaction singleton. onPreExecute may show a progress dialog. doInBackground builds
 * one form post from global account settings, device details, fields for the payment type,
 * amounts, customer data, line items and a verification hash, then stores and parses the response
 * in processResults. After an approved non-EMV reply with a Bluetooth printer attached, a second
 * post fetches a QR code image. onPostExecute clears the processing flag, closes the dialog and
 * notifies the listener, in that order.
 */
package com.veltaZo.ePNMobile.base.util;

import MD5.MD5_2;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.Transaction;
import com.veltaZo.ePNMobile.base.device.BTDevice;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public class ProcessTransaction extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Optional; when null, completion shows only through bProcessDone and the Transaction flags.
	 */
	private processTransactionListener mListener;
	
	/**
	 * Must be called before execute, because onPreExecute reads the flag once to decide whether to
	 * show the dialog.
	 */
	public void setHideProcessDialog(boolean val) {
		hideProcessDialog = val;
	}
	
	public interface processTransactionListener {
		public void onPostExecuteConcluded();
	}
	
	public final void setListener(processTransactionListener listener) {mListener = listener;}

    /**
     * Bluetooth singleton taken at construction; processResults asks it for the connected device
     * to decide on the QR code request.
     */
    private BluetoothService myBTService = BluetoothService.getInstance();

    public NumberFormat nFormat;
    /**
     * Set to true only in onPostExecute, which also runs when doInBackground returns early.
     */
    public boolean bProcessDone;

    private boolean hideProcessDialog;

    private Activity activity;
    private Context myContext;
    private Transaction myXact;
    private Logger myLogger;

    private ProgressDialogFragment dialog;

    public boolean bConfigUpdated;
 

    /**
     * The transaction is the shared singleton rather than a parameter, so whatever
     * Transaction.getTransaction() holds at construction is what gets posted and updated.
     */
    public ProcessTransaction(Context c, Activity a){
    	this.activity = a;
    	myContext = c;
		myLogger = Logger.getLogger();
		myXact = Transaction.getTransaction();
		nFormat = NumberFormat.getCurrencyInstance(Locale.US);
    }
    

    @Override
    protected void onPreExecute(){
        Log.i("ePNMobileLogger", "OnPreExecute");

        if(!hideProcessDialog) {
            dialog = ProgressDialogFragment.newInstance("Please Wait...",activity.getString(R.string.process_dialog_text));
            dialog.show(activity.getFragmentManager(), activity.toString());

        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(null);
        Log.i("ePNMobileLogger", "OnPostExecute");

        // Reset here too because doInBackground can return early on a bad item quantity and skip
        // processResults, the other place that clears it.
        myXact.bProcessing = false;

        if(dialog!= null) {
            // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
            // state.
            dialog.dismissAllowingStateLoss();
        }
        bProcessDone = true;
        if (mListener != null) {
        	mListener.onPostExecuteConcluded();
        }
    }

    // Over-ride the doInBackground method
    @Override
    protected Void doInBackground(Void... params) {
        myLogger.logString("Posting Transaction");

    	// Marks the shared transaction busy for the whole request; processResults and
    	// onPostExecute both reset it.
    	myXact.bProcessing = true;

    	//This section holds the task to transact or process a sale
		String url = activity.getResources().getString(R.string.url_transact);
		Log.i("ProcessTransaction", url);
		ePNHttpPost httpPost = new ePNHttpPost(url);		
    	String nextField;
    	
    	String ePNAcct = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_ePNAccount));
    	String phone = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber));
    	String devID = Globals.myMap.getValue("DevID");

        // Carrier, manufacturer, model and OS release are sent with every sale alongside the
        // account and device IDs.
        final TelephonyManager tm = (TelephonyManager) myContext.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = tm.getNetworkOperatorName();

        String OEM = Build.MANUFACTURER;
        String Model = Build.MODEL;
        String OSVersion = String.valueOf(Build.VERSION.RELEASE);
        String TestMode = Globals.myMap.getValue("TestDrive");
    	httpPost.addParam("SKIP_MISSING", "1");
        httpPost.addParam("NODUPLICATES", "TRUE");
        if(TestMode != null && TestMode.contentEquals("true")) {
        	httpPost.addParam("NODUPLICATES", "TRUE");
        }
    	httpPost.addParam("JSON", "YES");
    	
    	httpPost.addParam(Globals.appContext.getString(R.string.global_param_ePNAccount), ePNAcct);
    	httpPost.addParam(Globals.appContext.getString(R.string.global_param_PhoneNumber), phone);
    	httpPost.addParam("STID", devID);
    	httpPost.addParam("OS", "Android");
    	httpPost.addParam("Version", "A" + Globals.myVersion);
        httpPost.addParam("Carrier", carrier);
        httpPost.addParam("OEM", OEM);
        httpPost.addParam("Model", Model);
        httpPost.addParam("OSVersion", OSVersion);

        if(Globals.myMap.getValue("Swiper") != null) {
            // A Bluetooth chipper setting is replaced by a device name resource and the swiper
            // value BBPOS. Any other configured name is sent as both Device and Swiper, and
            // nothing is sent when no swiper is set.
            if (Globals.myMap.getValue("Swiper").equalsIgnoreCase(myContext.getString(R.string.chipper_bluetooth))) {

                httpPost.addParam("Device", myContext.getString(R.string.chipper_bt_device_name));
                httpPost.addParam("Swiper", "BBPOS");
            } else {
                httpPost.addParam("Device", Globals.myMap.getValue("Swiper"));
                httpPost.addParam("Swiper", Globals.myMap.getValue("Swiper"));
            }
        }
    	// Cash sales put a prefix on the transaction type: if postval() returns X, TranType is
    	// sent as CashX; every other payment type sends it unchanged.
    	StringBuilder s = new StringBuilder(myXact.TranType.postval()); 

    	// pay type 1 is cash
    	if(myXact.PayType.get() == PaymentType.CASH) {
    		s.insert(0, "Cash");
    	}

    	httpPost.addParam("TranType", s);
    	httpPost.addParam("PaymentType", myXact.PayType.postval());
    	
    	// Last element of the verification string: the track for a swiped card, the PAN for a
    	// keyed card, the routing number for a check, and empty for EMV cards and cash.
    	String thirdField = "";

    	
    	switch(myXact.PayType.get()) {
    	case PaymentType.CREDIT: // card

            // compareTo returns 1 only when the fee is above zero, so zero fees are left out of
            // the post.
            if (myXact.getConvenienceFee().compareTo(BigDecimal.ZERO)==1) //We have a convenience fee
            {
               httpPost.addParam("Convenience", MoneyUtils.bDtoString(myXact.getConvenienceFee()));
            }
            if (myXact.getServiceFee().compareTo(BigDecimal.ZERO)==1) //We have a service fee
            {
               httpPost.addParam("ServiceFee", (Globals.myMap.getValue("ServiceFeeAccount") + "," + MoneyUtils.bDtoString(myXact.getServiceFee())+",ServiceFeeDescriptor"));
            }
            
            Log.i("SYMEVAN", "isSwiped: "+myXact.CardData.isSwiped());
            // EMV cards send encrypted and EMV data with entry method S and leave thirdField
            // empty; PIN block and key serial go out only when both exist.
            if(myXact.getCardData().isEMVCard()) {
            	httpPost.addParam("EntryMethod", "S");
            	httpPost.addParam("EncFormat", myXact.CardData.getEncFormat());
            	httpPost.addParam("EncData", myXact.CardData.getEncData());
            	httpPost.addParam("EmvData", myXact.getCardData().getEMVData());
            	if(myXact.getCardData().getPinBlock() != null && myXact.getCardData().getKeySerial() != null) {
                    httpPost.addParam("PINBlock", myXact.getCardData().getPinBlock().toHexString());
	                httpPost.addParam("KeySerial", myXact.getCardData().getKeySerial().toHexString());
            	}

                // Only when getTranType() returns 6 does the request carry the existing
                // transaction ID.
                if(myXact.getTranType() == 6) {
                	httpPost.addParam("TransID", myXact.XactID);
                }

            } else {
		    	// Swiped magstripe cards send the track as CardData; when an encryption format is
		    	// present, the same track is repeated as EncCardData along with the format and
		    	// data.
		    	if (myXact.CardData.isSwiped()) {
		    		httpPost.addParam("EntryMethod", "S");
		    		thirdField = myXact.CardData.getTrack();
		    		httpPost.addParam("CardData", thirdField); 

		    		if(myXact.CardData.getEncFormat() != null && myXact.CardData.getEncFormat().length() > 0) {
		    			httpPost.addParam("EncCardData", thirdField); 
				    	httpPost.addParam("EncFormat", myXact.CardData.getEncFormat());
				    	httpPost.addParam("EncData", myXact.CardData.getEncData()); 
		    		}
                    if(myXact.getCardData().getPinBlock() != null
                    		&& myXact.getCardData().getKeySerial() != null) {
                    	httpPost.addParam("PINBlock", myXact.getCardData().getPinBlock().toHexString());
                    	httpPost.addParam("KeySerial", myXact.getCardData().getKeySerial().toHexString());
                    }
		    	}
		    	else
		    	{
		    		// Keyed cards send the PAN with entry method M plus expiry, and CVV2 with type
		    		// 1 only when one was entered.
		    		thirdField = myXact.CardData.getPan().toString();
		    		httpPost.addParam("EntryMethod", "M");
		    		httpPost.addParam("CardData", thirdField); 
		    		httpPost.addParam("ExpMonth", myXact.CardData.getExpMM());
		            httpPost.addParam("ExpYear", myXact.CardData.getExpYY());
		            if (myXact.CVV2.length() > 0) {
		            	httpPost.addParam("CVV2", myXact.CVV2);
		            	httpPost.addParam("CVV2Type", "1");
		            }
		    	}
            }

            // When the global double-fallback flag is set, the counter is reset through
            // setFallbacks(0) and the double_fallback parameter is sent with the one string
            // resource.
            if(Globals.doubleFallbacks) {
                Globals.setFallbacks(0);
                httpPost.addParam(myContext.getString(R.string.double_fallback), 
                		myContext.getString(R.string.one));
            } 
    		break;

    	case PaymentType.CASH: // cash
    		// Rounding is applied only when the tendered amount is positive, and the cleaned
    		// string form is what gets posted.
    		if(myXact.Tender.compareTo(BigDecimal.ZERO) > 0) {
    			MoneyUtils.setRounding(myXact.Tender);
    		}
    		Globals.myLogger.logString("CASH TRAN: tendered: " + MoneyUtils.bDStringCleaner(MoneyUtils.bDtoString(myXact.Tender)));
                    httpPost.addParam("CashTendered", MoneyUtils.bDStringCleaner(MoneyUtils.bDtoString(myXact.Tender)));
                    // signum() > 0 skips a zero or negative cash discount.
                    if(myXact.getCashDiscount().signum() > 0) {
                    	httpPost.addParam("CashDiscount", MoneyUtils.bDtoString(myXact.getCashDiscount()));
                    }
    		break;
    	
    	case PaymentType.CHECK: // check
    		// Optional check and identity fields are sent only when non-empty; routing, account,
    		// account type, license and processing fields are always sent.
    		if (myXact.Check.BankName.length() > 0) {
    			httpPost.addParam("BankName", myXact.Check.BankName);
    		}
    		if(myXact.Check.CheckNum.length() > 0) {
    			httpPost.addParam("NCNCheckNum", myXact.Check.CheckNum);
    		}
    		if(myXact.Check.DOB.length() > 0) {
    			httpPost.addParam("IdentityDOB", myXact.Check.DOB);
    		}
    		if(myXact.Check.DOBYear.length() > 0) {
    			httpPost.addParam("IdentityDOBYear", myXact.Check.DOBYear);
    		}
            if (myXact.Check.SSN4.length() > 0) {
            	httpPost.addParam("IdentitySSN4", myXact.Check.SSN4);

            }
    		httpPost.addParam("NCNRoutingNum", myXact.Check.Routing);
    		httpPost.addParam("NCNAccountNum", myXact.Check.Account);
            httpPost.addParam("NCNAccountType", myXact.Check.AcctType.postval());
            httpPost.addParam("NCNDLState", myXact.Check.DLState);
            httpPost.addParam("NCNDLNum", myXact.Check.getNCNDLNum());
    		httpPost.addParam("NCNTran", myXact.Check.ProcClass.postval());
    		httpPost.addParam("NCNOverride", myXact.Check.ProcType.postval());
    		thirdField = myXact.Check.Routing;
    		break;
    	}
    	
    	// Tip is rounded before posting and sent only when positive, as is tax; Amount is always
    	// the transaction total.
    	if (myXact.Tip.signum() > 0) {
    		MoneyUtils.setRounding(myXact.Tip);
    		httpPost.addParam("Tip", MoneyUtils.bDtoString(myXact.Tip)); 
    	}
    	
    	if (myXact.Tax.signum() > 0) {
    		httpPost.addParam("Tax", MoneyUtils.bDtoString(myXact.Tax)); 
    	}

    	httpPost.addParam("Amount", MoneyUtils.bDtoString(myXact.getTotal())); 
    	
    	// Customer fields are posted only when non-empty; Email is the only one guarded against
    	// null, so the others must be non-null strings.
    	if (myXact.Description.length() > 0) {
    		httpPost.addParam("Description", myXact.Description);
    	}
    	
    	if (myXact.FirstName.length() > 0) {
    		httpPost.addParam("FirstName", myXact.FirstName);
    	}

    	if (myXact.LastName.length() > 0) {
    		httpPost.addParam("LastName", myXact.LastName);
    	}
    	
    	if (myXact.BillingAddr.Address1.length() > 0) {
    		httpPost.addParam("Address", myXact.BillingAddr.Address1);
    	}
    	
    	if (myXact.BillingAddr.City.length() > 0) {
    		httpPost.addParam("City", myXact.BillingAddr.City);
    	}
    	
    	if (myXact.BillingAddr.State.length() > 0) {
    		httpPost.addParam("State", myXact.BillingAddr.State);
    	}
    	
    	if (myXact.BillingAddr.Zip.length() > 0) {
    		httpPost.addParam("Zip", myXact.BillingAddr.Zip);
    	}

    	if (myXact.Phone.length() > 0) {
    		httpPost.addParam("Phone", myXact.Phone);
    	}
    	
    	if ((myXact.Email != null) && (myXact.Email.length() > 0)) {
    		httpPost.addParam("EMail", myXact.Email);
    	}

    	if (myXact.BillingAddr.Company.length() > 0) {
    		httpPost.addParam("Company", myXact.BillingAddr.Company);
    	}
    	
    	// A non-empty QBInvoice is sent inside AppData after the prefix PlugInRefNum~.
    	if (myXact.QBInvoice.length() > 0) {
    		httpPost.addParam("AppData", "PlugInRefNum~" + myXact.QBInvoice);
    	}

    	
    	// Items are posted in list order, adding one value per item key; type 0 uses the ItemInvt
    	// keys and every other type uses the Item keys.
    	if (myXact.allSelectedItems.size() > 0) {
    		for(int i = 0; i < myXact.allSelectedItems.size(); i++){
    			OrderItem anItem = myXact.allSelectedItems.get(i);
    			Log.i("POST", "Item total: " + anItem.iTotal);

    			// Any item with quantity below one, such as 0.5, abandons the whole task: nothing
    			// is posted, FullResponse keeps its old value, and onPostExecute still runs.
    			if(anItem.iQty.compareTo(BigDecimal.ONE) < 0) {
    				Log.i("POST", "returning null");
    				return null;
    			}

    			if(anItem.getiItemType() == 0) {
	    			//Inventory item
	    			Log.i("ITEM_TYPE", "Inventory Item");
	    			
	    			nextField = anItem.iQty.toString();
	    			httpPost.addParam("ItemInvtQty", nextField);
	 
	    			nextField = anItem.iPrice.toString();
	    			httpPost.addParam("ItemInvtCost", nextField);
	
	    			nextField = anItem.iDiscountSub.toString();
	    			httpPost.addParam("ItemInvtDisct", nextField);
	    			
	    			nextField = anItem.iTaxSub.toString();
	    			httpPost.addParam("ItemInvtTax", nextField);
	
	    			nextField = anItem.myItem.sCode;
	    			httpPost.addParam("ItemInvtID", nextField);

	                nextField = MoneyUtils.bDtoString(anItem.iTotal);
	                httpPost.addParam("ItemInvtPrice", nextField);


	                final String TAG = Globals.appContext.getString(R.string.inventory_post);
	                Log.i(TAG, "Count: " + i);
	                Log.i(TAG, "Description: " + anItem.sDescription);
	                Log.i(TAG, "Discount: " + anItem.iDiscountSub.toString());
	                Log.i(TAG, "Tax: " + anItem.iTaxSub.toString());
	                Log.i(TAG, "Cost: " + anItem.iPrice.toString());
	                Log.i(TAG, "Qty: " + anItem.iQty.toString());
	                Log.i(TAG, "Price: " + MoneyUtils.bDtoString(anItem.iTotal));


                } else {
	    			Log.i("ITEM_TYPE", "Non-Inventory Item");
	    			nextField = anItem.iQty.toString();
	    			httpPost.addParam("ItemQty", nextField);
	                nextField = anItem.iPrice.toString();
	                httpPost.addParam("ItemCost", nextField);
	
	                nextField = anItem.iDiscountSub.toString();
	                httpPost.addParam("ItemDisc", nextField);

                    // A null tax subtotal is posted as zero formatted by bDtoString.
                    if (anItem.getiTaxSub() != null){
	                nextField = anItem.iTaxSub.toString();
	                } else {
	                nextField = MoneyUtils.bDtoString(BigDecimal.ZERO);
	                }

                    httpPost.addParam("ItemTax", nextField);

	                nextField = anItem.sDescription;
	                httpPost.addParam("ItemDesc", nextField);

	                nextField = MoneyUtils.bDtoString(anItem.iTotal);
	                httpPost.addParam("ItemPrice", nextField);
	
	                Log.i("NON-INVENTORY_POST", anItem.iDiscountSub.toString());
	    		}

            }
    		
    	}

    	//Add Additional Discount item if applicable
    	if(myXact.AddlDiscount != null && myXact.AddlDiscount.signum() > 0) {
			// An additional discount is posted as one more non-inventory item with quantity 1 and
			// a negated cost, so a 2.50 discount becomes -2.50, with no tax, discount or price
			// keys.
			Log.i("ITEM_TYPE", "Additional Discount Item");
			nextField = BigDecimal.ONE.toString();
			httpPost.addParam("ItemQty", nextField);
			nextField = MoneyUtils.bDtoString(myXact.AddlDiscount.negate());
			httpPost.addParam("ItemCost", nextField);
			nextField = "Additional Discount";
			httpPost.addParam("ItemDesc", nextField);
		}

    	
    	// Built after the switch so thirdField is final; key K, account A, total T, phone P and
    	// keyed PAN N hash the string K,A,T,P,N, sent in hex as Verification.
    	BigDecimal theAmount = myXact.getTotal();

        String secretKey = Globals.myMap.getValue("SecretKey");
    	nextField = new String(secretKey + "," + ePNAcct + "," + MoneyUtils.bDtoString(theAmount) + "," + phone + "," + thirdField);

    	MD5_2 hashFunc = new MD5_2();
    	hashFunc.update(nextField.getBytes());
    	
    	httpPost.addParam("Verification", hashFunc.getHexString());
    	
    	// Captured signature bytes are hex-encoded and sent under a fixed file name.
    	if(myXact.Signature.length > 0)
    	{
    		httpPost.addParam("SignatureFile", "signature.png");
    		nextField = ePNStringUtils.toHexString(myXact.Signature);
    		httpPost.addParam("SignatureHexData", nextField);
    	}

    	String results = httpPost.post();

        Globals.myLogger.logString("Done Posting Transaction");

        Globals.myLogger.logString("Results for transcation: " + results);
        
        // Stored before parsing because processResults reads the reply from FullResponse.
        myXact.FullResponse = results;

        processResults();

        Globals.myLogger.logString("doInBackground Complete");
        return null;
    }
    
    /**
     * Parses the stored reply into the transaction. An approved reply (response character Y) that
     * was not processed as EMV, with no EMV Bluetooth device connected, marks the transaction
     * complete and fetches a QR code when the connected device is a printer.
     */
    private void processResults() {
        Globals.myLogger.logString("Process Results: (" + myXact.FullResponse + ")");
        myXact.parseJSONResponse(myContext);

        if(myXact.ResponseChar.contentEquals("Y") && myXact.ProcessAs.getCurrent() != ProcessType.EMV)
        {
            if(!isMP200()) {
            myXact.bComplete = true;

                BTDevice btDevice = myBTService.getDevice();
            if (btDevice != null && btDevice.isPrinter()) {
                    getQRCode();
                }
            }

        }

        myXact.bProcessing = false;
    }

    /**
     * True when the Bluetooth service has a device and that device reports itself as an EMV
     * device.
     */
    private boolean isMP200(){
        if(BluetoothService.getInstance().getDevice() != null && BluetoothService.getInstance().getDevice().isEMVDevice()) return true;

        return false;
    }

    /**
     * Runs on the background thread from processResults; posts the transaction ID with size m to
     * the promote URL, signed in the same pattern but with a zero amount and a fixed tail.
     */
    private void getQRCode()
    {
        String urlstr = Globals.appContext.getString(R.string.url_promote);
        
        ePNHttpPost httpPost = new ePNHttpPost(urlstr);
        
    	String nextField;
    	
    	String ePNAcct = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_ePNAccount));
    	String phone = Globals.myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber));
    	String devID = Globals.myMap.getValue("DevID");
    	
    	httpPost.addParam(Globals.appContext.getString(R.string.global_param_ePNAccount), ePNAcct);
    	httpPost.addParam(Globals.appContext.getString(R.string.global_param_PhoneNumber), phone);
    	httpPost.addParam("STID", devID);
    	httpPost.addParam("OS", "Android");
    	httpPost.addParam("Version", "A" + Globals.myVersion);
    	
    	httpPost.addParam("XactID", myXact.XactID);
    	
    	httpPost.addParam("Size", "m");
    	
    	BigDecimal theAmount = new BigDecimal(0.00);
    	String secretKey = Globals.myMap.getValue("SecretKey");

    	// theAmount is always zero, so tempAmount formats as 0.00 under the US locale.
    	String tempAmount = String.format(Locale.US, "%1.2f", theAmount.doubleValue());
    	nextField = new String(secretKey +"," + ePNAcct + "," + tempAmount + "," + phone + "," + "X" + "1" + "1" + "1" + "1");
    	MD5_2 hashFunc = new MD5_2();
    	hashFunc.update(nextField.getBytes());
    	
    	httpPost.addParam("Verification", hashFunc.getHexString());
    	
    	
    	String results = httpPost.post();
    
    	// The image bytes are kept only when post() returns the string image/png; any other result
    	// leaves QRCode unchanged.
    	if(results.equals("image/png")) {
    		myXact.QRCode = httpPost.getContentBytes();
    	}
    }


}
