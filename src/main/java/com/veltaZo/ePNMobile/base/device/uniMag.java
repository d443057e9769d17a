package com.veltaZo.ePNMobile.base.device;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.SerialCardData;
import com.veltaZo.ePNMobile.base.util.SerialMessage;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Audio device for the IDTech uniMag reader.
 */
public class uniMag extends AudioDevice implements uniMagReaderMsg {

	// Message types sent to the Handler while loading the config
	public static final int UNIMAG_LOAD_START = 300;
	public static final int UNIMAG_LOAD_DONE = 301;
	public static final int UNIMAG_LOAD_ERROR = 302;

	private final String mConfigFile = "idt_unimagcfg_default.xml";          //file on internal storage
	private final int mConfigResource = R.raw.idt_unimagcfg_default;   //file resource in raw

	//IDTECH UNIMAG SPECIFIC VARIABLES
	private uniMagReader myUniMagReader;
	private boolean bInitialized;
	private boolean bListening;
	private boolean bLoadAsync = true;
	
	/**
	 * Constructor. Creates the uniMag reader.
	 * @param context  The UI Activity Context
	 * @param handler  A Handler to send messages back to the UI Activity
	 */
    public uniMag(final Context context, final Handler handler) {
    	super(context); 
        mHandler = handler;
        
        //IDTECH UNIMAG SPECIFIC INIT
        myUniMagReader = new uniMagReader(this, mContext);
        myLogger = Logger.getLogger();

        //initialization
        this.bInitialized = false;
        this.bListening = false;
    }
    
    /**
     * Return device information
     * General:
     * - Model
     * - Manufacturer
     * - Device SDK Version
     * - OS Version
     * 
     * File Reports:
     * - first line in current config file starting with '<!--'
     */
    public String getDeviceInfo(){

		// create personalized string from info
		String manufacture = myUniMagReader.getInfoManufacture();
		String model = myUniMagReader.getInfoModel();
		String sdkVer = myUniMagReader.getSDKVersionInfo();
		String osVer = Build.VERSION.RELEASE;
		StringBuilder infoStr = new StringBuilder();
    	infoStr.append("uniMag Info -").append('\n');
    	infoStr.append("Manufacturer: ").append(manufacture).append('\n');
    	infoStr.append("Model: ").append(model).append('\n');
    	infoStr.append("OS Version: ").append(osVer).append('\n');
    	infoStr.append("SDK Version: ").append(sdkVer);
    	
    	/* FROM COMMENT IN CONFIG FILE */
    	String configPath = getConfigFile();
    	try{
    		FileInputStream fstream = new FileInputStream(configPath);
    	    BufferedReader input = new BufferedReader( new InputStreamReader( fstream ) );
    	    
    	    String strLine = null;
    	    try{
	        while ( (strLine = input.readLine()) != null)
	        {
	            if (strLine.startsWith("<!--")){
	            	break;
	            }
	        }
    	    }
    	    finally{
	        input.close();
	        fstream.close();
    	    }
	        
	        //we found it
    	    if (strLine != null){
    	    	strLine = strLine.replace("<!--", "");
    	    	strLine = strLine.replace("-->", "");
    	    	strLine = strLine.replaceAll("[\r\n]", "");
    	    	strLine = strLine.replaceFirst("^ +", "");
    	    	strLine = strLine.replaceFirst(" +$", "");
    	    	infoStr.append('\n').append("File Reports: ").append(strLine);
    	    }
    	}
    	catch(IOException e){
    	}

    	return infoStr.toString();
    }
    
    /********************************************************
     * IDTECH SPECIFIC SETUP *
     *******************************************************/

	public void onCreate() {
		Log("uniMag: onCreate");
		super.onCreate();
	}

	public void onRestart() {
		Log("uniMag: onRestart");
		super.onRestart();
	}

	public void onStart() {
		Log("uniMag: onStart");
		super.onStart();

		myUniMagReader = new uniMagReader(this, mContext);
		this.init();

		//register for broadcasts/start listening
		myUniMagReader.registerListen();
		bListening = true;
	}

	public void onResume() {
		Log("uniMag: onResume");
		super.onResume();

		//construct new object if null or released in onPause
		if (myUniMagReader == null || !bInitialized){
			myUniMagReader = new uniMagReader(this, mContext);
		}

		//initialize if needed
		if (!bInitialized){
			init();
		}

		//register for broadcasts/start listening
		if (!bListening){
			Log("uniMag: onResume - Start Listening");
			myUniMagReader.registerListen();
			bListening = true;
		}
	}

