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
	private Printer myprinter;
	
	public final void setListener(checkPrinterStatusListener listener){
		mListener = listener;
	}
	
	public CheckPrinterStatusTask(Activity activity, Handler handler ){
		myActivity = activity;
		myHandler = handler;
	}
	
	/** The printer is built here, on the UI thread: the POS hub's USB socket makes its Handlers on the Looper of the thread that builds it. */
	@Override
	protected void onPreExecute() {
		myprinter = PrinterBase.getPrinter(myActivity.getApplicationContext(), myHandler);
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
				// the POS hub answers over USB a moment after it is built
				try {
					for (int i = 0; i < 50 && myprinter != null && !myprinter.isPrinterConnected(); i++) {
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					// cancelled: the check ends with the state as it stands
				}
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
