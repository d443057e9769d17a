/*
 * Fetches one terminal's settings from the wizard endpoint in the background and passes the
 * outcome to the shared HostedConfiguration singleton. doInBackground posts a QUERY_QUICK request
 * with the stored login, the password and the listing's phone number, and returns the raw reply.
 * onPostExecute then runs on the UI thread, parses a reply beginning "Y," into the terminal
 * settings and reports success or failure through OnSettingsQueryComplete.
 */
package com.veltaZo.ePNMobile.base.asynctasks;

import android.os.AsyncTask;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.HostedConfiguration;
import com.veltaZo.ePNMobile.base.pojo.TerminalListing;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;

public class SettingsQueryTask extends AsyncTask<TerminalListing, Void, String> {
    private Logger myLogger = Logger.getLogger();
    /**
     * Kept from doInBackground so onPostExecute can copy the phone number onto the parsed
     * settings; it stays null when execute was called with no listing.
     */
    private TerminalListing terminal;

    protected String doInBackground(TerminalListing... params) {
        // Grab the listing param
        if (params.length == 0) {
            myLogger.logString("Try Query Terminal Settings: FAILED not termianl listing to query");
            return "";
        }

        terminal = params[0];

        myLogger.logString("Try Query Terminal Settings:");

        String url = Globals.appContext.getString(R.string.url_wizard);
        ePNHttpPost poster = new ePNHttpPost(url);

        poster.addParam(Globals.appContext.getString(R.string.global_param_DO), "QUERY_QUICK");
        poster.addParam(Globals.appContext.getString(R.string.global_param_ePNAccount), HostedConfiguration.getInstance().Login);
        poster.addParam(Globals.appContext.getString(R.string.global_param_Password), HostedConfiguration.getInstance().Password);
        poster.addParam(Globals.appContext.getString(R.string.global_param_Num), terminal.PhoneNumber);

        // post the xact and get the response
        myLogger.logString("Try Query Terminal Settings: 003");
        String result = poster.post();
        myLogger.logString(Globals.appContext.getString(R.string.result_log_label) + result);
        myLogger.logString("Try Query Terminal Settings: 004");

        return result;
    }

    protected void onPostExecute(final String result) {
        if (result.startsWith("Y,")) {
            // The whole reply, prefix included, goes to the settings parser; PhoneNumber is
            // assigned afterwards, so it overrides whatever parse left there with the queried
            // listing's number.
            HostedConfiguration.getInstance().getTerminalSettings().parse(result);

            // Set the phone number
            if (terminal != null) {
                HostedConfiguration.getInstance().getTerminalSettings().PhoneNumber = terminal.PhoneNumber;
            }

            HostedConfiguration.getInstance().OnSettingsQueryComplete(true, "Terminal Settings Loaded", "Terminal Settings Loaded");
        } else {
            HostedConfiguration.getInstance().OnSettingsQueryComplete(false, "Load Terminal Settings Failed", "Load Terminal Settings Failed");
        }
    }
}
