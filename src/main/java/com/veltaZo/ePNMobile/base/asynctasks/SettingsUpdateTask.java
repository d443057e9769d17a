/*
 * Sends the locally edited terminal settings back to the wizard endpoint as an UPDATE request and
 * reports the outcome to HostedConfiguration. doInBackground reads each field from the singleton's
 * TerminalSettings and turns booleans into "1" or "0" through boolToBitString. It posts them
 * together with the stored login and password and returns the raw reply. onPostExecute treats only
 * a reply starting with "Y," as success and calls OnSettingsUpdateComplete in both cases, so
 * callers learn the result from that callback rather than from the task.
 */
package com.veltaZo.ePNMobile.base.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.HostedConfiguration;
import com.veltaZo.ePNMobile.base.pojo.TerminalSettings;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;

public class SettingsUpdateTask extends AsyncTask<Void, Void, String> {
    /**
     * Logger, context and configuration reference are captured when the task object is built, but
     * the settings themselves are read in doInBackground, so the values sent are those held when
     * the task runs.
     */
    private Logger myLogger = Globals.getMyLogger();
    private Context mContext = Globals.appContext;
    private HostedConfiguration configuration = HostedConfiguration.getInstance();

    protected String doInBackground(Void... params) {
        Globals.getMyLogger().logString("Try Update Terminal Settings:");

        String url = mContext.getString(R.string.url_wizard);
        // Some parameter keys come from string resources and others are literals such as
        // "PhoneType" and "AllowChecks"; the key sent is the resource text, so editing a resource
        // string changes the request.
        TerminalSettings settings = configuration.getTerminalSettings();

        ePNHttpPost poster = new ePNHttpPost(url);
        poster.addParam(Globals.appContext.getString(R.string.global_param_DO), "UPDATE");
        poster.addParam(Globals.appContext.getString(R.string.global_param_ePNAccount), configuration.Login);
        poster.addParam(Globals.appContext.getString(R.string.global_param_Password), configuration.Password);
        poster.addParam(Globals.appContext.getString(R.string.global_param_Num), configuration.getTerminalSettings().PhoneNumber);
        poster.addParam(Globals.appContext.getString(R.string.global_param_Name), configuration.getTerminalSettings().Name);
        poster.addParam(Globals.appContext.getString(R.string.global_param_TaxRate), configuration.getTerminalSettings().TaxRate);
        poster.addParam("PhoneType", configuration.getTerminalSettings().Type);
        poster.addParam("AllowReturns", boolToBitString(configuration.getTerminalSettings().allowReturns));
        poster.addParam(Globals.appContext.getString(R.string.global_param_AllowVoid), boolToBitString(configuration.getTerminalSettings().allowVoid));
        poster.addParam("AllowChecks", boolToBitString(configuration.getTerminalSettings().allowChecks));
        poster.addParam(Globals.appContext.getString(R.string.global_param_AllowCash), boolToBitString(configuration.getTerminalSettings().allowCash));
        poster.addParam(Globals.appContext.getString(R.string.global_param_AllowOrderBuilder), boolToBitString(configuration.getTerminalSettings().allowOrderBuilder));
        poster.addParam("EmailReceiptToMerchant", boolToBitString(configuration.getTerminalSettings().sendMerchantEmail));
        poster.addParam("RequireDescription", boolToBitString(configuration.getTerminalSettings().getRequireDescription()));

        poster.addParam(mContext.getString(R.string.allow_tips), boolToBitString(configuration.getTerminalSettings().getAllowTips()));
        poster.addParam(mContext.getString(R.string.allow_text_receipts), boolToBitString(configuration.getTerminalSettings().getAllowTextReceipts()));

        // Fee amounts, fee types and the service fee account are passed as the settings getters
        // return them, with no conversion, unlike the boolean flags above.
        poster.addParam(mContext.getString(R.string.convenience_fee), settings.getConvenienceFee());
        poster.addParam(mContext.getString(R.string.convenience_fee_type), settings.getConvenienceFeeType());
        poster.addParam(mContext.getString(R.string.service_fee), settings.getServiceFee());
        poster.addParam(mContext.getString(R.string.service_fee_type), settings.getServiceFeeType());
        poster.addParam(mContext.getString(R.string.service_fee_account), settings.getServiceFeeAccount());

        // post the xact and get the response
        myLogger.logString("Try Update Terminal Settings: 003");
        String result = poster.post();
        myLogger.logString(Globals.appContext.getString(R.string.result_log_label) + result);
        myLogger.logString("Try Update Terminal Settings: 004");

        return result;
    }

    protected void onPostExecute(final String result) {
        // Any other reply, including an empty string, counts as a failure and passes the same
        // fixed message for both text arguments.
        if (result.startsWith("Y,")) {
            configuration.OnSettingsUpdateComplete(true, "Terminal Settings Updated", "Terminal Settings Updated");
        } else {
            configuration.OnSettingsUpdateComplete(false, "Update Terminal Settings Failed", "Update Terminal Settings Failed");
        }
    }

    /**
     * Maps true to "1" and false to "0"; for example, allowCash false is sent as "0".
     */
    private String boolToBitString(boolean bool) {
        return bool ? "1" : "0";
    }
}
