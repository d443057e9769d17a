/*
 * Checks for and installs over-the-air updates on a BBPOS card reader through the vendor OTA
 * controller, and reports to one UpdateListener. checkForUpdate connects to the reader or asks it
 * for device info. The handler then sends the target-version query, and
 * onReturnTargetVersionResult compares the server versions with the reader's to set the two need
 * flags. updateAll runs the firmware update first, and a firmware success chains into the
 * configuration update when one is pending. setUpdateListener must be called before any check,
 * because the callbacks call the listener directly.
 */
package com.veltaZo.ePNMobile.base.updaters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bbpos.bbdevice.ota.BBDeviceControllerNotSetException;
import com.bbpos.bbdevice.ota.BBDeviceControllerNotSupportOTAException;
import com.bbpos.bbdevice.ota.BBDeviceNotConnectedException;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice.ota.BBDeviceOTAController.BBDeviceOTAControllerListener;
import com.bbpos.bbdevice.ota.BBDeviceOTAController.OTAResult;
import com.bbpos.bbdevice.ota.NoInternetConnectionException;
import com.bbpos.bbdevice.ota.OTAServerURLNotSetException;
import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.device.BBPOS;
import com.veltaZo.ePNMobile.base.device.CardReader;
import com.veltaZo.ePNMobile.base.util.Logger;

import java.util.Hashtable;
import java.util.List;

public class BBPOSUpdater implements Updater, BBDeviceOTAControllerListener
{

	private Context mContext;

	private BBPOS myBBPOS;
	/**
	 * Set only by a successful target-version result, and cleared only when the matching update
	 * succeeds; a failed update leaves the flag set.
	 */
	private boolean needsConfigUpdate;
	private boolean needsFirmwareUpdate;

	private BBDeviceOTAController otaController;

	/**
	 * Created with no looper argument, so it is bound to the thread that builds this updater; it
	 * receives messages from the BBPOS wrapper and the posts from failUpdate.
	 */
	private Handler handler;

	private UpdateListener myListener;

	public BBPOSUpdater(Context context)
	{

		// Must run before the BBPOS is built, because the wrapper is given this handler.
		setUpHandler();

		this.mContext = context;

		this.myBBPOS = new BBPOS(context, handler);

		// The reader is marked as updating from the moment the updater exists, before any check.
		myBBPOS.setIsUpdating(true);

		// Passing this registers the updater for every OTA callback below.
		this.otaController = BBDeviceOTAController.getInstance(context, this);

		try
		{
			this.otaController.setBBDeviceController(myBBPOS.getBbDeviceController());
			this.otaController.setOTAServerURL(context.getString(R.string.bbpos_ota_url));
		}
		catch (BBDeviceControllerNotSupportOTAException e)
		{
			// Both setup calls share this try, so if attaching the device controller fails the
			// server URL stays unset too; the error is only printed.
			e.printStackTrace();
		}

	}

