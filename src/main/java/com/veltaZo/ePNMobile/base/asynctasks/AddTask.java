/*
 * Creates a new terminal on the server and stores the credentials that come back. doInBackground
 * posts the account login and password from HostedConfiguration together with the first
 * TerminalSettings passed to execute, and returns the raw reply. onPostExecute runs on the UI
 * thread and parses that reply as comma-separated tokens. On success it replaces the contents of
 * the shared map from Globals with the new phone number and secret key. It then reports the
 * outcome, in every case, to the SettingsListener given to the constructor.
 */
package com.veltaZo.ePNMobile.base.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.HostedConfiguration;
import com.veltaZo.ePNMobile.base.listeners.SettingsListener;
import com.veltaZo.ePNMobile.base.pojo.TerminalSettings;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;
import com.veltaZo.ePNMobile.base.util.ePNMap;

public class AddTask extends AsyncTask<TerminalSettings, Void, String>
{
    // private variable definitions
    private Context mContext;
    private Logger myLogger = Logger.getLogger();
    /**
     * Shared map obtained from Globals; it is only written on a successful reply, after being
     * cleared.
     */
    private ePNMap myMap;
    /**
     * Singleton supplying the login, the password and the license and terminal counts used to
     * build the request.
     */
    private HostedConfiguration configuration;
    private SettingsListener settingsListener;

    //constructor
    public AddTask(Context context, SettingsListener settingsListener)
    {
        super();
        this.mContext = context;
        configuration = HostedConfiguration.getInstance();
        myMap = Globals.getMyMap();
        this.settingsListener = settingsListener;
    }


    @Override
    protected String doInBackground(TerminalSettings... params)
    {
        // Only the first settings object is read, so execute must be given at least one.
        TerminalSettings tSettings = params[0];
        myLogger.logString("Try Create Terminal:");
        String url = mContext.getString(R.string.url_wizard);
        ePNHttpPost httppost = new ePNHttpPost(url);
        httppost.addParam(Globals.appContext.getString(R.string.global_param_DO), "CREATE");
        httppost.addParam(Globals.appContext.getString(R.string.global_param_ePNAccount), configuration.Login);
        httppost.addParam(Globals.appContext.getString(R.string.global_param_Password), configuration.Password);
        httppost.addParam(Globals.appContext.getString(R.string.global_param_Name), tSettings.Name);
        httppost.addParam(Globals.appContext.getString(R.string.global_param_TaxRate), tSettings.TaxRate);
        httppost.addParam("PhoneType", "Android");
        // Each boolean setting is sent as "1" or "0" through boolToBitString.
        httppost.addParam(Globals.appContext.getString(R.string.global_param_AllowReturns), boolToBitString(tSettings.allowReturns));
        httppost.addParam(Globals.appContext.getString(R.string.global_param_AllowVoid), boolToBitString(tSettings.allowVoid));
        httppost.addParam(Globals.appContext.getString(R.string.global_param_AllowCash), boolToBitString(tSettings.allowCash));
        httppost.addParam(Globals.appContext.getString(R.string.global_param_AllowChecks), boolToBitString(tSettings.allowChecks));
        httppost.addParam(Globals.appContext.getString(R.string.global_param_AllowOrderBuilder), boolToBitString(tSettings.allowOrderBuilder));
        httppost.addParam("EmailReceiptToMerchant", boolToBitString(tSettings.sendMerchantEmail));
        httppost.addParam("RequireDescription", boolToBitString(tSettings.getRequireDescription()));
        httppost.addParam(mContext.getString(R.string.allow_tips), boolToBitString(tSettings.getAllowTips()));
        httppost.addParam(mContext.getString(R.string.allow_text_receipts), boolToBitString(tSettings.getAllowTextReceipts()));
        httppost.addParam(mContext.getString(R.string.convenience_fee), tSettings.getConvenienceFee());
        httppost.addParam(mContext.getString(R.string.convenience_fee_type), tSettings.getConvenienceFeeType());
        httppost.addParam(mContext.getString(R.string.service_fee), tSettings.getServiceFee());
        httppost.addParam(mContext.getString(R.string.service_fee_type), tSettings.getServiceFeeType());
        httppost.addParam(mContext.getString(R.string.service_fee_account), tSettings.getServiceFeeAccount());

        // "Version" 4 is requested only while licenses remain unused. With 3 licenses and 2
        // terminals it is added; with 3 and 3, or with 0 licenses, it is not.
        if((configuration.V4Licenses > 0) && (configuration.V4Terminals < configuration.V4Licenses))
        {
            httppost.addParam("Version", "4");
        }

        myLogger.logString("Try Create Terminal: 003");

        String result = httppost.post();
        // the response carries the new terminal's secret key, so only its length is logged
        myLogger.logString(Globals.appContext.getString(R.string.result_log_label) + (result == null ? "null" : result.length() + " chars"));
        myLogger.logString("Try Create Terminal: 004");

        return result;
    }

    @Override
    protected void onPostExecute(String result)
    {
        //grab the resulting fields and pass them to our listener
        result = result == null ? "" : result.replaceAll("[\r\n]", "");

        // A successful reply is expected as a Y flag, then the phone number, then the key, for
        // example "Y,P,K". An empty or null reply becomes [""], which fails the check below and
        // takes the failure branch with an empty error.
        String[] resultTokens = result.split(Globals.appContext.getString(R.string.comma));
        String success = resultTokens[0];
        // Three tokens are needed. A bare "Y" or "Y,P" is treated as a failure rather than
        // indexing past the end of the array.
        if(success.contentEquals(Globals.appContext.getString(R.string.Y)) && resultTokens.length > 2)
        {
            String phoneNumber = resultTokens[1];
            String secretKey = resultTokens[2];
            myLogger.logString("Activated: " + phoneNumber);

            //clear any existing values from the map
            myMap.clearMap();

            //add in the phone number and secret key from the response
            myMap.addMapItem(Globals.appContext.getString(R.string.global_param_PhoneNumber), phoneNumber);
            myMap.addMapItem(Globals.appContext.getString(R.string.global_param_SecretKey), secretKey);

            // The listener is told only after both values are in the map, so it can read them
            // straight away.
            settingsListener.onSettingsAddComplete(true, "Terminal Created", "Terminal Created");
        }
        else //failure condition; pass on the error message here
        {
            // The first two characters are dropped as the status prefix: "N,Bad login" becomes
            // "Bad login". Replies of two characters or fewer are passed on whole.
            String error = result.length() > 2 ? result.substring(2) : result;
            settingsListener.onSettingsAddComplete(false, "Terminal Create Failed", error);
        }
    }

    /**
     * Converts a flag to the "1"/"0" form the wizard request uses.
     */
    private String boolToBitString(boolean isTrue)
    {
        return isTrue ? "1" : "0";
    }
}
