package com.veltaZo.ePNMobile.base.printers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.util.ePNStringUtils;
import com.calbelia.android.sdk.powapos.PowaPOS;
import com.calbelia.android.sdk.powapos.core.PowaPOSEnums;
import com.calbelia.android.sdk.powapos.core.callbacks.PowaPOSCallback;
import com.calbelia.android.sdk.powapos.drivers.s10.PowaS10Scanner;
import com.calbelia.android.sdk.powapos.drivers.tseries.PowaTSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Powa extends PrinterBase implements Printer
{
	public static final int POWA = 103;

	private final String TAG = "POWA";
	PowaPOSCallback callback;
	private PowaPOS powaPOS;
	boolean mcuInitialized;
	private boolean bPrintSignature;

	public Powa(Context context, Handler mHandler) {
		super(context);

		/*
		 * Create callback for PowaPOS library and attach it to PowaPOS on
		 * creation
		 */
		callback = new PowaPOSCallback() {

			@Override
			public void onCashDrawerStatus(PowaPOSEnums.CashDrawerStatus status) {
			}

			@Override
			public void onMCUBootloaderUpdateFailed(PowaPOSEnums.BootloaderUpdateError error) {
			}

			@Override
			public void onMCUBootloaderUpdateFinished() {
			}

			@Override
			public void onMCUBootloaderUpdateProgress(int progress) {
			}

			@Override
			public void onMCUBootloaderUpdateStarted() {
			}

			@Override
			public void onMCUFirmwareUpdateFinished() {
			}

			@Override
			public void onMCUFirmwareUpdateProgress(int progress) {
			}

			@Override
			public void onMCUFirmwareUpdateStarted() {
			}

			@Override
			public void onMCUInitialized(PowaPOSEnums.InitializedResult result) {

				// Callback on MCU initialized
				if (result.equals(PowaPOSEnums.InitializedResult.SUCCESSFUL)) {
					// MCU initialized successfully
					Powa.this.mHandler.obtainMessage(PRINTER_CONNECTED_MSG).sendToTarget();
				}

			}

			@Override
			public void onMCUSystemConfiguration(Map<String, String> configuration) {
			}

			@Override
			public void onPrintJobCompleted(PowaPOSEnums.PrintJobResult result) {
			}

			@Override
			public void onRotationSensorStatus(PowaPOSEnums.RotationSensorStatus status) {
			}

			@Override
			public void onScannerInitialized(PowaPOSEnums.InitializedResult result) {
			}

			@Override
			public void onScannerRead(String barcode) {
				Message msg = Powa.this.mHandler.obtainMessage(PRINTER_SCANNER_MSG);
				msg.obj = barcode;
				msg.sendToTarget();
			}

			@Override
			public void onUSBDeviceAttached(PowaPOSEnums.PowaUSBCOMPort port) {
			}

			@Override
			public void onUSBDeviceDetached(PowaPOSEnums.PowaUSBCOMPort port) {
			}

			@Override
			public void onUSBReceivedData(PowaPOSEnums.PowaUSBCOMPort port, byte[] data) {
			}
			
		};

		powaPOS = new PowaPOS(context, callback);
		
		// T Series -->
		PowaTSeries tSeries = new PowaTSeries(context);
		powaPOS.addPeripheral(tSeries);
		
		// S10 -->
		PowaS10Scanner mS10Scanner = new PowaS10Scanner(context);
		powaPOS.addPeripheral(mS10Scanner);
		
		this.mHandler = mHandler;
		
		// connect scanner
	    connectScanner();
	}
	
	
	@Override
	public boolean isPrinterConnected() {
		return powaPOS != null && powaPOS.getMCU() != null ? powaPOS.getMCU().isConnected() : false;
	}
	

	@Override
	public void closePrinter() {
		if(powaPOS != null) {
			powaPOS.dispose();
			powaPOS = null;
		}
	}

	private void connectScanner(){
		if(powaPOS.getAvailableScanners().size() > 0){
			powaPOS.selectScanner(powaPOS.getAvailableScanners().get(0));
		}
	}

	@Override
	public boolean isScannerConnected(){
		return powaPOS.getScanner().isDeviceConnected();
	}
	
	public void setPowaIntent(Intent intent) {
		PowaPOS.onNewIntent(mContext, intent);
	}
	
	public void onStart() {
		if(powaPOS == null) {
			// T Series -->
			PowaTSeries tSeries = new PowaTSeries(mContext);
			powaPOS = new PowaPOS(mContext, callback);
			powaPOS.addPeripheral(tSeries);

			// S10 -->
			PowaS10Scanner mS10Scanner = new PowaS10Scanner(mContext);
			powaPOS.addPeripheral(mS10Scanner);
			
		}
	}

	@Override
	public void openCashDrawer() {
		// no op
	}

	@Override
	public boolean openPrinter() {
		// no op
		return false;
	}


	@Override
	public boolean printReceipt(boolean bMerchantCopy) {

		List<Object> receiptData = null;

			receiptData = ePNStringUtils.parseReceipt(myXact.ReceiptData);
			if(receiptData != null && receiptData.size() > 0) {
				printNow((parseReceipt((JSONArray)receiptData.get(0), (JSONObject)receiptData.get(1))), bMerchantCopy);
				return true;
			}
			return false;
	}

	private void print(String printString) {
		powaPOS.printText(printString);
	    if(bPrintSignature){
	    	powaPOS.printImage(getSignature());
	    } 
	}
	
	private void printNow(String printString, boolean bMerchantCopy){
		
		if(bMerchantCopy) {
			if(myXact.bPrintReceipt) {
				
				print(printString);
			}
			
			// check preferences
			String printMerchantCopy = Globals.myMap.getValue("PrintMerchantReceipt");
			if(printMerchantCopy != null && printMerchantCopy.equalsIgnoreCase("Yes")) {
				
				print(printString);
			}
		} else {
			
			print(printString);
		}
	}
	
	private String parseReceipt(JSONArray jsonReceiptObjects, JSONObject formatObject){
		
		bPrintSignature = false;
		StringBuilder printerBuilder = new StringBuilder();
		try {
			String printText = null;

				for(int i = 0; i < jsonReceiptObjects.length(); i++){

					JSONObject inJSONObject = jsonReceiptObjects.getJSONObject(i);
					String inObjectType = inJSONObject.getString("type");

					if(inObjectType.equalsIgnoreCase("text")){
						String id = inJSONObject.getString("id");
						
						// stop at the merchant copy section
						if(id.equalsIgnoreCase("Merchant Copy") || id.equalsIgnoreCase("MerchantCopy")) {
							break;
						}

						printerBuilder.append(getAlignment(inJSONObject.getString("align")));
						if(id.contains("Verbiage") || 
								id.equalsIgnoreCase("BotText") || 
								id.equalsIgnoreCase("TopText")){
							try{
								printText = inJSONObject.getJSONArray(Globals.appContext.getResources().getString(R.string.value)).getString(0).replaceAll("(?m)[\"|\\[|\\]]", "");
							}
							catch(PatternSyntaxException e){
								Log.i(TAG, e.getMessage());
							}
							catch(IllegalArgumentException e){
								Log.i(TAG, e.getMessage());
							}
							catch(IndexOutOfBoundsException e){
								Log.i(TAG, e.getMessage());
							}

						}
						else{
							printText = inJSONObject.getString(Globals.appContext.getResources().getString(R.string.value));
						}

						if(!printText.contains("null") && printText != null) {
							printerBuilder.append(printText);
							printerBuilder.append(Globals.appContext.getResources().getString(R.string.new_line));
						}

					}
					else if(inObjectType.equalsIgnoreCase("lineFeed")){
						printerBuilder.append(Globals.appContext.getResources().getString(R.string.new_line));
					}
					else if(inObjectType.equalsIgnoreCase("image")){
						String imageString = inJSONObject.getString("id");
						if(imageString.equalsIgnoreCase("SigCap")){
							// set flag to capture signature
							bPrintSignature = true;
						}
					}
					else if(inObjectType.equalsIgnoreCase("itemListing")){
						JSONArray itemListingArray = inJSONObject.getJSONArray(Globals.appContext.getResources().getString(R.string.columns));
						printerBuilder.append(formatItemListing(itemListingArray));
					}
					else if(inObjectType.equalsIgnoreCase("labelValuePair")){
						JSONArray labelValueParis = formatObject.getJSONObject("labelValuePair").getJSONArray(Globals.appContext.getResources().getString(R.string.columns));
						JSONArray labelValueParisValues = inJSONObject.getJSONArray(Globals.appContext.getResources().getString(R.string.columns));
						printerBuilder.append(formatLabelValuePair(labelValueParis, labelValueParisValues));
					}
					else if(inObjectType.equalsIgnoreCase("labelRightValuePair")){
						JSONArray labelRightValuePairs = inJSONObject.getJSONArray(Globals.appContext.getResources().getString(R.string.columns));
						printerBuilder.append(formatRightValuePair(labelRightValuePairs));
					}
				}

		} catch (JSONException e) {

			e.printStackTrace();
		} 

		return printerBuilder.toString();
	}

	private String getAlignment(String align){
		
		if(align.equalsIgnoreCase("left")){
			return "";
		}
		else if(align.equalsIgnoreCase("center")){
			return Globals.appContext.getResources().getString(R.string.tab) + Globals.appContext.getResources().getString(R.string.tab);
		}
		else if(align.equalsIgnoreCase("right")){
			return Globals.appContext.getResources().getString(R.string.tab) + Globals.appContext.getResources().getString(R.string.tab) + Globals.appContext.getResources().getString(R.string.tab);
		}
		return Globals.appContext.getResources().getString(R.string.tab) + Globals.appContext.getResources().getString(R.string.tab) + Globals.appContext.getResources().getString(R.string.tab);
	}

	private String formatItemListing(JSONArray listingObjectArray){
		List<String> itemList = new ArrayList<String>();
		StringBuilder formatedListBuilder = new StringBuilder();
		try{

			for(int i = 0; i < listingObjectArray.length(); i++){
				itemList.add(listingObjectArray.getJSONObject(i).getString(Globals.appContext.getResources().getString(R.string.value)));
			}

			for(int i = 0; i < 3; i++){
				switch (i) {
				case 0:
					formatedListBuilder.append(itemList.get(0));
					formatedListBuilder.append(Globals.appContext.getResources().getString(R.string.tab));
					break;
				case 1:
					formatedListBuilder.append(formatLineItemSpacing(itemList.get(1)));

					break;
				case 2:
					formatedListBuilder.append(itemList.get(2));
					formatedListBuilder.append(Globals.appContext.getResources().getString(R.string.new_line));
					break;

				default:
					break;
				}
			}

		}
		catch(JSONException e){
			e.printStackTrace();
		}

		return formatedListBuilder.toString();
	}
	
	private String formatLabelValuePair(JSONArray labeValueFormatArray, JSONArray labelValuePairArray){
		StringBuilder labelValuePairBuilder = new StringBuilder();
		try{
			for(int i = 0; i < labeValueFormatArray.length(); i ++){
				
				if(labeValueFormatArray.getJSONObject(i).optString("style", null) != null){
					labelValuePairBuilder.append("\u001B" + "!"+"\u0001");
				}
				else{
					labelValuePairBuilder.append("\u001B" + "!"+"\u0000");
				}
				
				labelValuePairBuilder.append(labelValuePairArray.getJSONObject(i).getString(Globals.appContext.getResources().getString(R.string.value)));
				labelValuePairBuilder.append(Globals.appContext.getResources().getString(R.string.tab));
				
				if(i == labeValueFormatArray.length() - 1){
					labelValuePairBuilder.append(Globals.appContext.getResources().getString(R.string.new_line));
				}
			}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		
		return labelValuePairBuilder.toString();
	}

	private String formatRightValuePair(JSONArray rightValuePairs){
		StringBuilder rightValuePairBuilder = new StringBuilder();
		List<String> rightValuePairList = new ArrayList<String>();
		try{
			for(int i = 0; i < rightValuePairs.length(); i++){
				rightValuePairList.add(rightValuePairs.getJSONObject(i).getString(Globals.appContext.getResources().getString(R.string.value)));
			}
			
			String tab = Globals.appContext.getResources().getString(R.string.tab);
			rightValuePairBuilder.append(tab);
			rightValuePairBuilder.append(tab);
		
			for(int i = 0; i < rightValuePairList.size(); i++){
				
				switch (i) {
				case 0:
					rightValuePairBuilder.append(rightValuePairSpacing(rightValuePairList.get(0)));
					break;

				case 1:
					rightValuePairBuilder.append(rightValuePairSpacing(rightValuePairList.get(1)));
					rightValuePairBuilder.append(Globals.appContext.getResources().getString(R.string.new_line));
					break;	
				default:
					break;
				}
			}
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return rightValuePairBuilder.toString();
	}
	
	private String rightValuePairSpacing(String label){
		String formatedLabelValuePair = "";
		
		int tabSpacing = label.length() / 7;
		
		
		switch (tabSpacing) {
		case 0:
			formatedLabelValuePair = label + "\t\t";
			
			break;
		case 1:
			
			if(label.length() % 7 == 0){
				formatedLabelValuePair = label + "\t\t";
			}
			else{
				formatedLabelValuePair = label + "\t";
				
			}
			
			break;

		case 2:
		case 3:
			formatedLabelValuePair = label + "\t";
			break;
		default:
			formatedLabelValuePair = label + "\t";
			break;
		}
		
		
		return formatedLabelValuePair;
	}
	
	private String formatLineItemSpacing(String fieldString){
		StringBuilder formatedFieldString = new StringBuilder();
		
		int stringLength = fieldString.length();
		String tab = Globals.appContext.getResources().getString(R.string.tab);
		
		if(stringLength > 21){
			formatedFieldString.append(fieldString.substring(0, 21));
			formatedFieldString.append(tab);
		}
		else{
			switch (stringLength/7) {
			case 0:
				formatedFieldString.replace(0, formatedFieldString.length(), fieldString).append(tab).append(tab).append(tab);
				break;
			case 1:

				if(stringLength % 7 == 0){
					formatedFieldString.replace(0, formatedFieldString.length(), fieldString).append(tab).append(tab).append(tab);
				}
				else{
					formatedFieldString.replace(0, formatedFieldString.length(), fieldString).append(tab).append(tab);
				}
				break;
			case 2:
			case 3:
				formatedFieldString.replace(0, formatedFieldString.length(), fieldString).append(tab);
				break;
			default:
				break;
			}
		}
		return formatedFieldString.toString();
	}
	private Bitmap getSignature() {
		if(myXact.Signature == null) {
			return null;
		}
		Bitmap signatureBitmap = BitmapFactory.decodeByteArray(myXact.Signature, 0, myXact.Signature.length).copy(Bitmap.Config.ARGB_8888, true);
		for(int h = 0; h < signatureBitmap.getHeight(); h++){
			for(int w = 0; w < signatureBitmap.getWidth(); w++){
				if(signatureBitmap.getPixel(w, h) < -16777216){ 
					signatureBitmap.setPixel(w, h, -16777216);
				}
			}
		}
		return signatureBitmap;
	}
	
}