	public void onPause() {
		Log("uniMag: onPause");
		super.onPause();

		if (myUniMagReader != null)
		{
			bConnected = false;
			bListening = false;
			bInitialized = false;

			myUniMagReader.stopSwipeCard();
			mHandler.obtainMessage(MESSAGE_SWIPER_CANCEL).sendToTarget();

			myUniMagReader.unregisterListen();
			myUniMagReader.release();
		}
	}

	public void onStop() {
		myUniMagReader.release();
		
		Log("uniMag: onStop");
		super.onStop();
	}

	public void onDestroy() {
		myUniMagReader.release();
		
		super.onDestroy();
	}

    
    /********************************************************
     * IDTECH SPECIFIC SWIPE METHODS *
     *******************************************************/
    
	/**********************************************************************
	 * SWIPING *
	 **********************************************************************/
	
    private void init(){
		Log("uniMag: init");

		//set all variables to initial states
		this.bConnected = false;
		this.bListening = false;
		//set loggers
        myUniMagReader.setVerboseLoggingEnable(true);
        myUniMagReader.setSaveLogEnable(false);
		this.bInitialized = true;

		Log.i("AudioJackReceiver", "bStartup "+Globals.bStartup);
		if (Globals.bStartup){
			String path = getConfigFile();
			DownloadUpdateTask download = new DownloadUpdateTask();
			download.execute(path);
			mHandler.obtainMessage(UNIMAG_LOAD_START).sendToTarget();
		}
		else{
			if (bLoadAsync){
				LoadConfigTask load = new LoadConfigTask();
				load.execute();
				mHandler.obtainMessage(UNIMAG_LOAD_START).sendToTarget();
			}
			else{
				loadConfig();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.veltaZo.ePNMobile.base.device.AudioDevice#startSwipe()
	 */
	public boolean startSwipe(){
		if (myUniMagReader == null){
			return false;
		}
		return myUniMagReader.startSwipeCard();
	}
	
	/* (non-Javadoc)
	 * @see com.veltaZo.ePNMobile.base.device.AudioDevice#cancelSwipe()
	 */
	public boolean cancelSwipe(){
		if (myUniMagReader == null){
			return false;
		}
		myUniMagReader.stopSwipeCard();
		return true;
	}
	
	/* (non-Javadoc)
	 * @see IDTech.MSR.uniMag.uniMagReaderMsg#getUserGrant(int, java.lang.String)
	 */
	@Override
	public boolean getUserGrant(int type, String msg) {
		// intial grant for message
		boolean granted = false;
		
		//unpack message
		Log("uniMag: getUserGrant: " + msg+"\\nType: " + type);

		//handle type
		if (type == 0 ||
				type == 1 ||
				type == 4){
			granted = true;
		}
		
	    //the response
	    Log("uniMag: getUserGrant - Response: " +granted);
	    return granted;
	}
	
	/* (non-Javadoc)
	 * @see IDTech.MSR.uniMag.uniMagReaderMsg#onReceiveMsgCardData(byte, byte[])
	 */
	@Override
	public void onReceiveMsgCardData(byte flagOfTrack, byte[] trackBuffer) {
		makeNoise("uniMag: Receive Card Data");
		Log.i("UnniMag", "Card Data length: "+((trackBuffer == null) ? 0 : trackBuffer.length));
		
		//clear existing data
		clearReadBuffer();
		appendReadBuffer(trackBuffer);
	    
	    mHandler.obtainMessage(MESSAGE_SWIPER_READ).sendToTarget();
	}
	
	/* (non-Javadoc)
	 * @see IDTech.MSR.uniMag.uniMagReaderMsg#onReceiveMsgCommandResult(int, byte[])
	 */
	@Override
	public void onReceiveMsgCommandResult(int commandID, byte[] result) {
		switch (commandID) {
		case 5:
			makeNoise("uniMag: command Swipe Card");
			break;
		case 1:
			makeNoise("uniMag: command Enable TDES");
			break;
		case 2:
			makeNoise("uniMag: command Enable AES");
			break;
		case 4:
			makeNoise("uniMag: command Get Settings");
			SerialMessage settings = new SerialMessage(result);
			Log("uniMag: Settings:" + settings.toString());
			break;
		case 0:
			makeNoise("uniMag: command Unknown");
			break;
		}
	}
	
	/* (non-Javadoc)
	 * @see IDTech.MSR.uniMag.uniMagReaderMsg#onReceiveMsgConnected()
	 */
	@Override
	public void onReceiveMsgConnected() {
		makeNoise("uniMag: connected");
		
	    //update state
	    this.bConnected = true;
	    myUniMagReader.sendCommandEnableExpDate();

	    mHandler.obtainMessage(MESSAGE_SWIPER_CONNECTED).sendToTarget();
	}
	
	/* (non-Javadoc)
	 * @see IDTech.MSR.uniMag.uniMagReaderMsg#onReceiveMsgDisconnected()
	 */
	@Override
	public void onReceiveMsgDisconnected() {
		makeNoise("uniMag: disconnected");
		
	    //update state
	    this.bConnected = false;
		myUniMagReader.stopSwipeCard();

	    mHandler.obtainMessage(MESSAGE_SWIPER_DISCONNECTED).sendToTarget();
	}
	
	/* (non-Javadoc)
	 * @see IDTech.MSR.uniMag.uniMagReaderMsg#onReceiveMsgFailureInfo(int, java.lang.String)
	 */
	@Override
	public void onReceiveMsgFailureInfo(int bytesTransfered,
			String failureMsg) {
		makeNoise("uniMag: Failure[" + bytesTransfered + "]: " + failureMsg);
		
	    mHandler.obtainMessage(MESSAGE_SWIPER_ERROR).sendToTarget();
	}
	
	/* (non-Javadoc)
	 * @see IDTech.MSR.uniMag.uniMagReaderMsg#onReceiveMsgProcessingCardData()
	 */
	@Override
	public void onReceiveMsgProcessingCardData() {
	}
	
	/* (non-Javadoc)
	 * @see IDTech.MSR.uniMag.uniMagReaderMsg#onReceiveMsgSDCardDFailed(java.lang.String)
	 */
	@Override
	public void onReceiveMsgSDCardDFailed(String sdCardLog) {
		makeNoise("uniMag: SDCard Fail: "+sdCardLog);
		
	    mHandler.obtainMessage(MESSAGE_SWIPER_ERROR).sendToTarget();
	}
	
	/* (non-Javadoc)
	 * @see IDTech.MSR.uniMag.uniMagReaderMsg#onReceiveMsgTimeout(java.lang.String)
	 */
	@Override
	public void onReceiveMsgTimeout(String Msg) {
		makeNoise("uniMag: Timeout: "+ Msg);
		
		mHandler.obtainMessage(MESSAGE_SWIPER_TIMEDOUT).sendToTarget();
	}
	
	/* (non-Javadoc)
	 * @see IDTech.MSR.uniMag.uniMagReaderMsg#onReceiveMsgToConnect()
	 */
	@Override
	public void onReceiveMsgToConnect() {
		makeNoise("uniMag: power up");
		
		//send power up message
		mHandler.obtainMessage(MESSAGE_SWIPER_STARTING).sendToTarget();
	}
	
	/* (non-Javadoc)
	 * @see IDTech.MSR.uniMag.uniMagReaderMsg#onReceiveMsgToSwipeCard()
	 */
	@Override
	public void onReceiveMsgToSwipeCard() {
		makeNoise("uniMag: wait for swipe");
		
		//send ready for swipe message
		mHandler.obtainMessage(MESSAGE_SWIPER_READY).sendToTarget();
	}
	
	@Override
	public void onReceiveMsgToCalibrateReader() {
	}
	
	
	/********************************************************
     * IDTECH UTILITIES *
     *******************************************************/
	
    private boolean isFileExist(String filePath) {
        if (filePath == null) return false;
        File f = new File(filePath);
        return (f.exists()) ? true : false;
    }
	
	//Get the config file path.  Copies the config file from raw resources to internal storage.
	//if that fails it returns empty string.
    private String getConfigFile() 
    {
    	StringBuilder xmlFileSavedPath = getConfigFileFromRaw();
    	Log("file path raw: "+xmlFileSavedPath.toString());

    	
    	//if the file does not exist replace the string
    	if(!isFileExist(xmlFileSavedPath.toString()))
        {
    		//replace with empty string
    		xmlFileSavedPath.replace(0, xmlFileSavedPath.length(), "");
        }
    	
    	return xmlFileSavedPath.toString();
    }
    
    //Load config file from RAW resources, replaces existing file
    private StringBuilder getConfigFileFromRaw(){
    	Log("uniMag: Loading Config File From Raw");
    	StringBuilder xmlFileSavedPath = new StringBuilder();
    	try 
        {
    		
    		//copy file from resources
            InputStream in = mContext.getResources().openRawResource(mConfigResource);
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();

			// create the config variable again (incase it was replaced from before)
            if (isFileExist(xmlFileSavedPath.toString()))
            {
                mContext.deleteFile(xmlFileSavedPath.toString());
            }
            
			//write the file
            FileOutputStream fout = mContext.openFileOutput(mConfigFile, 0);
            fout.write(buffer);
            fout.close();
            
            //set return value
            File file = mContext.getFilesDir();
            xmlFileSavedPath.replace(0, xmlFileSavedPath.length(), file.getParent()).append(File.separator)
            	.append(file.getName());
            xmlFileSavedPath.append(File.separator);
            xmlFileSavedPath.append(mConfigFile);
        } 
        catch (Exception e1) 
        {
        	Log("uniMag: Problem loading config file from RAW");
        	myLogger.logException("uniMag: Exception Loading Config from RAW", e1);
            xmlFileSavedPath.replace(0, xmlFileSavedPath.length(), "");
        }
        
        return xmlFileSavedPath;
    }

	/* (non-Javadoc)
	 * @see com.veltaZo.ePNMobile.base.device.AudioDevice#parse_swipe(com.veltaZo.ePNMobile.base.util.SerialMessage)
	 */
	public SerialCardData parse_swipe(SerialMessage swipe_data){
		Log("uniMag: Parsing Swipe");

		//strip metadata
		SerialMessage mymsg = cleanResponse(swipe_data);

		//create new card data to work with
		SerialCardData card = new SerialCardData();
		card.SetTrack(mymsg);
		
		//determine if encrypted
		if (swipe_data.length() > mymsg.length()){
			Log("uniMag: Encrypted Swipe");			
			card.SetEncrypted("IDTECH", swipe_data);
			bEncryptedSwipe = true;
		}
		
		return card;
	}
	
	private SerialMessage cleanResponse(SerialMessage input){
	    //our return
	    SerialMessage cleaned = new SerialMessage(false);
	    
	    //cleanResponse
	    byte res = (byte)0x25;
		if (input.getByte(0) == res){
			//not encrypted, just need to trim out anomalies
			for (int i=0; i< input.length(); i++){
			    byte mine = input.getByte(i);
			    if (mine != (byte)0x0D && mine != (byte)0x00){
			    	cleaned.appendByte(mine);
			    }
			}
		}
		else{
			//encrypted, need to remove non-message headers and trailers
			//iterate through bytes on message after headers
			int startOffset = 10;
			int fullLength = startOffset + input.getByte(5) + input.getByte(6);
			for (int i=startOffset; i< fullLength; i++){
			    byte mine = input.getByte(i);
			    if (mine != (byte)0x00){
			    	//if escape (0x3F), ignore following byte
			    	if (mine == (byte)0x3F){
			    		//keep the escape byte and skip the next one
			    		cleaned.appendByte(input.getByte(i++));
			    	}
			    	else{
			    		cleaned.appendByte(mine);
			    	}
			    }
			}
		}
		
		return cleaned;
	}
    
    /**
     * Runs asynchronous task for loading the given config file, then connects the reader
     */
    private class DownloadUpdateTask extends AsyncTask<String, Void, Void>{
	    @Override
	    protected Void doInBackground(String... config_file) {
	    	//get the file
	    	String configPath = config_file[0];
	    	
	    	// Set the config file
			Log("uniMag: Downloading uniMag Config");
	        Log(Globals.appContext.getString(R.string.unimag_set_config_filename)+configPath);
	        myUniMagReader.setXMLFileNameWithPath(configPath);
	        
	        //now load it
            Log("uniMag: Loading downloaded uniMag Config");
            myUniMagReader.loadingConfigurationXMLFile(false);
            Log("uniMag: Download/Load Config done");
            
            //don't do at startup
            Globals.bStartup = false;
            
            //let interested know we are done
            mHandler.obtainMessage(UNIMAG_LOAD_DONE).sendToTarget();
            
            //connect device to match config
            if (!myUniMagReader.isReaderConnected())
            {
            	myUniMagReader.connect();
            }
            
            return null;
	    }
    }
    
    /**
     * Runs asynchronous task for loading config file
     */
    private class LoadConfigTask extends AsyncTask<Void, Void, Void>{
	    @Override
	    protected Void doInBackground(Void... params) {
	    	// Load the config file
	    	Log("uniMag: Loading Config");
	        String configPath = getConfigFile();
	        Log(Globals.appContext.getString(R.string.unimag_set_config_filename)+configPath);
	        myUniMagReader.setXMLFileNameWithPath(configPath);
	        
	        //now load it
            Log("uniMag: Load Config");
            myUniMagReader.loadingConfigurationXMLFile((configPath==null || configPath.length()==0)?true:false);
            Log("uniMag: Load Config done");
            mHandler.obtainMessage(UNIMAG_LOAD_DONE).sendToTarget();
            
            //connect device to match config
            if (!myUniMagReader.isReaderConnected())
            {
            	myUniMagReader.connect();
            }
            
            return null;
	    }
    }
    
    /**
     * Asynchronously load the config file
     */
    public void updateConfig(){
    	//get the config path
    	String configPath = getConfigFile();
    	
    	//check we got it
    	if (configPath != null && configPath.length() > 0){
        	DownloadUpdateTask download = new DownloadUpdateTask();
        	download.execute(configPath);
        	mHandler.obtainMessage(UNIMAG_LOAD_START).sendToTarget();
    	}
    	else{
			mHandler.obtainMessage(UNIMAG_LOAD_ERROR).sendToTarget();
    	}
    }
    
    
    /********************************************************
     * SYCHRONOUS IDTECH MESSAGES *
     *******************************************************/
    

    /* (non-Javadoc)
     * @see IDTech.MSR.uniMag.uniMagReaderMsg#onReceiveMsgAutoConfigCompleted(IDTech.MSR.XMLManager.StructConfigParameters)
     */
	@Override
	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters arg0) {
	}
	
	/* (non-Javadoc)
	 * @see IDTech.MSR.uniMag.uniMagReaderMsg#onReceiveMsgAutoConfigProgress(int)
	 */
	@Override
	public void onReceiveMsgAutoConfigProgress(int arg0) {
		Log("uniMag: AutoConfig Progress "+arg0);
		Message msg = mHandler.obtainMessage(UNIMAG_AUTOCONFIG_PROGRESS);
	       Bundle bundle = new Bundle();
	       bundle.putInt("total", arg0);
	       msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	/* (non-Javadoc)
	 * @see IDTech.MSR.uniMag.uniMagReaderMsg#onReceiveMsgAutoConfigProgress(int, double, java.lang.String)
	 */
	@Override
	public void onReceiveMsgAutoConfigProgress(int arg0, double arg1, String arg2) {
	}
	
    
    /********************************************************
     * ASYCHRONOUS UNIMAG MESSAGES *
     *******************************************************/
	
    /**
     * Start auto config
     */
    public void autoConfigStart(){
    	myUniMagReader.startAutoConfig(true);
    }
    
    /**
     * Stop auto config
     */
    public void autoConfigStop(){
    	myUniMagReader.stopAutoConfig();
    }


	/***********************************************************
	 * UNIMAG SETUP *
	 ***********************************************************/
    
    /**
     * downloadConfig method synchronously sets the config file path and loads it.
     */
	public void downloadConfig(){
		// Set the config file
		String configPath = getConfigFile();
		Log("uniMag: Downloading uniMag Config: Syncronous");
		Log(Globals.appContext.getString(R.string.unimag_set_config_filename)+configPath);
		myUniMagReader.setXMLFileNameWithPath(configPath);

		// now load it
		Log("uniMag: Loading downloaded uniMag Config");
		myUniMagReader.loadingConfigurationXMLFile(false);
		Log("uniMag: Downloading uniMag Config Done");
	}

	/**
	 * loadConfig method synchronously loads the configuration file.
	 */
	private void loadConfig(){
		// Load the config file
		Log("uniMag: Loading Config: Syncronous");
		String configPath = getConfigFile();
		Log(Globals.appContext.getString(R.string.unimag_set_config_filename)+configPath);
		myUniMagReader.setXMLFileNameWithPath(configPath);

		// now load it
		Log("uniMag: Load Config");
		myUniMagReader.loadingConfigurationXMLFile((configPath==null || configPath.length()==0)?true:false);
		Log("uniMag: Load Config done");
	}
	
	/* CONSTANTS */
	public static final int UNIMAG_AUTOCONFIG_DONE = 304;
	public static final int UNIMAG_AUTOCONFIG_START = 303;
	public static final int UNIMAG_AUTOCONFIG_CANCEL = 305;
	public static final int UNIMAG_AUTOCONFIG_PROGRESS = 306;


	/**
	 * The Audio Device Name
	 * @return A string is Audio Device Name
     */
	public String getName(){
		return "ePNMobile UniPro";
	}


	/**
	 * The AudioDevice Encryption capability
	 * @return boolean encryption capability
     */
	public boolean isEncryptionAllowed(){return true;}


	/**
	 * The AudioDevice swiper capability
	 * @return boolean swiper capability
     */
	public boolean isSwiper(){return true;}
}
