// Stand-in for the IDTech UniMag SDK's audio-jack swipe reader: written from base.device.uniMag.
// The reader is always plugged in. A swipe delivers standin.PresentedCard's tracks in clear text
// (track 1 then track 2, as ASCII bytes) when the card's mode is "swipe". Callbacks run on the
// main thread.
package IDTech.MSR.uniMag;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import IDTech.MSR.XMLManager.StructConfigParameters;

import standin.PresentedCard;

public class uniMagReader {
	private uniMagReaderMsg mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean bConnected;
	private boolean bSwiping;
	private boolean bAutoConfig;

	public uniMagReader(uniMagReaderMsg listener, Context context) {
		mListener = listener;
	}

	public String getInfoManufacture() {
		return Build.MANUFACTURER;
	}

	public String getInfoModel() {
		return Build.MODEL;
	}

	public String getSDKVersionInfo() {
		return "stand-in";
	}

	/**
	 * The stand-in reader keeps no log.
	 */
	public void setVerboseLoggingEnable(boolean bVerbose) {
	}

	public void setSaveLogEnable(boolean bSaveLog) {
	}

	/**
	 * The stand-in reader needs no audio settings, so no config file is read.
	 */
	public void setXMLFileNameWithPath(String sConfigFile) {
	}

	public void loadingConfigurationXMLFile(boolean bDownload) {
	}

	/**
	 * Plug events do not happen: the stand-in reader is always plugged in.
	 */
	public void registerListen() {
	}

	public void unregisterListen() {
	}

	public boolean isReaderConnected() {
		return bConnected;
	}

	public void connect() {
		mHandler.post(() -> {
			mListener.onReceiveMsgToConnect();
			bConnected = true;
			mListener.onReceiveMsgConnected();
		});
	}

	/**
	 * The stand-in always sends the expiry date with the tracks.
	 */
	public void sendCommandEnableExpDate() {
	}

	/**
	 * Needs a connected reader. The card is read when the wait for it begins; with no card swiped
	 * the reader keeps waiting until stopSwipeCard.
	 */
	public boolean startSwipeCard() {
		if (!bConnected) {
			return false;
		}
		bSwiping = true;
		mHandler.post(() -> {
			if (!bSwiping) {
				return;
			}
			mListener.onReceiveMsgToSwipeCard();
			if (!"swipe".equals(PresentedCard.mode)) {
				return;
			}
			bSwiping = false;
			String sTrack1 = PresentedCard.track1 == null ? "" : PresentedCard.track1;
			String sTrack2 = PresentedCard.track2 == null ? "" : PresentedCard.track2;
			byte flagOfTrack = (byte) ((sTrack1.isEmpty() ? 0 : 1) | (sTrack2.isEmpty() ? 0 : 2));
			mListener.onReceiveMsgProcessingCardData();
			mListener.onReceiveMsgCardData(flagOfTrack, (sTrack1 + sTrack2).getBytes());
		});
		return true;
	}

	public void stopSwipeCard() {
		bSwiping = false;
	}

	public void release() {
		bSwiping = false;
		bAutoConfig = false;
		bConnected = false;
	}

	/**
	 * The stand-in reader fits any phone: auto config completes at once.
	 */
	public void startAutoConfig(boolean bStart) {
		bAutoConfig = true;
		mHandler.post(() -> {
			if (!bAutoConfig) {
				return;
			}
			bAutoConfig = false;
			mListener.onReceiveMsgAutoConfigProgress(100);
			mListener.onReceiveMsgAutoConfigCompleted(new StructConfigParameters());
		});
	}

	public void stopAutoConfig() {
		bAutoConfig = false;
	}
}
