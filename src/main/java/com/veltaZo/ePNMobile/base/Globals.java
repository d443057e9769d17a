/*
 * Holds app-wide state as static fields, such as the Android contexts, the data map, the logger
 * and assorted flags, with static getters and setters over each. A set of feature checks read
 * string values from the shared ePNMap by key and turn them into booleans, so they depend on
 * setMyMap having been called with a non-null map first. Constructing a Globals instance resets
 * most of the static fields rather than creating separate per-instance state, and getGlobals
 * constructs one lazily, so the first call to it wipes values set earlier.
 */
package com.veltaZo.ePNMobile.base;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.ePNMap;

import org.apache.commons.lang3.StringUtils;

public class Globals {
	public static double HEIGHT_RATIO=.83;
	public static double WIDTH_RATIO=1.0;
	/**
	 * appContext is read by doPrintMerchantReceipt to resolve the yes string resource, so it must
	 * be set before that check runs.
	 */
	public static Context appContext;
	public static Context curContext;
	/**
	 * Single instance handed out by getGlobals; every field of the class is static, so the
	 * instance itself carries no state of its own.
	 */
	protected static Globals myGlobals;
	
	public static Globals getMyGlobals() {
		return myGlobals;
	}
	public static void setMyGlobals(Globals myGlobals) {
		Globals.myGlobals = myGlobals;
	}
	
	
	public static ePNMap myMap=null;  // ePN data map
	public static Logger myLogger=null;
	public static boolean bSplashRan=false; 
	public static boolean bAllowDiag=false;
	/**
	 * Unlike the other flags, bTutorial has no initializer here, so it starts false and only
	 * becomes true once the constructor runs.
	 */
	public static boolean bTutorial;
	public static String myActiveScreen=null;
	public static TelephonyManager myTM=null;
	public static String myVersion=null;
	public static boolean bDebug=false;
	public static boolean bOutdated=false;
	
	public static boolean DEBUG_LOGGING=false;
	
	public static Logger getMyLogger() {
		return myLogger;
	}
	public static void setMyLogger(Logger myLogger) {
		Globals.myLogger = myLogger;
	}
	
	public static ePNMap getMyMap() {
		return myMap;
	}
	public static void setMyMap(ePNMap myMap) {
		Globals.myMap = myMap;
	}
	public static boolean isbSplashRan() {
		return bSplashRan;
	}
	public static void setbSplashRan(boolean bSplashRan) {
		Globals.bSplashRan = bSplashRan;
	}
	public static boolean isbAllowDiag() {
		return bAllowDiag;
	}
	public static void setbAllowDiag(boolean bAllowDiag) {
		Globals.bAllowDiag = bAllowDiag;
	}
	public static String getMyActiveScreen() {
		return myActiveScreen;
	}
	public static void setMyActiveScreen(String myActiveScreen) {
		Globals.myActiveScreen = myActiveScreen;
	}
	public static String getMyVersion() {
		return myVersion;
	}
	public static void setMyVersion(String myVersion) {
		Globals.myVersion = myVersion;
	}
	public static TelephonyManager getMyTM() {
		return myTM;
	}
	public static void setMyTM(TelephonyManager myTM) {
		Globals.myTM = myTM;
	}
	
	public static Context getAppContext() {
		return appContext;
	}
	public static void setAppContext(Context appContext) {
		Globals.appContext = appContext;
	}
	public static Context getCurContext() {
		return curContext;
	}
	public static void setCurContext(Context curContext) {
		Globals.curContext = curContext;
	}
	
	public static boolean isbStartup() {
		return bStartup;
	}
	public static void setbStartup(boolean bStartup) {
		Globals.bStartup = bStartup;
	}
	public static boolean isbOrderBuilderChecked() {
		return bOrderBuilderChecked;
	}
	public static void setbOrderBuilderChecked(boolean bOrderBuilderChecked) {
		Globals.bOrderBuilderChecked = bOrderBuilderChecked;
	}
	public static boolean isbOrderBuilderAllowed() {
		return bOrderBuilderAllowed;
	}
	public static void setbOrderBuilderAllowed(boolean bOrderBuilderAllowed) {
		Globals.bOrderBuilderAllowed = bOrderBuilderAllowed;
	}
	public static boolean isbAdvancedInventory() {
		return bAdvancedInventory;
	}
	public static void setbAdvancedInventory(boolean bAdvancedInventory) {
		Globals.bAdvancedInventory = bAdvancedInventory;
	}

	public static boolean isbTutorial() {
		return bTutorial;
	}
	public static void setbTutorial(boolean bTutorial) {
		Globals.bTutorial = bTutorial;
	}

	public static boolean isbOutdated() {
		return bOutdated;
	}
	public static void setbOutdated(boolean bOutdated) {
		Globals.bOutdated = bOutdated;
	}

