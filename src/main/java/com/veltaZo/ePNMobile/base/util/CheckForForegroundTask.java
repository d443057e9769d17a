/*
 * Checks, off the UI thread, whether a process named like this app's package is in the foreground,
 * and reports the outcome once to a CloseAppListener. The match ignores letter case. The listener
 * gets true when no such process was found and false when one was. The context passed to the
 * constructor, or later to setmContext before execution, supplies both the ActivityManager and the
 * package name.
 */
package com.veltaZo.ePNMobile.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

public class CheckForForegroundTask extends
		AsyncTask<Void, Void, Void> {
	final String TAG = "CheckForForegroundTask";
	static public int CLOSE_APP;
	Context mContext;
	CloseAppListener myListener;
	boolean foreground;

	public void setmContext(Context mContext) {		
		this.mContext = mContext;
	}

	public CheckForForegroundTask(Context context, CloseAppListener listener) {
		super();
		mContext=context;
		myListener = listener;
	}


	@Override
	protected Void doInBackground(Void... params) {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo info:runningAppProcesses){
			if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				Log.i("Foreground App", info.processName);
				// Set only on a match. Nothing clears it again, so any one foreground match
				// decides the answer.
				if(mContext.getPackageName().equalsIgnoreCase(info.processName)){
					foreground=true;					
				}
			}
		}

		if(foreground==false){
			// The callback runs on the background thread, not the UI thread.
			myListener.onCloseApp(true);
		}
		else
		{
			myListener.onCloseApp(false);
		}

		return null;
	}


}
