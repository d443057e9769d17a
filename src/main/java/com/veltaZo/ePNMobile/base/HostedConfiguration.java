/*
 * Keeps one shared, lazily created object that holds the signed-in account, its license and
 * terminal counts and the fetched terminal list, and runs account and terminal requests against
 * the remote server on AsyncTasks. A public action may first check its inputs, then starts a task
 * whose doInBackground builds and posts a form and whose onPostExecute parses the text reply,
 * updates the shared fields or the global map, and reports through the matching On... method to
 * the registered listener. Tasks that send Login and Password depend on those fields being set, as
 * login does. Activation and add write the phone number and key into the shared map that release
 * reads.
 */
package com.veltaZo.ePNMobile.base;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.asynctasks.SettingsQueryTask;
import com.veltaZo.ePNMobile.base.asynctasks.SettingsUpdateTask;
import com.veltaZo.ePNMobile.base.listeners.OnActivateListener;
import com.veltaZo.ePNMobile.base.listeners.OnDeleteListener;
import com.veltaZo.ePNMobile.base.listeners.OnLoginListener;
import com.veltaZo.ePNMobile.base.listeners.OnReleaseListener;
import com.veltaZo.ePNMobile.base.listeners.PhoneListListener;
import com.veltaZo.ePNMobile.base.listeners.SettingsListener;
import com.veltaZo.ePNMobile.base.pojo.TerminalListing;
import com.veltaZo.ePNMobile.base.pojo.TerminalSettings;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.ePNHttpPost;
import com.veltaZo.ePNMobile.base.util.ePNMap;

import java.util.ArrayList;

/**
 * A single instance is shared through getInstance; the constructor is protected, so callers other
 * than subclasses or same-package code reach it only that way.
 */
public class HostedConfiguration {
    /**
     * Set once by getInstance and never cleared here, so reset() is the way to wipe account state
     * between users.
     */
    private static HostedConfiguration _hostConfigInstance;
    /**
     * Each listener field holds at most one receiver; a setter replaces the previous one, and the
     * On... relays check for null, so a result with no receiver registered is dropped.
     */
    private OnLoginListener _hcLoginListener;
    private PhoneListListener _hcPhoneListListener;
    private OnActivateListener _hcActivateListener;
    private OnReleaseListener _hcReleaseListener;
    private OnDeleteListener _hcDeleteListener;
    private SettingsListener _hcSettingsListener;
    /**
     * Created lazily by getTerminalSettings; add() and settingsUpdate() report failure while it is
     * still null, so callers must fetch it through getTerminalSettings before either.
     */
    private TerminalSettings _terminalSettings;

    /**
     * Sent as NeedAgreement on the next activation; while null the literal "Check" is sent
     * instead, and ActivateTask.onPostExecute sets it back to null after every reply.
     */
    private String sAgreementParam;

    /**
     * Set to true only by a login reply that passes the status and field-count checks; reset sets
     * it back to false.
     */
    public boolean LoggedIn;
    public String Login;
    public String Password;
    public String ID;
    public String PhoneNumber;
    /**
     * Licenses and Terminals are written by both the login and list replies; the V4 counts only by
     * a login reply with more than four fields, and reset leaves the V4 counts as they are.
     */
    public Integer Licenses = 0;
    public Integer Terminals = 0;
    /**
     * Filled from a "Checks=" line that follows the login status line; reset does not clear it.
     */
    public Integer Checks = 0;
    public Integer V4Licenses = 0;
    public Integer V4Terminals = 0;
    private Logger myLogger;
    private Context mContext;
    /**
     * reset swaps in a new list and PhoneListTask clears and refills it in place, so a reference
     * taken from getTerminals follows list refreshes but not a reset.
     */
    private ArrayList<TerminalListing> mTerminals;
    /**
     * Global map shared with the rest of the app; activation and add clear it and then store the
     * phone number, secret key and, for activation, the TestDrive flag.
     */
    private ePNMap myMap;
    /**
     * The terminal that settingsQuery loads; it must be set before settingsQuery is called,
     * otherwise a failure is reported at once.
     */
    public TerminalListing EditTerminal;
    /**
     * Carries the caller's choice from activate(boolean) to ActivateTask.onPostExecute, where it
     * decides the stored TestDrive value; activating a listing forces it to false.
     */
    private boolean ActivateTestDrive;





