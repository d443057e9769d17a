package com.veltaZo.ePNMobile.base.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.device.BTDevice;
import com.veltaZo.ePNMobile.base.printers.Printer;
import com.veltaZo.ePNMobile.base.printers.PrinterBase;

public class CheckPrinterStatusTask extends AsyncTask <Void, Void, Boolean>
{
	private Activity myActivity;
	private Handler myHandler;
	private checkPrinterStatusListener mListener;
	
	public final void setListener(checkPrinterStatusListener listener){
		mListener = listener;
	}
	
	public CheckPrinterStatusTask(Activity activity, Handler handler ){
		myActivity = activity;
		myHandler = handler;
	}
	
		
	@Override
	protected Boolean doInBackground(Void... params) {
		
		Boolean connected = false;
		String printer = Globals.myMap.getValue("Printer");
		if(printer!=null && !printer.equalsIgnoreCase("NONE"))
		{
			if(printer.equalsIgnoreCase("BTWOOSIM")){
				BTDevice mydevice = BluetoothService.getInstance().getDevice();				
				if(mydevice!=null && mydevice.isPrinter()){
					connected = true;
				}
			}
			else{
				Printer myprinter = PrinterBase.getPrinter(myActivity.getApplicationContext(), myHandler);
				if(myprinter!=null && myprinter.isPrinterConnected()){
						connected = true;
				}
			}			
		}
		return connected;
	}
	
	@Override
	protected void onPostExecute(Boolean result){
		if(mListener!=null){
			mListener.onCheckPrinterStatusConcluded(result);
		}
	}
	
	public interface checkPrinterStatusListener{
    	public abstract void onCheckPrinterStatusConcluded(Boolean result);
    }

}
