// Stand-in for the IDTech UniMag SDK's reader callbacks: written from base.device.uniMag.
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {
	boolean getUserGrant(int type, String msg);
	void onReceiveMsgAutoConfigCompleted(StructConfigParameters config);
	void onReceiveMsgAutoConfigProgress(int percent);
	void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);
	void onReceiveMsgCardData(byte flagOfTrack, byte[] trackBuffer);
	void onReceiveMsgCommandResult(int commandID, byte[] result);
	void onReceiveMsgConnected();
	void onReceiveMsgDisconnected();
	void onReceiveMsgFailureInfo(int bytesTransfered, String failureMsg);
	void onReceiveMsgProcessingCardData();
	void onReceiveMsgSDCardDFailed(String sdCardLog);
	void onReceiveMsgTimeout(String msg);
	void onReceiveMsgToCalibrateReader();
	void onReceiveMsgToConnect();
	void onReceiveMsgToSwipeCard();
}