	private void setUpHandler()
	{
		handler = new Handler()
		{
			// message codes come from the BBPOS device wrapper
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				// Message 603 from the wrapper starts the server version query; the two card
				// reader codes below end the check with a failure.
				case 603:
					getTargetVersion();
					break;

				case CardReader.BLUETOOTH_UNABLE_TO_CONNECT:
				case CardReader.CARD_READER_ERROR:
					myListener.onUpdateFailed("Unable to communicate with card reader.");
					break;
				}
			}
		};
	}

	/**
	 * Request data for the firmware and configuration updates: four vendor and app credential
	 * entries whose keys and values all come from string resources. getStringUpdateHashTable
	 * builds the same entries typed as strings for the version query.
	 */
	private Hashtable<String, Object> getUpdateHashtable()
	{
		Hashtable<String, Object> updateRequest = new Hashtable<String, Object>();

		updateRequest.put(mContext.getString(R.string.vendor_id_key), mContext.getString(R.string.bbpos_vendor_id));
		updateRequest.put(mContext.getString(R.string.app_id_key), mContext.getString(R.string.bbpos_app_id));
		updateRequest.put(mContext.getString(R.string.vendor_secret_key), mContext.getString(R.string.bbpos_vendor_secret));
		updateRequest.put(mContext.getString(R.string.app_secret_key), mContext.getString(R.string.bbpos_app_secret));

		return updateRequest;
	}

	private Hashtable<String, String> getStringUpdateHashTable()
	{
		Hashtable<String, String> updateRequest = new Hashtable<String, String>();

		updateRequest.put(mContext.getString(R.string.vendor_id_key), mContext.getString(R.string.bbpos_vendor_id));
		updateRequest.put(mContext.getString(R.string.app_id_key), mContext.getString(R.string.bbpos_app_id));
		updateRequest.put(mContext.getString(R.string.vendor_secret_key), mContext.getString(R.string.bbpos_vendor_secret));
		updateRequest.put(mContext.getString(R.string.app_secret_key), mContext.getString(R.string.bbpos_app_secret));

		return updateRequest;
	}

	@Override
	public boolean needsUpdate()
	{
		return false;
	}

	@Override
	public void checkForUpdate()
	{
		// Neither branch contacts the server; getTargetVersion runs only when the handler later
		// receives message 603.
		if (!myBBPOS.isConnected())
		{
			myBBPOS.connect();
		}
		else
		{
			this.myBBPOS.getDeviceInfo();
		}
	}

	/**
	 * Each setup exception is printed and sent through failUpdate. A started update reports back
	 * through onReturnRemoteConfigUpdateResult.
	 */
	@Override
	public void updateConfiguration()
	{
		try
		{
			otaController.startRemoteConfigUpdate(getUpdateHashtable());
		}
		catch (BBDeviceControllerNotSetException e)
		{
			e.printStackTrace();
			failUpdate();
		}
		catch (OTAServerURLNotSetException e)
		{
			e.printStackTrace();
			failUpdate();
		}
		catch (BBDeviceNotConnectedException e)
		{
			e.printStackTrace();
			failUpdate();
		}
		catch (NoInternetConnectionException e)
		{
			e.printStackTrace();
			failUpdate();
		}
	}

	/**
	 * Same failure handling as updateConfiguration; a started update reports through
	 * onReturnRemoteFirmwareUpdateResult, which may then start the configuration update.
	 */
	@Override
	public void updateFirmware()
	{
		try
		{
			otaController.startRemoteFirmwareUpdate(getUpdateHashtable());
		}
		catch (BBDeviceControllerNotSetException e)
		{
			e.printStackTrace();
			failUpdate();
		}
		catch (OTAServerURLNotSetException e)
		{
			e.printStackTrace();
			failUpdate();
		}
		catch (BBDeviceNotConnectedException e)
		{
			e.printStackTrace();
			failUpdate();
		}
		catch (NoInternetConnectionException e)
		{
			e.printStackTrace();
			failUpdate();
		}
	}

	/**
	 * The configuration update runs here only when no firmware update is pending; otherwise the
	 * firmware success callback chains into it. With neither flag set nothing starts and the
	 * listener hears nothing.
	 */
	@Override
	public void updateAll()
	{
		myBBPOS.setIsUpdating(true);
		
		if (this.needsFirmwareUpdate)
		{
			updateFirmware();
		}
		else if (this.needsConfigUpdate)
		{
			updateConfiguration();
		}
	}

	@Override
	public void setUpdateListener(UpdateListener listener)
	{
		this.myListener = listener;
	}

	/**
	 * Only SUCCESS differs. It clears the firmware flag, then either starts the configuration
	 * update while the reader stays in updating mode, or finishes by clearing updating mode,
	 * disconnecting and notifying the listener. Every other result leaves updating mode and passes
	 * the library's message to onUpdateFailed.
	 */
	@Override
	public void onReturnRemoteFirmwareUpdateResult(OTAResult result, String result_message)
	{
		switch (result)
		{
		case FAILED:
			myBBPOS.setIsUpdating(false);
			myListener.onUpdateFailed(result_message);
			break;
		case SUCCESS:
			needsFirmwareUpdate = false;
			if (this.needsConfigUpdate)
			{
				this.updateConfiguration();
			}
			else
			{
				myBBPOS.setIsUpdating(false);
				myBBPOS.disconnect();
				myListener.onFinishedUpdates();
			}
			break;
		case DEVICE_COMM_ERROR:
			myBBPOS.setIsUpdating(false);
			myListener.onUpdateFailed(result_message);
			break;
		case SERVER_COMM_ERROR:
			myBBPOS.setIsUpdating(false);
			myListener.onUpdateFailed(result_message);
			break;
		default:
			myBBPOS.setIsUpdating(false);
			myListener.onUpdateFailed(result_message);
			break;

		}
	}

	/**
	 * Configuration is the last step of any chain, so SUCCESS ends the whole update: it clears the
	 * flag, leaves updating mode, disconnects and notifies the listener.
	 */
	@Override
	public void onReturnRemoteConfigUpdateResult(OTAResult result, String result_message)
	{
		switch (result)
		{
		case FAILED:
			myBBPOS.setIsUpdating(false);
			myListener.onUpdateFailed(result_message);
			break;
		case SUCCESS:
			needsConfigUpdate = false;
			myBBPOS.setIsUpdating(false);
			myBBPOS.disconnect();
			myListener.onFinishedUpdates();
			break;
		case DEVICE_COMM_ERROR:
			myBBPOS.setIsUpdating(false);
			myListener.onUpdateFailed(result_message);
			break;
		case SERVER_COMM_ERROR:
			myBBPOS.setIsUpdating(false);
			myListener.onUpdateFailed(result_message);
			break;
		default:
			myBBPOS.setIsUpdating(false);
			myListener.onUpdateFailed(result_message);
			break;

		}
	}

	@Override
	public void onReturnLocalFirmwareUpdateResult(OTAResult result, String result_message)
	{
	}

	@Override
	public void onReturnLocalConfigUpdateResult(OTAResult result, String result_message)
	{
	}

	/**
	 * Forwarded unchanged; UpdateHelper truncates the value for a bar whose maximum is 100.
	 */
	@Override
	public void onReturnOTAProgress(double progress)
	{
		myListener.onUpdateProgress(progress);
	}

	@Override
	public void onReturnTargetVersionResult(OTAResult result, final Hashtable<String, String> versions)
	{
		Logger.getLogger().logString("BBPOS: onReturnTargetVersionResult");
		Logger.getLogger().logString(versions.toString());

		switch (result)
		{
			case BATTERY_LOW_ERROR:
				Logger.getLogger().logString("onReturnTargetVersionResult: BATTERY LOW ERROR");
				// Battery-low and stopped results only log, so the listener is not called.
				break;
			case DEVICE_COMM_ERROR:
				Logger.getLogger().logString("onReturnTargetVersionResult: DEVICE COMM ERROR");
				myListener.onUpdateFailed("Unable to complete card reader update.");
				break;
			case FAILED:
				Logger.getLogger().logString("onReturnTargetVersionResult: FAILED");
				myListener.onUpdateFailed("Check for update failed.");
				break;
			case NO_UPDATE_REQUIRED:
				Logger.getLogger().logString("onReturnTargetVersionResult: NO UPDATE REQUIRED");
				myBBPOS.setIsUpdating(false);
				myBBPOS.disconnect();
				myListener.onFinishedCheckingForUpdate(false);
				break;
			case SERVER_COMM_ERROR:
				Logger.getLogger().logString("onReturnTargetVersionResult: SERVER COMM ERROR");
				myListener.onUpdateFailed("Unable to complete card reader update.");
				break;
			case STOPPED:
				Logger.getLogger().logString("onReturnTargetVersionResult: STOPPED");
				break;
			case SUCCESS:
				Logger.getLogger().logString("onReturnTargetVersionResult: SUCCESS");
				// Both keys must be present or toString throws. The comparison ignores case, so
				// "1.0A" matches "1.0a", while any other difference, older or newer, sets the
				// flag.
				String firmwareVersion = versions.get("firmwareVersion").toString();
				String configVersion = versions.get("terminalSettingVersion").toString();

				if (!firmwareVersion.equalsIgnoreCase(myBBPOS.getFirmwareVersion()))
				{
					needsFirmwareUpdate = true;
				}
				if (!configVersion.equalsIgnoreCase(myBBPOS.getTerminalSettingVersion()))
				{
					needsConfigUpdate = true;
				}
				// When an update is pending the reader stays connected, ready for updateAll.
				if (needsFirmwareUpdate || needsConfigUpdate)
				{
					myListener.onFinishedCheckingForUpdate(true);
				}
				else
				{
					myBBPOS.disconnect();
					myListener.onFinishedCheckingForUpdate(false);
				}
				break;

			default:
				break;
		}

	}

	@Override
	public void onReturnTargetVersionListResult(OTAResult result, List<Hashtable<String, String>> versions, String errorMessage)
	{
	}

	@Override
	public void onReturnSetTargetVersionResult(OTAResult result, String result_message)
	{
	}

	@Override
	public void onReturnRemoteKeyInjectionResult(OTAResult result, String resultMessage)
	{
	}

	/**
	 * The check time is saved before the request, so even a failed check counts toward
	 * UpdateHelper's seven-day interval. This runs on the handler thread, so failCheck calls the
	 * listener directly instead of posting.
	 */
	private void getTargetVersion()
	{
		UpdateHelper.saveLastCheckForUpdate(mContext);

		try
		{
			this.otaController.getTargetVersionWithData(getStringUpdateHashTable());
		}
		catch (BBDeviceControllerNotSetException e)
		{
			e.printStackTrace();
			failCheck();
		}
		catch (OTAServerURLNotSetException e)
		{
			e.printStackTrace();
			failCheck();
		}
		catch (BBDeviceNotConnectedException e)
		{
			e.printStackTrace();
			failCheck();
		}
		catch (NoInternetConnectionException e)
		{
			e.printStackTrace();
			failCheck();
		}
	}

	// updateAll runs on a background task, so the listener is told on the handler's thread.
	private void failUpdate()
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				myBBPOS.setIsUpdating(false);
				myListener.onUpdateFailed("Unable to complete card reader update.");
			}
		});
	}

	/**
	 * Leaves updating mode and disconnects before the listener shows the failure.
	 */
	private void failCheck()
	{
		myBBPOS.setIsUpdating(false);
		myBBPOS.disconnect();
		myListener.onUpdateFailed("Check for update failed.");
	}

}