	public static boolean bStartup=false;
	public static boolean bOrderBuilderChecked=false;
	public static boolean bOrderBuilderAllowed=false;
	public static boolean bAdvancedInventory=false;
	
	public static boolean bNeedReset=false;
	public static boolean isbNeedReset() {
		return bNeedReset;
	}
	public static void setbNeedReset(boolean bNeedReset) {
		Globals.bNeedReset = bNeedReset;
	}
	
	public static boolean bgetPayInfoLeft=false;
	public static boolean isBgetPayInfoLeft() {
		return bgetPayInfoLeft;
	}
	public static void setBgetPayInfoLeft(boolean bgetPayInfoLeft) {
		Globals.bgetPayInfoLeft = bgetPayInfoLeft;
	}


	public static int fallbacks = 0;
	public static int getFallbacks() {
		return fallbacks;
	}
	public static void setFallbacks(int fallbacks) {
		Globals.fallbacks = fallbacks;
	}
	
	public static boolean doubleFallbacks=false;
	public static boolean isDoubleFallbacks() {
		return doubleFallbacks;
	}
	public static void setDoubleFallbacks(boolean doubleFallbacks) {
		Globals.doubleFallbacks = doubleFallbacks;
	}


	/**
	 * A null value or anything other than a case-insensitive Yes yields false; for example Yes or
	 * YES returns true, while Y returns false.
	 */
	public static boolean allowReturns(){
		String allow = myMap.getValue("AllowReturn");
		if(allow!=null&&allow.equalsIgnoreCase("Yes")) return true;
		return false;
	}
	
	public static boolean allowVoids(){
		String allow = myMap.getValue("AllowVoid");
		if(allow!=null&&allow.equalsIgnoreCase("Yes")) return true;
		return false;
	}
	public static boolean isDescriptionRequired(){
		String allow = myMap.getValue("RequireDescription");
		if(allow!=null&&allow.equalsIgnoreCase("Yes")) return true;
		return false;
	}
	
	public static boolean isEMVAllowed(){
		// defaultString turns a missing value into an empty string, so this check defaults to
		// true: only a value of N in any case disables EMV, and a missing key or Yes leaves it
		// enabled.
		String allow = StringUtils.defaultString(myMap.getValue("AllowEMV"));
		if(allow.equalsIgnoreCase("N")) return false;
		return true;
	}
	public static boolean hasePNTexting(){
		// Unlike most checks here, this one compares against the single letter Y, so Yes returns
		// false.
		String allow = StringUtils.defaultString(myMap.getValue("ePNTexting"));
		if(allow.equalsIgnoreCase("Y")) return true;
		return false;
	}
	
	public static boolean allowTextReceipts(){
		String allow = StringUtils.defaultString(myMap.getValue("AllowTextReceipts"));
		if(allow.equalsIgnoreCase("Yes")) return true;
		return false;
	}
	
	public static boolean allowTips(){
		String allow = StringUtils.defaultString(myMap.getValue("AllowTips"));
		if(allow.equalsIgnoreCase("Yes")) return true;
		return false;
	}
	public static boolean allowCash(){
		String allow = StringUtils.defaultString(myMap.getValue("AllowCash"));
		if(allow.equalsIgnoreCase("Yes")) return true;
		return false;
	}
	public static boolean allowCashDiscount(){
		String allow = StringUtils.defaultString(myMap.getValue("AllowCashDiscount"));
		if(allow.equalsIgnoreCase("Yes")) return true;
		return false;
	}
	
	public static boolean doPrintMerchantReceipt() {
		String print = myMap.getValue("PrintMerchantReceipt");
		// Compares against the app's yes string resource, resolved through appContext, instead of
		// a literal; isEmpty guards the null and empty cases before equalsIgnoreCase runs.
		if (!StringUtils.isEmpty(print) && print.equalsIgnoreCase(appContext.getString(R.string.yes)))
			return true;
		
		return false;
	}
	
	/**
	 * Resets the listed static fields to their starting values, with bTutorial set to true;
	 * bDebug, bAdvancedInventory, bNeedReset, bgetPayInfoLeft, fallbacks and DEBUG_LOGGING are not
	 * touched and keep whatever was last set.
	 */
	protected Globals() {
		super();
		myMap=null;
		myLogger=null;
		bSplashRan=false;
		bAllowDiag=false;
		bTutorial=true;
		myActiveScreen=null;
		myTM=null;
		myVersion=null;
		bOutdated=false;
		appContext=null;
		curContext=null;
		bStartup=false;
		bOrderBuilderChecked=false;
		bOrderBuilderAllowed=false;
		doubleFallbacks=false;
	}
	public static Globals getGlobals() {
        // Creates the instance only when none exists, so the reset in the constructor runs on the
        // first call and again after setMyGlobals(null); for example, after setbStartup(true)
        // followed by setMyGlobals(null) and getGlobals(), isbStartup returns false.
        if (myGlobals == null)
            myGlobals = new Globals();
        return myGlobals;
	}

}
