/*
 * Finds nearby Epson TM printers with the epos2 Discovery API and hands the list to a caller's
 * Handler. doInBackground starts discovery with a filter chosen by printerType, and
 * mDiscoveryListener appends each matching device to printerList. After timerLength ms,
 * finishDiscovery stops discovery and sends PRINTER_DISCOVERY_DONE with that list, while a failed
 * start sends PRINTER_DISCOVERY_FAILED. setPrinterType must be called before the task runs, since
 * doInBackground reads it.
 */
package com.veltaZo.ePNMobile.base.printers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.util.PrinterListItem;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class EpsonPrinterDiscovery extends AsyncTask {
	/**
	 * Message codes for the caller's Handler: DONE carries printerList as its object, FAILED
	 * carries none.
	 */
	public static final int PRINTER_DISCOVERY_DONE = 715;
	public static final int PRINTER_DISCOVERY_FAILED = 716;
	
	private Context mContext;
	private Handler printerHandler;
	private ArrayList<PrinterListItem> printerList;
	private Handler timerHandler;
	private Runnable timerRunnable;
	/**
	 * Zero until setPrinterType; any value other than Epson.BLUETOOTH_TYPE selects the
	 * non-Bluetooth port type.
	 */
	private int printerType;
	/**
	 * Milliseconds discovery runs before results are reported.
	 */
	private final long timerLength = 10000;
	
	public void setPrinterType(int printerType) {
		this.printerType = printerType;
	}

	public EpsonPrinterDiscovery(Context ctx, Handler printerHandler) {
		this.mContext = ctx;

		this.printerHandler = printerHandler;
		printerList = new ArrayList<PrinterListItem>();
		// The no-argument Handler binds to the constructing thread's Looper, so the task must be
		// built on a Looper thread, and finishDiscovery runs there rather than on the background
		// thread.
		timerHandler = new Handler();
		timerRunnable = new Runnable() {
			public void run() {
				finishDiscovery();
			}
		};
	}

	@Override
	protected Object doInBackground(Object[] params) {
        FilterOption options = new FilterOption();
        options.setDeviceModel(0);
        options.setEpsonFilter(1);
        options.setDeviceType(0);
        options.setBroadcast(mContext.getString(R.string.printer_ip_default));
    		
        if (printerType == Epson.BLUETOOTH_TYPE) {
        	options.setPortType(2);
        } else {
        	options.setPortType(1);
        }
                
		try {
            Discovery.start(mContext, options, mDiscoveryListener);
            // Discovery is stopped and reported once the timer runs out.
            timerHandler.postDelayed(timerRunnable, timerLength);
        }
        catch (Epos2Exception e) {
        	Globals.getMyLogger().logException("Epson Discovery Start", e);
        	timerHandler.removeCallbacks(timerRunnable);
			printerHandler.obtainMessage(PRINTER_DISCOVERY_FAILED)
					.sendToTarget();
        }

		return null;
	}
	
    //--------------------------------------------------------------------------
    //  Discovery listener
    //      Add a found device to the list
    //--------------------------------------------------------------------------
 
    private DiscoveryListener mDiscoveryListener = new DiscoveryListener() {
        @Override
        public void onDiscovery(final DeviceInfo deviceInfo) {
               
            // Devices missing a name or target are dropped, and printerList is not checked for an
            // existing entry before adding.
            if (!StringUtils.isEmpty(deviceInfo.getDeviceName()) &&
            	!StringUtils.isEmpty(deviceInfo.getTarget())) {
       		
            	/*
            	 * Only TM-series printers are listed. If there are several
            	 * printers, the user is responsible for picking the right one.
            	 */
        		if (deviceInfo.getDeviceName().startsWith("TM")) {
        			PrinterListItem item = new PrinterListItem();
        			item.setPrinterName(deviceInfo.getDeviceName());
        			item.setPrinterAddress(deviceInfo.getTarget());
        			printerList.add(item);
        		}
            }            
        }
    };

    /**
     * A stop failure is only logged and the list is still delivered; the printerList object itself
     * is passed in the message.
     */
    private void finishDiscovery() {
        try {
            Discovery.stop();
        }
        catch (Epos2Exception e) {
        	Globals.getMyLogger().logException("Epson Discovery Stop", e);
        }
        timerHandler.removeCallbacks(timerRunnable);
		printerHandler.obtainMessage(PRINTER_DISCOVERY_DONE, 
				printerList).sendToTarget();    	
	}
}
