/*
 * Drives a card reader update from an activity. It picks an Updater from the configured swiper
 * setting and runs the check on an AsyncTask. As the Updater's listener, it asks the user whether
 * to install, shows a horizontal progress dialog while updateAll runs, and then shows a finished
 * or failure message. Check times are stored as formatted strings in shared preferences, so
 * shouldCheckForUpdate can skip checks made within the interval. The UpdateHelperListener, if set,
 * is told when the flow ends by finishing, by failing after the user taps OK, by the user
 * declining, or by finding no update.
 */
package com.veltaZo.ePNMobile.base.updaters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.listeners.UpdateHelperListener;
import com.veltaZo.ePNMobile.base.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class UpdateHelper implements UpdateListener
{
    /**
     * In days. A check is skipped while the last one is at most this many whole days old, so 7
     * days and 23 hours still counts as 7.
     */
    private static final int UPDATE_INTERVAL = 7;

    /**
     * Used for both saving and parsing, so stored times keep minute precision; hh with a records
     * the hour on a 12-hour clock plus AM or PM.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");

    private Updater myUpdater;

    private Context mContext;
    private Activity myActivity;
    private ProgressDialog pDialog;

    private UpdateHelperListener helperListener;

    public void setHelperListener(UpdateHelperListener listener)
    {
        this.helperListener = listener;
    }

    public UpdateHelper(Context context, Activity activity)
    {
        this.mContext = context;
        this.myActivity = activity;

        this.createUpdater();
        this.createProgressDialog();
    }

    /**
     * Only the two BBPOS-based swiper types get an updater. For any other value myUpdater stays
     * null, CheckForUpdateTask does nothing, and no listener callback follows.
     */
    public void createUpdater()
    {

        String swiper = Globals.myMap.getValue(this.mContext.getString(R.string.global_param_Swiper));

        if (swiper.equalsIgnoreCase(mContext.getString(R.string.chipper_bluetooth)) ||
                swiper.equalsIgnoreCase(mContext.getString(R.string.premier_verify_scn)))
        {
            myUpdater = new BBPOSUpdater(mContext);

            myUpdater.setUpdateListener(this);
        }
    }

    /**
     * Built on Globals.curContext, not the constructor's context. The maximum of 100 treats
     * onUpdateProgress values as percent, and because the dialog cannot be cancelled it stays
     * until a result dismisses it.
     */
    private void createProgressDialog()
    {
        pDialog = new ProgressDialog(Globals.curContext);
        pDialog.setMessage("Updating Card Reader");
        pDialog.setTitle("");
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setMax(100);
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);

    }

    /**
     * Runs the updater's check off the main thread; the results come back through the listener
     * methods below.
     */
    public void checkForUpdate()
    {
        CheckForUpdateTask checkUpdate = new CheckForUpdateTask();
        checkUpdate.execute();
    }

    /**
     * Returns true when no time is stored, when the stored string does not parse, or when the last
     * check is more than UPDATE_INTERVAL whole days old. For example, a check 8 days minus one
     * hour ago truncates to 7 days and returns false, while exactly 8 days returns true.
     */
    public static boolean shouldCheckForUpdate(Context context)
    {
        SharedPreferences timestampPref = context.getSharedPreferences(context.getString(R.string.last_swiper_update_check), Context.MODE_PRIVATE);
        String lastUpdateCheckString = timestampPref.getString(context.getString(R.string.last_swiper_update_check), "");
        if (!StringUtils.isEmpty(lastUpdateCheckString))
        {

            try
            {
                Date lastUpdateCheck = dateFormat.parse(lastUpdateCheckString);

                Date currentDate = new Date();

                long timeDiff = currentDate.getTime() - lastUpdateCheck.getTime();

                long daysBetween = TimeUnit.MILLISECONDS.toDays(timeDiff);

                if (daysBetween <= UPDATE_INTERVAL)
                {
                    // last update check was within the update interval
                    return false;
                }
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Writes the current time in dateFormat's pattern under the same resource string, which serves
     * as both the preference file name and the key. It overwrites the previous value, and apply
     * writes in the background.
     */
    public static void saveLastCheckForUpdate(Context context)
    {

        Date currentDate = new Date();
        String lastUpdateCheckString = dateFormat.format(currentDate);
        Logger.getLogger().logString("Last Check For Update:" + lastUpdateCheckString);
        SharedPreferences timestampPref = context.getSharedPreferences(context.getString(R.string.last_swiper_update_check), Context.MODE_PRIVATE);
        timestampPref.edit().putString(context.getString(R.string.last_swiper_update_check), lastUpdateCheckString).apply();
    }

    @Override
    public void onFinishedCheckingForUpdate(boolean updateAvailable)
    {
        // Saved here as well as in BBPOSUpdater.getTargetVersion, so the stored time reflects when
        // the result arrived.
        saveLastCheckForUpdate(this.mContext);
        // No dialog appears if no update is available or the activity is finishing; without an
        // update the helper finishes here, as after "Remind me later".
        if (!updateAvailable && helperListener != null)
            helperListener.onUpdateHelperFinished();
        if (updateAvailable && !myActivity.isFinishing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(Globals.curContext);

            builder.setMessage(Globals.curContext.getString(R.string.update_alert_message)).setTitle(Globals.curContext.getString(R.string.update_available))
                    .setPositiveButton(Globals.curContext.getString(R.string.update_now), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Update now starts updateAll on a background task, and onPreExecute
                            // shows the progress dialog first.
                            UpdateReaderTask myTask = new UpdateReaderTask();
                            myTask.execute();
                        }
                    })

                    .setNegativeButton(Globals.curContext.getString(R.string.remind_me_later), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Logger.getLogger().logString("User cancelled update");
                            if (helperListener != null)
                                helperListener.onUpdateHelperFinished();
                        }
                    });

            builder.show();
        }
    }

    @Override
    public void onFinishedFirmwareUpdate()
    {
    }

    @Override
    public void onFinishConfigurationUpdate()
    {
    }

    /**
     * Dismisses the dialog and notifies the helper listener, then shows a toast on mContext.
     */
    @Override
    public void onFinishedUpdates()
    {
        pDialog.dismiss();
        if (helperListener != null)
        {
            helperListener.onUpdateHelperFinished();
        }
        Toast.makeText(mContext, "Update Finished", Toast.LENGTH_LONG).show();

    }

    /**
     * Saving the time here makes shouldCheckForUpdate return false for the next interval after a
     * failure. The helper listener is told only when the user taps OK.
     */
    @Override
    public void onUpdateFailed(String errorMessage)
    {
        pDialog.dismiss();
        saveLastCheckForUpdate(mContext);

        AlertDialog.Builder builder = new AlertDialog.Builder(Globals.curContext);

        builder.setMessage(errorMessage).setTitle("Update Failed").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (helperListener != null) {
                    helperListener.onUpdateHelperFinished();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onUpdateProgress(Double progress)
    {
        // Truncated, so 42.7 shows as 42.
        pDialog.setProgress(progress.intValue());
    }

    /**
     * With BBPOSUpdater the check only connects to the reader or queries it, so the task ends at
     * once and the result arrives later through the callbacks.
     */
    private class CheckForUpdateTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... params)
        {

            if (myUpdater != null)
                myUpdater.checkForUpdate();

            return null;
        }

    }

    /**
     * Created only after a check reported an update, so myUpdater is set by the time this runs.
     */
    private class UpdateReaderTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {

            myUpdater.updateAll();

            return null;
        }

    }
}