    /**
     * Reads the map and context from Globals, so those must be initialised before the first
     * getInstance call; reset then puts all account fields in their logged-out state.
     */
    protected HostedConfiguration() {
        myLogger = Logger.getLogger();
        myLogger.logString("New HostedConfiguration");

        myMap = Globals.myMap;
        mContext = Globals.appContext;

        reset();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static HostedConfiguration getInstance() {
        if (_hostConfigInstance == null) {
            _hostConfigInstance = new HostedConfiguration();
        }
        return _hostConfigInstance;
    }

    /**
     * Clears credentials, the two base counts, the login flag, the edit target and the terminal
     * list; the V4 counts, Checks, terminal settings, agreement value and listeners survive.
     */
    public void reset()
    {
        Login = null;
        Password = null;
        ID = null;
        PhoneNumber = null;
        Licenses = 0;
        Terminals = 0;
        LoggedIn = false;
        mTerminals = new ArrayList<TerminalListing>();
        EditTerminal = null;
    }

    public ArrayList<TerminalListing> getTerminals()
    {
        return  mTerminals;
    }


    public void setLoginListener(OnLoginListener loginListener) {
        _hcLoginListener = loginListener;
    }

    public void setPhoneListListener(PhoneListListener listener) {
        _hcPhoneListListener = listener;
    }

    public void setActivateListener(OnActivateListener listener) {
        _hcActivateListener = listener;
    }

    public void setReleaseListener(OnReleaseListener listener) {
        _hcReleaseListener = listener;
    }

    public void setDeleteListener(OnDeleteListener listener) {
        _hcDeleteListener = listener;
    }

    public void setSettingsListener(SettingsListener listener) {
        _hcSettingsListener = listener;
    }


    public String getsAgreementParam() {
        return sAgreementParam;
    }

    public void setsAgreementParam(String sAgreementParam) {
        this.sAgreementParam = sAgreementParam;
    }

    /**
     * Creates an empty TerminalSettings on first use and returns the same object afterwards, so
     * edits by the caller are what add() and settingsUpdate() later see.
     */
    public TerminalSettings getTerminalSettings()
    {
        if(_terminalSettings == null)
        {
            _terminalSettings = new TerminalSettings();
        }

        return _terminalSettings;
    }

    /**
     * Base plus V4 counts; for example Terminals 2 and V4Terminals 1 give 3.
     */
    public int getTotalTerminals()
    {
        return Terminals + V4Terminals;
    }

    public int getTotalLicenses()
    {
        return Licenses + V4Licenses;
    }


    /**
     * Login and Password must already be non-null; a too-short name, such as one of 4 characters,
     * or an empty password is reported to the listener at once with no network call.
     */
    public void login() {
        // Verify login values
        if (Login.length() < 5) {
            OnLoginComplete(false, Globals.appContext.getString(R.string.Login_Failure), "Username must be at least 5 digits long.");
            return;
        }

        if (Password.length() == 0) {
            OnLoginComplete(false, Globals.appContext.getString(R.string.Login_Failure), "Must provide a password.");
            return;
        }

       // The outcome arrives later on the UI thread through LoginTask.onPostExecute and
       // OnLoginComplete.
       new LoginTask().execute();
    }

    private void OnLoginComplete(boolean bLoginFlag, String strTitle, String strMessage) {
        if (_hcLoginListener != null) {
            _hcLoginListener.onLoginComplete(bLoginFlag, strTitle, strMessage);
        }
    }

    /**
     * PhoneNumber must contain the R.string.colon separator, and its first occurrence must not be
     * the last character, so a value whose only separator sits at its end is rejected without a
     * request.
     */
    public void activate(boolean TestDrive) {
        // Check that phone number is valid
        if (PhoneNumber.contains(Globals.appContext.getString(R.string.colon)) && (PhoneNumber.indexOf(Globals.appContext.getString(R.string.colon)) != (PhoneNumber.length() - 1))) {
            ActivateTestDrive = TestDrive;
            // Started with no listing, so doInBackground sends the PhoneNumber field.
            new ActivateTask().execute();
        } else {
            OnActivationComplete(false, Globals.appContext.getString(R.string.Activation_Falire), "Invalid Terminal ID");
        }
    }

    public void activate() {
        activate(false);
    }

    /**
     * Skips the separator check and the test-drive option, and sends the listing's own
     * PhoneNumber.
     */
    public void activate(TerminalListing myTerminal) {
        ActivateTestDrive = false;
        new ActivateTask().execute(myTerminal);
    }

    public void  OnActivationComplete(boolean bLoginFlag, String strTitle, String strMessage) {
        if (_hcActivateListener != null) {
            _hcActivateListener.onActivationComplete(bLoginFlag, strTitle, strMessage);
        }
    }

    /**
     * Reached when the server replies that an agreement is needed; the listener gets the reply's
     * first field as title and everything after the first separator as message.
     */
    public void OnActivationNeedsAgreement(boolean bLoginFlag, String strTitle, String strMessage) {
        if (_hcActivateListener != null) {
            _hcActivateListener.onActivationNeedsAgreement(bLoginFlag, strTitle, strMessage);
        }
    }

    /**
     * The activation check reads the phone number stored in the shared map by a successful
     * activation or add.
     */
    public void release() {
        // check if phone is activated
        if (myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber)) == null || myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber)) == null) {
            OnReleaseComplete(false, "Release Failed", "Terminal Is Not Activated");
        } else {
            new ReleaseTask().execute();
        }
    }

    /**
     * Skips the map check and sends the listing's PhoneNumber and DeviceRecordId.
     */
    public void release(TerminalListing myTerminal) {
        new ReleaseTask().execute(myTerminal);
    }

    public void OnReleaseComplete(boolean success, String title, String message) {
        if (_hcReleaseListener != null) {
            _hcReleaseListener.onReleaseComplete(success, title, message);
        }
    }


    /**
     * The reply is reported through OnDeleteComplete; the listing's DeviceRecordId and DeployId
     * identify the terminal to the server.
     */
    public void delete(TerminalListing myTerminal) {
        new DeleteTask().execute(myTerminal);
    }

    public void OnDeleteComplete(boolean success, String title, String message) {
        if (_hcDeleteListener != null) {
            _hcDeleteListener.onDeleteComplete(success, title, message);
        }
    }


    /**
     * On success AddTask replaces the shared map contents with the new terminal's number and key,
     * so the device then uses the new terminal.
     */
    public void add() {
        if (_terminalSettings == null) {
            OnAddComplete(false, "Add Terminal Failed", "Terminal Settings are Null");
        } else {
            new AddTask().execute(_terminalSettings);
        }
    }

    public void OnAddComplete(boolean success, String title, String message) {
        if (_hcSettingsListener != null) {
            _hcSettingsListener.onSettingsAddComplete(success, title, message);
        }
    }

    /**
     * SettingsQueryTask is handed EditTerminal and reports back through OnSettingsQueryComplete.
     */
    public void settingsQuery()
    {
        if(EditTerminal == null)
        {
            OnSettingsQueryComplete(false, "Load Terminal Failed", "No Terminal to Load");
        }
        else
        {
            new SettingsQueryTask().execute(EditTerminal);
        }

    }

    public void OnSettingsQueryComplete(boolean success, String title, String message) {
        if (_hcSettingsListener != null) {
            _hcSettingsListener.onSettingsQueryComplete(success, title, message);
        }
    }

    /**
     * SettingsUpdateTask gets no arguments, and the only check here is that settings were created.
     */
    public void settingsUpdate()
    {
        if(_terminalSettings == null)
        {
            OnSettingsUpdateComplete(false, "Unable to Update Settings", "Settings are invalid");
            return;
        }
        new SettingsUpdateTask().execute();
    }

    public void OnSettingsUpdateComplete(boolean success, String title, String message) {
        if (_hcSettingsListener != null) {
            _hcSettingsListener.onSettingsUpdateComplete(success, title, message);
        }
    }

    /**
     * Sends the stored Login and Password, so it expects a login to have filled them.
     */
    public void getPhoneList() {
        new PhoneListTask().execute();
    }

    public void OnPhoneListReceived(boolean bFlag) {
        if (_hcPhoneListListener != null) {
            _hcPhoneListListener.onPhoneListReceived(bFlag);
        }
    }

    public void OnEmptyPhoneListReceived() {
        if (_hcPhoneListListener != null) {
            _hcPhoneListListener.onEmptyPhoneListReceived();
        }
    }

    /**
     * These click relays let list rows hand the chosen listing to the phone-list listener without
     * holding it themselves.
     */
    public void OnDeleteTerminalClicked(TerminalListing myValue)
    {
        if (_hcPhoneListListener != null) {
            _hcPhoneListListener.onDeleteTerminalClicked(myValue);
        }
    }

    public void OnUseTerminalClicked(TerminalListing myValue) {
        if (_hcPhoneListListener != null) {
            _hcPhoneListListener.onUseTerminalClicked(myValue);
        }
    }

    public void OnEditTerminalClicked(TerminalListing myValue) {
        if (_hcPhoneListListener != null) {
            _hcPhoneListListener.onEditTerminalClicked(myValue);
        }
    }



    private class LoginTask extends AsyncTask<Void, Void, String>{


        /**
         * Posts DO=STEP1 with account and password to the wizard URL and returns the raw reply,
         * which may be null, for onPostExecute.
         */
        @Override
        protected String doInBackground(Void... params) {

            myLogger.logString("Try Login: " + HostedConfiguration.this.Login);
            String ActivationURL = mContext.getString(R.string.url_wizard);
            ePNHttpPost Activate = new ePNHttpPost(ActivationURL);
            Activate.addParam(Globals.appContext.getString(R.string.global_param_DO), "STEP1");
            Activate.addParam(Globals.appContext.getString(R.string.global_param_ePNAccount), HostedConfiguration.this.Login);
            Activate.addParam(Globals.appContext.getString(R.string.global_param_Password), HostedConfiguration.this.Password);
            myLogger.logString("tryLogin: 003");
            String result = Activate.post();
            myLogger.logString("RESULTS");
            myLogger.logString(result);
            myLogger.logString("tryLogin: 004");
            return result;
        }

        /**
         * Runs on the UI thread and always ends in exactly one OnLoginComplete call, true only on
         * the success path.
         */
        protected void onPostExecute(final String result)
        {
            String Title;
            String Message;

            // A null reply is handled here because the splitting below would throw on it.
            if (result == null) {
                Title = Globals.appContext.getString(R.string.Login_Failure);
                Message = "Received a bad response from activation process";
            } else {
                // Splitting on runs of CR and LF drops blank lines; an empty reply still gives one
                // empty element, so lines[0] exists.
                String[] lines = result.split("[\r\n]+");
                String[] seglines = lines[0].split(Globals.appContext.getString(R.string.comma));

                // This empty check has to precede the substring(0, 1) below, which would throw on
                // an empty string.
                if(result.length() == 0)
                {
                    Message = Globals.appContext.getString(R.string.trouble_activating);
                    Title = Globals.appContext.getString(R.string.Login_Failure);
                }
                else
                {
                    // Success is judged by the first character of the first line matching the
                    // R.string.Y resource.
                    if(lines[0].substring(0, 1).compareTo(Globals.appContext.getString(R.string.Y)) == 0)
                    {
                        // Fields come from splitting the first line on the R.string.comma
                        // resource; a line splitting to status, 5, 2, 3, 1 gives Licenses 5,
                        // Terminals 2, V4Licenses 3 and V4Terminals 1.
                        if(seglines.length >= 3)
                        {
                            LoggedIn = true;
                            Licenses = Integer.parseInt(seglines[1]);
                            Terminals = Integer.parseInt(seglines[2]);

                            // Needs at least five fields, so a four-field reply leaves the V4
                            // counts at their earlier values.
                            if(seglines.length > 4)
                            {
                                V4Licenses = Integer.parseInt(seglines[3]);
                                V4Terminals = Integer.parseInt(seglines[4]);
                            }

                            if(lines.length >= 2)
                            {
                                // Later lines are scanned for "Checks="; the line "Checks=7" sets
                                // Checks to 7, and the split limit of 2 keeps any further '=' in
                                // the value.
                                for (int i = 1; i < lines.length; i++) {
                                    if(lines[i].startsWith("Checks=")) {
                                        String[] parts = lines[i].split("=", 2);
                                        Checks = Integer.valueOf(parts[1]);
                                        myLogger.logString(String.valueOf(Checks));
                                    }
                                }
                            }

                            Title = "Login Success";
                            Message = "You are logged in as " + Login;

                            OnLoginComplete(true, Title, Message);
                            return;
                        }
                        else
                        {
                            Message = "Received a bad response from activation server";
                            Title = Globals.appContext.getString(R.string.Login_Failure);
                        }


                    }
                    else
                    {
                        // A failure line ending in this text gets the specific credentials
                        // message; any other failure gets the generic one.
                        if(lines[0].endsWith("Bad Password or Account"))
                        {
                            Message = "The ePNAccount or Password provided is incorrect, please try again";
                            Title = Globals.appContext.getString(R.string.Login_Failure);
                        }
                        else
                        {
                            Message = "Received a bad response from activation server";
                            Title = Globals.appContext.getString(R.string.Login_Failure);
                        }
                    }
                }
            }
            // Every failure path above falls through to this single report.
            OnLoginComplete(false, Title, Message);

        }

    }

    /**
     * Unlike the other tasks this one is public, and it takes an optional listing that overrides
     * the PhoneNumber field.
     */
    public class ActivateTask extends AsyncTask<TerminalListing, Void, String>
    {


        /**
         * Collects the network operator name, maker, model and OS release from the device and
         * sends them with the number and the Swiper map value.
         */
        @Override
        protected String doInBackground(TerminalListing... params) {
            String mobileCarrier = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
            String mobileOEM = Build.MANUFACTURER;
            String mobileModel = Build.MODEL;
            String mobileOSVer = String.valueOf(Build.VERSION.RELEASE);
            String newPhoneNumber;

            if(params.length > 0)
            {
                newPhoneNumber = params[0].PhoneNumber;
            }
            else
            {
                newPhoneNumber = PhoneNumber;
            }

            Logger.getLogger().logString("Try Activate: " + newPhoneNumber);
            String ActivationURL = mContext.getString(R.string.url_activation);
            ePNHttpPost Activate = new ePNHttpPost(ActivationURL);
            Activate.addParam(Globals.appContext.getString(R.string.global_param_Num), newPhoneNumber);

            Activate.addParam("Carrier", mobileCarrier);
            Activate.addParam("OEM", mobileOEM);
            Activate.addParam("Model", mobileModel);
            Activate.addParam("OSVersion", mobileOSVer);
            Activate.addParam("Swiper", myMap.getValue("Swiper"));
            // Sending "Check" lets the server answer with NeedsAgreement; a caller can store a
            // value with setsAgreementParam before calling activate again to send that value
            // instead.
            if(getsAgreementParam() == null)
            {
                Activate.addParam("NeedAgreement", "Check");
            }
            else
            {
                Activate.addParam("NeedAgreement", getsAgreementParam());
            }
            String sComma = Globals.appContext.getString(R.string.comma);
            Logger.getLogger().logString("Device Details: " + mobileCarrier + sComma + mobileOEM + sComma + mobileModel + sComma + mobileOSVer);

            Logger.getLogger().logString("try Activate: 003");
            String result = Activate.post();
            // The response carries the terminal's secret key, so only its size is logged
            Logger.getLogger().logString(Globals.appContext.getString(R.string.result_log_label) + (result == null ? "null" : result.length() + " chars"));
            Logger.getLogger().logString("try Activate: 004");
            return result;
        }


        protected void onPostExecute(final String result)
        {
            String Title;
            String Message;
            // Cleared before parsing, so a stored agreement value is used for one attempt only.
            setsAgreementParam(null);

            if (result == null) {
                Title = "Received a bad response from activation process";
                Message = Globals.appContext.getString(R.string.Activation_Falire);
            } else {
                if(result.length() == 0)
                {
                    Message = Globals.appContext.getString(R.string.trouble_activating);
                    Title = Globals.appContext.getString(R.string.Activation_Falire);
                }
                else {
                    if(result.startsWith("NeedsAgreement"))
                    {
                        // The split limit of 2 keeps everything after the first separator as the
                        // message, even if it contains more separators.
                        String[] parts = result.split(Globals.appContext.getString(R.string.comma), 2);
                        if((parts[0] != null) && (parts[1] != null ))
                        {
                            OnActivationNeedsAgreement(true, parts[0], parts[1]);
                            return;
                        }
                        else {
                            Message = Globals.appContext.getString(R.string.Activation_Falire);
                            Title = "Trouble receiving user agreement.";
                            OnActivationComplete(false, Title, Message);
                            return;
                        }
                    }
                    else
                    {
                        // On success the key is the reply after its first two characters with
                        // newlines removed, and the phone number is the text between the key's
                        // first and last underscore; a key "ab_12345_cd" gives "12345".
                        if(result.substring(0, 1).compareTo(Globals.appContext.getString(R.string.Y)) == 0)
                        {
                            String strSecretKey = result.substring(2).replaceAll("\n", "");
                            String strPhoneNumber = strSecretKey.substring(strSecretKey.indexOf('_') + 1, strSecretKey.lastIndexOf('_'));
                            Logger.getLogger().logString("Activated: " + strPhoneNumber);

                            // Clearing first stops values from a previously activated terminal
                            // staying beside the new ones.
                            myMap.clearMap();
                            myMap.addMapItem(Globals.appContext.getString(R.string.global_param_PhoneNumber), strPhoneNumber);
                            myMap.addMapItem(Globals.appContext.getString(R.string.global_param_SecretKey), strSecretKey);
                            if(ActivateTestDrive)
                            {
                                Logger.getLogger().logString("Activated As TestDrive");
                                myMap.addMapItem("TestDrive", "true");
                            }
                            else
                            {
                                myMap.addMapItem("TestDrive", "false");
                            }

                            Title = "Activated";
                            Message = "Terminal Activated";
                            OnActivationComplete(true, Title, Message);
                            return;
                        }
                        else
                        {
                            // Known failure prefixes map to specific messages; anything else gets
                            // the generic bad-response text.
                            if(result.startsWith("N,ALREADY ACTIVATED"))
                            {
                                Message = "This terminal has already been activated, please contact your support team to correct this issue, then try and activate your terminal again";
                                Title = "Already Activated";
                            }
                            else if(result.startsWith("N,NOT CONFIGURED"))
                            {
                                Message = "This terminal needs to be configured before it is activated, please contact your support team to correct this issue, then try and activate your terminal again";
                                Title = "Not Configured";
                            }
                            else if(result.startsWith("ERROR:Invalid Request"))
                            {
                                Message = Globals.appContext.getString(R.string.trouble_activating);
                                Title = Globals.appContext.getString(R.string.Activation_Falire);
                            }
                            else
                            {
                                Message = "Received a bad response from activation server";
                                Title = Globals.appContext.getString(R.string.Activation_Falire);
                            }


                        }
                    }

                }
            }
            // All failure paths above end here with a single negative report.
            OnActivationComplete(false, Title, Message);
        }

    }


    private class ReleaseTask extends AsyncTask<TerminalListing, Void, String>{


        /**
         * With a listing the PhoneKey is its DeviceRecordId; without one it is the phone-number
         * value from the shared map.
         */
        @Override
        protected String doInBackground(TerminalListing... params) {
            String newPhoneNumber;
            String newSecretKey;
            if(params.length > 0)
            {
                newPhoneNumber = params[0].PhoneNumber;
                newSecretKey   = params[0].DeviceRecordId;
            }
            else
            {
                newPhoneNumber = HostedConfiguration.this.PhoneNumber;
                newSecretKey = myMap.getValue(Globals.appContext.getString(R.string.global_param_PhoneNumber));
            }

            myLogger.logString("Try Release Activation: " + newPhoneNumber);
            String ActivationURL = mContext.getString(R.string.url_activation);
            ePNHttpPost Activate = new ePNHttpPost(ActivationURL);

            Activate.addParam(Globals.appContext.getString(R.string.global_param_Num), newPhoneNumber);
            Activate.addParam("PhoneKey", newSecretKey);

            myLogger.logString("try Activate: 003");
            String result = Activate.post();
            myLogger.logString(Globals.appContext.getString(R.string.result_log_label) + result);
            myLogger.logString("try Activate: 004");
            return result;
        }

        /**
         * Success is judged only by the first character matching the R.string.Y resource; any
         * other non-empty reply gets the generic release failure.
         */
        protected void onPostExecute(final String result)
        {
            String Title;
            String Message;

            if (result == null) {
                Title = "Unable to Release Activation";
                Message = "Release Failure";
            } else {
                if(result.length() == 0)
                {
                    Message = Globals.appContext.getString(R.string.trouble_activating);
                    Title = "Release Failure";
                }
                else
                {
                    if(result.substring(0, 1).compareTo(Globals.appContext.getString(R.string.Y)) == 0)
                    {
                        Title = "Released";
                        Message = "Terminal Activation Released";
                        OnReleaseComplete(true, Title, Message);
                        return;
                    }
                    else
                    {
                        Message = "Unable to Release Activation";
                        Title = "Release Failure";
                    }
                }

            }
            OnReleaseComplete(false, Title, Message);

        }

    }


    private class DeleteTask extends AsyncTask<TerminalListing, Void, String> {


        /**
         * Reads params[0] directly, so it expects one listing, which delete() always passes; it
         * posts DO=DELETE with credentials, device_id and deployID.
         */
        @Override
        protected String doInBackground(TerminalListing... params) {

            myLogger.logString("Try Delete Terminal: " + params[0].PhoneNumber);
            String DeleteURL = mContext.getString(R.string.url_wizard);
            ePNHttpPost Delete = new ePNHttpPost(DeleteURL);
            Delete.addParam(Globals.appContext.getString(R.string.global_param_DO), "DELETE");
            Delete.addParam(Globals.appContext.getString(R.string.global_param_ePNAccount), HostedConfiguration.this.Login);
            Delete.addParam(Globals.appContext.getString(R.string.global_param_Password), HostedConfiguration.this.Password);
            Delete.addParam("device_id", params[0].DeviceRecordId);
            Delete.addParam("deployID", params[0].DeployId);
            myLogger.logString("try Get List: 003");
            String result = Delete.post();
            myLogger.logString(Globals.appContext.getString(R.string.result_log_label) + result );
            myLogger.logString("try Get List: 004");
            return result;
        }


        protected void onPostExecute(final String result)
        {

            // Success needs the literal "Y," prefix; on failure the reply minus its first two
            // characters becomes the message, so "N,In use" shows "In use".
            if(result != null && result.startsWith("Y,"))
            {
                OnDeleteComplete(true, "Terminal Deleted", "Terminal Deleted");
            }
            else
            {
                OnDeleteComplete(false, "Delete Failed", (result == null || result.length() < 2) ? "Unable to Delete Terminal" : result.substring(2));

            }
        }

    }

    private class AddTask extends AsyncTask<TerminalSettings, Void, String>
    {


        /**
         * Posts DO=CREATE with the account credentials, the settings' name and tax rate, and each
         * boolean setting sent as "1" or "0".
         */
        @Override
        protected String doInBackground(TerminalSettings... params) {

            TerminalSettings Settings = params[0];

            myLogger.logString("Try Create Terminal:");
            String CreateURL = mContext.getString(R.string.url_wizard);
            ePNHttpPost NewTerminal = new ePNHttpPost(CreateURL);
            NewTerminal.addParam(Globals.appContext.getString(R.string.global_param_DO), "CREATE");
            NewTerminal.addParam(Globals.appContext.getString(R.string.global_param_ePNAccount), HostedConfiguration.this.Login);
            NewTerminal.addParam(Globals.appContext.getString(R.string.global_param_Password), HostedConfiguration.this.Password);
            NewTerminal.addParam(Globals.appContext.getString(R.string.global_param_Name), Settings.Name);
            NewTerminal.addParam(Globals.appContext.getString(R.string.global_param_TaxRate), Settings.TaxRate);
            NewTerminal.addParam("PhoneType", "Android");
            NewTerminal.addParam(Globals.appContext.getString(R.string.global_param_AllowReturns), boolToBitString(Settings.allowReturns));
            NewTerminal.addParam(Globals.appContext.getString(R.string.global_param_AllowVoid), boolToBitString(Settings.allowVoid));
            NewTerminal.addParam(Globals.appContext.getString(R.string.global_param_AllowCash), boolToBitString(Settings.allowCash));
            NewTerminal.addParam(Globals.appContext.getString(R.string.global_param_AllowChecks), boolToBitString(Settings.allowChecks));
            NewTerminal.addParam(Globals.appContext.getString(R.string.global_param_AllowOrderBuilder), boolToBitString(Settings.allowOrderBuilder));
            NewTerminal.addParam("EmailReceiptToMerchant", boolToBitString(Settings.sendMerchantEmail));
            NewTerminal.addParam("RequireDescription", boolToBitString(Settings.getRequireDescription()));
            NewTerminal.addParam(mContext.getString(R.string.allow_tips), boolToBitString(Settings.getAllowTips()));
            NewTerminal.addParam(mContext.getString(R.string.allow_text_receipts), boolToBitString(Settings.getAllowTextReceipts()));

            // Version 4 is requested only while V4 licenses remain unused: 3 licenses with 2
            // terminals sends it, 3 with 3 does not.
            if(V4Licenses > 0 && V4Terminals < V4Licenses )
            {
                NewTerminal.addParam("Version", "4");
            }

            myLogger.logString("Try Create Terminal: 003");
            String result = NewTerminal.post();
            // The response carries the new terminal's secret key, so only its size is logged
            myLogger.logString(Globals.appContext.getString(R.string.result_log_label) + (result == null ? "null" : result.length() + " chars"));
            myLogger.logString("Try Create Terminal: 004");
            return result;
        }


        protected void onPostExecute(final String result)
        {
            // A null reply becomes an empty string, so the split still yields one segment and the
            // failure branch runs.
            String cleanResult = result == null ? "" : result.replaceAll("[\r\n]", "");
            String[] segs = cleanResult.split(Globals.appContext.getString(R.string.comma));
            // Success needs the whole first segment to equal the R.string.Y resource; segments 1
            // and 2 are then the new phone number and secret key.
            if(segs[0].contentEquals(Globals.appContext.getString(R.string.Y)))
            {
                String strPhoneNumber = segs[1];
                String strSecretKey = segs[2];
                myLogger.logString("Activated: " + strPhoneNumber);

                myMap.clearMap();
                myMap.addMapItem(Globals.appContext.getString(R.string.global_param_PhoneNumber), strPhoneNumber);
                myMap.addMapItem(Globals.appContext.getString(R.string.global_param_SecretKey), strSecretKey);

                OnAddComplete(true, "Terminal Created", "Terminal Created");
            }
            else
            {
                // Replies shorter than two characters get a fixed message; longer ones drop their
                // first two characters, so "N,No licenses" shows "No licenses".
                OnAddComplete(false, "Terminal Create Failed", cleanResult.length() < 2 ? "Unable to Create Terminal" : cleanResult.substring(2));

            }
        }

        /**
         * Encodes a flag as the "1" or "0" form values the create request sends.
         */
        private String boolToBitString(boolean bValue)
        {
            if (bValue)
            {
                return "1";
            }
            else
            {
                return "0";
            }

        }


    }

    private class PhoneListTask extends AsyncTask<Void, Void, String>{


        /**
         * Posts DO=LIST with the stored credentials and returns the raw reply for onPostExecute.
         */
        @Override
        protected String doInBackground(Void... params) {

            myLogger.logString("Try Get List: " + HostedConfiguration.this.Login);
            String GetListURL = mContext.getString(R.string.url_wizard);
            ePNHttpPost GetList = new ePNHttpPost(GetListURL);
            GetList.addParam(Globals.appContext.getString(R.string.global_param_DO), "LIST");
            GetList.addParam(Globals.appContext.getString(R.string.global_param_ePNAccount), HostedConfiguration.this.Login);
            GetList.addParam(Globals.appContext.getString(R.string.global_param_Password), HostedConfiguration.this.Password);
            myLogger.logString("try Get List: 003");
            String result = GetList.post();
            myLogger.logString(Globals.appContext.getString(R.string.result_log_label) + result );
            myLogger.logString("try Get List: 004");
            return result;

        }

        protected void onPostExecute(final String result)
        {
            // A null reply is treated as empty so lines[0] always exists.
            String[] lines = (result == null ? "" : result).split("[\r\n]+");
            // Cleared before the status check, so a failed reply leaves the list empty and makes
            // no listener call.
            mTerminals.clear();

            String[] seglines = lines[0].split(",");
            // The status field is compared to "Y" ignoring case; field 1 is the license count and
            // field 2 the terminal count.
            if(seglines[0].equalsIgnoreCase("Y"))
            {
                Licenses = Integer.parseInt(seglines[1]);
                Terminals = Integer.parseInt(seglines[2]);

                // The empty callback fires only when the terminal field is literally "0" and the
                // V4 terminal count from login is 0; otherwise each line after the first becomes
                // one TerminalListing.
                if(seglines[2].contentEquals("0") && V4Terminals == 0)
                {
                    OnEmptyPhoneListReceived();
                }
                else {
                    for(int i = 1; i < lines.length; i++){
                        mTerminals.add(new TerminalListing(lines[i]));
                    }
                    OnPhoneListReceived(true);
                }
            }

        }

    }
}
