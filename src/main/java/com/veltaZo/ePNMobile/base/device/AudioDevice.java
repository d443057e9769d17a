/*
 * Shared base for devices that need a microphone; subclasses implement startSwipe and cancelSwipe
 * and manage the protected bConnected and bWaitingForSwipe flags. isConnected reports the first of
 * these flags. The class supplies message codes, no-op lifecycle hooks, a microphone feature check
 * and a device info string.
 */
package com.veltaZo.ePNMobile.base.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

@SuppressLint("NewApi")
public abstract class AudioDevice extends BaseDevice {
	/**
	 * Message codes are 500 plus a small offset, giving 501 through 513; UPDATE is 509 and SYMEVAN
	 * 510 despite the order they are listed in, so compare against the constants rather than their
	 * position.
	 */
	public static final int MESSAGE_SWIPER_CONNECTED = 1*500+1;
	public static final int MESSAGE_SWIPER_READY = 1*500+2;
	public static final int MESSAGE_SWIPER_TIMEDOUT = 1*500+3;
	public static final int MESSAGE_SWIPER_DISCONNECTED = 1*500+4;
	public static final int MESSAGE_SWIPER_READ = 1*500+5;
	public static final int MESSAGE_SWIPER_STARTING = 1*500+6;
	public static final int MESSAGE_SWIPER_ERROR = 1*500+7;
	public static final int MESSAGE_SWIPER_CANCEL = 1*500+8;
	public static final int MESSAGE_SWIPER_SYMEVAN = 1*500+10;
	public static final int MESSAGE_SWIPER_UPDATE = 1*500+9;
	public static final int MESSAGE_SWIPER_BADSWIPE = 1*500+11;
	public static final int MESSAGE_SWIPER_GET_TRACK = 1*500+12;
	public static final int MESSAGE_SWIPER_RECEIVED_TRACK = 1*500+13;
	protected final char cLF = (char)0x0A;
	protected boolean bConnected;
	protected boolean bWaitingForSwipe;
	
	/**
	 * A new device starts disconnected and not waiting for a swipe, with the inherited handler
	 * cleared until one is assigned.
	 */
	public AudioDevice(Context ctx) {
		mContext = ctx;
		bConnected = false;
		bWaitingForSwipe = false;
		mHandler = null;
	}
		
	/**
	 * Empty lifecycle and reset hooks let subclasses override only the ones they need.
	 */
	public void onCreate() { }
	public void onDestroy() { }
	public void onPause() { }
	public void onRestart() { }
	public void onResume() { }
	public void onStart() { }
	public void onStop() { }
	public void resetDevice() { }
	
	public boolean isConnected() {
		return bConnected;
	}
	
    public boolean isAudioSupported() {
        PackageManager pm = mContext.getPackageManager();
        boolean hasMic;

		// Any exception from the feature lookup is treated as having no microphone, so the check
		// returns false instead of throwing.
		try{
			hasMic = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
		}
		catch(Exception e){
			hasMic = false;
		}
        
        return hasMic;
    }
    
    /**
     * Same check as the instance method, but it takes the context directly so it can run before
     * any device object exists.
     */
    public static boolean isAudioSupported(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        boolean hasMic;
		
		try{
			hasMic = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
		}
		catch(Exception e){
			hasMic = false;
		}
        
        return hasMic;
    }
    
    public abstract boolean startSwipe();
	public abstract boolean cancelSwipe();
	
	/**
	 * Returns a two-line string: a label line, then "OS Version: " followed by
	 * Build.VERSION.RELEASE.
	 */
	public String getDeviceInfo() {
		return "Device Info:\nOS Version: " + Build.VERSION.RELEASE;
	}
}
