package com.veltaZo.ePNMobile.base.pojo;

import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;

/**
 * TerminalListing is container class for any data retrieved from database.
 * It is used in following scenario:-
 * 1.Config - GetTerminalDetailsTask : When user first time logs into app after valid login,
 * active phones associated with device are retrieved and mapped to this class.
 * Also to fetch a single terminal/phone associated with device
 * 2.After successful deletion of phone, list of phones is retrieved and map to this class
 *
 * Comma separated phone details:-
                //		0.  unique device record id,
	            //		1.  phone user name or phone number if name hasn't been specified
	            //		2.  user or phone name,
	            //		3.  device id
	            //		4.  activation date
		        //		5.  deploy id
		        //		6.  phone type [iPhone, Blackberry, Android]
		        //		7.  card reader type (optional)
 */

public class TerminalListing {
    public String DeviceRecordId;    // unique DeviceRecordId for selects and edits
    public String PhoneNumber;       // just the # (no name)
    public String Name;
    public String DevID;
    public String Activated;
    public String DeployId;
    public String PhoneType;         // Android, iPhone, BlackBerry or Other
    public String PhoneTypeActual;   // phone type as received
    public boolean isEMVTerminal;     // Is Phone linked to an EMV terminal?

    // constructor
    public TerminalListing(String phoneListingString) {
        // remove any CR's
        phoneListingString = phoneListingString.replaceAll("[\r\n]", "");    // remove any end-of-lines

        // The separator comes from a string resource and split treats it as a regex. Trailing
        // empty fields are dropped, so an empty last field shortens the array.
        String[] instances = phoneListingString.split(Globals.appContext.getString(R.string.comma));

        // At least seven fields are required; fewer throws ArrayIndexOutOfBoundsException.
        this.DeviceRecordId = instances[0];
        this.PhoneNumber = instances[1];
        this.Name = instances[2];
        this.DevID = instances[3];
        this.Activated = instances[4];
        this.DeployId = instances[5];
        Log.i ("DeployId", DeployId);
        this.PhoneType = instances[6];
        // This is copied before the reduction below, so PhoneTypeActual keeps the received value.
        this.PhoneTypeActual = instances[6];

        // An eighth field must parse as an integer or NumberFormatException is thrown. Only 4 sets
        // isEMVTerminal, and any other value leaves it false.
        if (instances.length > 7) {
            // get the type of smart card reader used for this phone/terminal
            switch (Integer.parseInt(instances[7])) {
                // no reader = 0. BTiMerchantAccess = 1, BTiConsumerPayAccess = 2, BTiConsumerPayPlus = 3, DynaFlex = 4
                case 4:
                    isEMVTerminal = true;
                    break;
                default:
                    break;
            }
        }

        // We may need to reduce the PhoneType to:
        if (PhoneType.startsWith ("BlackBerry")) {
            PhoneType = "BlackBerry";
        }
        else if (!PhoneType.matches ("^Android|iPhone")) {
            PhoneType = "Other";
        }


    }

    // used to create an empty TerminalListing object
    public TerminalListing () {
        // Empty strings rather than null let callers read these fields without null checks.
        this.DeviceRecordId = "";
        this.PhoneNumber = "";
        this.Name = "";
        this.DevID = "";
        this.Activated = "";
        this.DeployId = "";
        this.PhoneType = "";
        this.PhoneTypeActual = "";
        this.isEMVTerminal = false;
    }
}
