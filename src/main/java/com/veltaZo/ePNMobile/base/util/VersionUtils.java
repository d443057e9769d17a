/*
 * Reads the installed app's version name and asks the server whether that version is outdated.
 * getVersion caches the package info and name in static fields. versionCheckTask, an inner class,
 * posts the version, stores the answer in the outer instance's bOutdated, copies it to
 * Globals.bOutdated on the UI thread and then calls the listener, which must be set first.
 */
package com.veltaZo.ePNMobile.base.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.veltaZo.ePNMobile.base.Globals;

public class VersionUtils {
	private static String version;
	private static PackageInfo pInfo;
	public boolean bOutdated;

	public interface onVersionCheckListener {
		public void versionCheckComplete();
	}
	
	public onVersionCheckListener onVersionCheckListener;

	public final void setListener(onVersionCheckListener listener) {
		onVersionCheckListener = listener;
	}

	public static String getVersion(Activity activity){
		try {
			pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// pInfo is static, so if the lookup throws after an earlier success, the earlier version
		// is returned.
		if (pInfo != null){
			version = pInfo.versionName;
			return version;
		} else {
			return null;
		}
	}
	
	public static void setVersion(String s){
		version = s;
	}
	
	public class versionCheckTask extends AsyncTask<Void,Void,Void> {

		@Override
		protected Void doInBackground(Void... params) {			
			Log.i("VersionCheck", "Started");
			String url = "https://stage.gateway.example/cgi-bin/mobile/version_check.pl";
			ePNHttpPost post = new ePNHttpPost(url);
			post.addParam("Version", "A" + Globals.myVersion);
			String ret = post.post();
			String regexp = "\\r?\\n";
			String lines[] = ret.split(regexp);
			
			// Only a first response line of exactly "Y" marks the app outdated; an empty or failed
			// reply gives false.
			if(lines[0].equals("Y")){
				bOutdated = true;
			} else bOutdated = false;
			Log.i("VersionCheck", String.valueOf(bOutdated));
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			super.onPostExecute(null);
			Log.i("VersionCheck", "Complete");
			Globals.bOutdated = bOutdated;
			onVersionCheckListener.versionCheckComplete();
		}
	}
}
