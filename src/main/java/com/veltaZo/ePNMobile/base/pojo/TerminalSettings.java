/*
 * Holds one terminal's configuration as text values and yes/no flags, filled from one of three
 * sources: the shared ePNMap (loadActive), a JSON object string (parseJSONSettings), or
 * newline-separated name=value text (parse). A text flag becomes true only when its value matches
 * the app's "yes" string resource, and most lookup keys are string resources too, so
 * Globals.appContext must be set before these methods run. init sets the defaults; parse,
 * loadActive and copyFrom call it first so no earlier values survive, while parseJSONSettings
 * overwrites fields in place. equals and hashCode read the same twelve fields, keeping the two
 * consistent.
 */
package com.veltaZo.ePNMobile.base.pojo;

import android.content.Context;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;
import com.veltaZo.ePNMobile.base.util.Logger;
import com.veltaZo.ePNMobile.base.util.ePNMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class TerminalSettings {

	/**
	 * Both are copied from Globals when the object is built, because field initializers run before
	 * the constructor body; if Globals has not been set up by then, these fields hold null for the
	 * life of the object.
	 */
	private ePNMap myMap = Globals.myMap;
	private Context mContext = Globals.appContext;

	public String Name;
	public String ServiceFeeAccount;
	public String ServiceFeeType;
	public String ConvenienceFeeType;
	public String Type;
	public String PhoneNumber;
	public String TaxRate;
	public boolean allowReturns;
	public boolean allowVoid;
	public boolean allowCash;
	public boolean allowChecks;
	public boolean allowOrderBuilder;
	public boolean requireDescription;
	public boolean sendMerchantEmail;
	public boolean allowTextReceipts;
	public boolean allowTips;
	public String ConvenienceFee;
	public String ServiceFee;
	
	public TerminalSettings() {
		this.init();
	}

	/**
	 * Type defaults to "Android" while every other text field starts empty and every flag false;
	 * the loaders only overwrite keys they find, so these defaults are what missing keys leave
	 * behind.
	 */
	public void init() {
		this.Name = "";
		this.Type = "Android";
		this.PhoneNumber = "";
		this.TaxRate = "";
		this.allowReturns = false;
		this.allowVoid = false;
		this.allowCash = false;
		this.allowChecks = false;
		this.allowOrderBuilder = false;
		this.requireDescription = false;
		this.sendMerchantEmail = false;
		this.allowTextReceipts = false;
		this.allowTips = false;
		this.ConvenienceFee = "";
		this.ServiceFee = "";
		this.ServiceFeeAccount = "";
		this.ServiceFeeType = "";
		this.ConvenienceFeeType = "";
	}

	@Override
	public int hashCode() {
		// Hashes exactly the twelve fields that equals compares; fee values, fee types, the
		// service fee account and requireDescription are left out of both, so two objects
		// differing only there are equal and hash alike.
		return Arrays.hashCode(new Object[] { this.Name, this.Type,
				this.PhoneNumber, this.TaxRate, this.allowReturns,
				this.allowVoid, this.allowCash, this.allowChecks,
				this.allowOrderBuilder, this.sendMerchantEmail,
				this.allowTextReceipts, this.allowTips });
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TerminalSettings)) {
			return false;
		}

		TerminalSettings comp = (TerminalSettings) o;
		// The four text comparisons run before each && check, so all of them are evaluated even
		// after an earlier mismatch; the flag comparisons after them short-circuit once retValue
		// is false.
		boolean retValue = this.Name.contentEquals(comp.Name);
		retValue = this.Type.contentEquals(comp.Type) && retValue;
		retValue = this.PhoneNumber.contentEquals(comp.PhoneNumber)
				&& retValue;
		retValue = this.TaxRate.contentEquals(comp.TaxRate) && retValue;
		retValue = retValue && (this.allowReturns == comp.allowReturns);
		retValue = retValue && (this.allowVoid == comp.allowVoid);
		retValue = retValue && (this.allowCash == comp.allowCash);
		retValue = retValue && (this.allowChecks == comp.allowChecks);
		retValue = retValue && (this.allowOrderBuilder == comp.allowOrderBuilder);
		retValue = retValue && (this.sendMerchantEmail == comp.sendMerchantEmail);
		retValue = retValue && (this.allowTextReceipts == comp.allowTextReceipts);
		retValue = retValue && (this.allowTips == comp.allowTips);
		return retValue;
	}

	/**
	 * Resets through init and then copies the twelve compared fields through ptr's getters, so
	 * after the call requireDescription, both fee values, both fee types and the service fee
	 * account hold init defaults rather than ptr's values.
	 */
	public void copyFrom(TerminalSettings ptr) {

		this.init();

		this.Name = ptr.getName();
		this.Type = ptr.getType();
		this.PhoneNumber = ptr.getPhoneNumber();
		this.TaxRate = ptr.getTaxRate();
		this.allowReturns = ptr.getAllowReturns();
		this.allowVoid = ptr.getAllowVoid();
		this.allowCash = ptr.getAllowCash();
		this.allowChecks = ptr.getAllowChecks();
		this.allowOrderBuilder = ptr.getAllowOrderBuilder();
		this.sendMerchantEmail = ptr.getSendMerchantEmail();
		this.allowTips = ptr.getAllowTips();
		this.allowTextReceipts = ptr.getAllowTextReceipts();
	}

	/**
	 * Rebuilds the settings from the shared ePNMap, reading each key by its string resource name;
	 * keys absent from the map keep their init defaults.
	 */
	public void loadActive() {

		this.init();

		String yesValue = Globals.appContext.getString(R.string.yes);

		// Without a phone number entry the method stops here, leaving the whole object at init
		// defaults even when other keys are present.
		if (myMap.getValue(Globals.appContext
				.getString(R.string.global_param_PhoneNumber)) == null) {
			return;
		}

		if (myMap.getValue(Globals.appContext
				.getString(R.string.global_param_Name)) != null) {
			this.Name = myMap.getValue(Globals.appContext
					.getString(R.string.global_param_Name));
		}

		if (myMap.getValue(Globals.appContext
				.getString(R.string.global_param_PhoneNumber)) != null) {
			this.PhoneNumber = myMap.getValue(Globals.appContext
					.getString(R.string.global_param_PhoneNumber));
		}

		if (myMap.getValue(Globals.appContext
				.getString(R.string.global_param_TaxRate)) != null) {
			this.TaxRate = myMap.getValue(Globals.appContext
					.getString(R.string.global_param_TaxRate));
		}

		// Flags compare case-sensitively with contentEquals: a stored value matching the "yes"
		// resource exactly gives true, any other text gives false, and an absent key leaves the
		// default false.
		if (myMap.getValue(Globals.appContext
				.getString(R.string.global_param_AllowReturns)) != null) {
			this.allowReturns = myMap.getValue(
					Globals.appContext
							.getString(R.string.global_param_AllowReturns))
					.contentEquals(yesValue);
		}

		if (myMap.getValue(Globals.appContext
				.getString(R.string.global_param_AllowVoid)) != null) {
			this.allowVoid = myMap.getValue(
					Globals.appContext
							.getString(R.string.global_param_AllowVoid))
					.contentEquals(yesValue);
		}

		if (myMap.getValue(Globals.appContext
				.getString(R.string.global_param_AllowCash)) != null) {
			this.allowCash = myMap.getValue(
					Globals.appContext
							.getString(R.string.global_param_AllowCash))
					.contentEquals(yesValue);
		}

		if (myMap.getValue(Globals.appContext
				.getString(R.string.global_param_AllowChecks)) != null) {
			this.allowChecks = myMap.getValue(
					Globals.appContext
							.getString(R.string.global_param_AllowChecks))
					.contentEquals(yesValue);
		}

		if (myMap.getValue(Globals.appContext
				.getString(R.string.global_param_AllowOrderBuilder)) != null) {
			this.allowOrderBuilder = myMap.getValue(
					Globals.appContext
							.getString(R.string.global_param_AllowOrderBuilder))
					.contentEquals(yesValue);
		}

		// This key is a literal rather than a string resource; parse reads the same literal for
		// the same flag.
		if (myMap.getValue("EmailMerch") != null) {
			this.sendMerchantEmail = myMap.getValue("EmailMerch").contentEquals(
					yesValue);
		}

	}

	/**
	 * Fills the fields from a JSON object string and returns true only if every key below is
	 * present. Unlike parse, it does not call init first, so fields not set here keep whatever
	 * value they had before the call.
	 */
	public boolean parseJSONSettings(String json) {
		boolean rc = false;

		try {
			String yesValue = Globals.appContext.getString(R.string.yes);
			JSONObject settings = new JSONObject(json);
			// JSONObject.getString throws JSONException when a key is missing, and turns
			// non-string values such as numbers or booleans into their text form, so a numeric tax
			// rate still arrives as a string.
			this.setName(settings.getString(mContext
					.getString(R.string.global_param_Name)));
			this.setTaxRate(settings.getString(mContext
					.getString(R.string.global_param_TaxRate)));
			// The type comes from the literal "PhoneType" key, the same literal parse uses.
			this.setType(settings.getString("PhoneType"));
			// Flags here use equalsIgnoreCase, so any casing of the "yes" resource counts as true,
			// while parse and loadActive require an exact match.
			this.setAllowReturns(settings.getString(
					mContext.getString(R.string.settings_query_allow_return))
					.equalsIgnoreCase(yesValue));
			this.setAllowVoid(settings.getString(
					mContext.getString(R.string.global_param_AllowVoid))
					.equalsIgnoreCase(yesValue));
			this.setAllowCash(settings.getString(
					mContext.getString(R.string.global_param_AllowCash))
					.equalsIgnoreCase(yesValue));
			this.setAllowChecks(settings.getString(
					mContext.getString(R.string.settings_query_allow_check))
					.equalsIgnoreCase(yesValue));
			this.setAllowOrderBuilder(settings.getString(
					mContext.getString(R.string.global_param_AllowOrderBuilder))
					.equalsIgnoreCase(yesValue));
			this.setAllowTips(settings.getString(
					mContext.getString(R.string.allow_tips)).equalsIgnoreCase(
					yesValue));
			this.setAllowTextReceipts(settings.getString(
					mContext.getString(R.string.allow_text_receipts))
					.equalsIgnoreCase(yesValue));
			this.setRequireDescription(settings.getString(
					mContext.getString(R.string.require_description))
					.equalsIgnoreCase(yesValue));
			// This flag alone uses case-sensitive equals, unlike the equalsIgnoreCase checks
			// around it.
			this.setSendMerchantEmail(settings.getString(
					mContext.getString(R.string.merchant_receipt_preference_key))
					.equals(yesValue));
			this.setConvenienceFee(settings.getString(
					mContext.getString(R.string.convenience_fee)));
			this.setConvenienceFeeType(settings.getString(
					mContext.getString(R.string.convenience_fee_type)));
			this.setServiceFee(settings.getString(
					mContext.getString(R.string.service_fee)));
			this.setServiceFeeType(settings.getString(
					mContext.getString(R.string.service_fee_type)));
			this.setServiceFeeAccount(settings.getString(
					mContext.getString(R.string.service_fee_account)));
			// Logs the whole settings object, including every key above, under the
			// "Terminalsettings" tag.
			Log.i("Terminalsettings",settings.toString());
			rc = true;
		} catch (JSONException e) {
			// The setters run in order, so when one key is missing the fields set before it keep
			// their new values, the rest keep their old ones, and the method returns false.
			Logger.getLogger().logException("Terminal Settings in CSV", e);
		}
		return rc;

	}


	/**
	 * Reads text made of name=value lines, starting from init defaults; unknown names are ignored,
	 * and when a name appears on several lines the last line wins because each match simply
	 * overwrites the field.
	 */
	public void parse(String inputstr) {

		this.init();

		String yesValue = Globals.appContext.getString(R.string.yes);

		// One or more CR or LF characters form a single separator, so "A=1\r\n\r\nB=2" yields two
		// entries, "A=1" and "B=2", with no empty entry between them.
		String delims = "[\r\n]+";

		String[] responseNVPs = inputstr.split(delims);
		int i = 0;
		String delims2 = "=";
		String[] tokens = null;
		for (i = 0; i < responseNVPs.length; i++) {
			// The limit of 2 splits only at the first "=", so a line "k=a=b" gives the name "k"
			// and the value "a=b", keeping any "=" inside the value.
			tokens = responseNVPs[i].split(delims2, 2);

			// Every line is tested against every known name instead of stopping at the first
			// match; names must match exactly, including case.
			if (tokens[0].contentEquals(Globals.appContext
					.getString(R.string.global_param_Name))) {
				this.Name = tokens[1];
			}

			if (tokens[0].contentEquals(Globals.appContext
					.getString(R.string.global_param_TaxRate))) {
				this.TaxRate = tokens[1];
			}

			if (tokens[0].contentEquals("PhoneType")) {
				this.Type = tokens[1];
			}

			if (tokens[0].contentEquals(Globals.appContext
					.getString(R.string.settings_query_allow_return))) {
				this.allowReturns = tokens[1].contentEquals(yesValue);
			}

			if (tokens[0].contentEquals(Globals.appContext
					.getString(R.string.global_param_AllowVoid))) {
				this.allowVoid = tokens[1].contentEquals(yesValue);
			}

			if (tokens[0].contentEquals(Globals.appContext
					.getString(R.string.global_param_AllowCash))) {
				this.allowCash = tokens[1].contentEquals(yesValue);
			}

			if (tokens[0].contentEquals(Globals.appContext
					.getString(R.string.settings_query_allow_check))) {
				this.allowChecks = tokens[1].contentEquals(yesValue);
			}

			if (tokens[0].contentEquals(Globals.appContext
					.getString(R.string.global_param_AllowOrderBuilder))) {
				this.allowOrderBuilder = tokens[1].contentEquals(yesValue);
			}

			if (tokens[0].contentEquals("EmailMerch")) {
				this.sendMerchantEmail = tokens[1].contentEquals(yesValue);
			}

			// RequireDescription is matched by a literal name here, while the JSON path looks it
			// up through a string resource.
			if (tokens[0].contentEquals("RequireDescription")) {
				this.setRequireDescription(tokens[1].contentEquals(yesValue));
			}
			
			if (tokens[0].contentEquals(mContext.getString(R.string.allow_tips))) {
				this.setAllowTips(tokens[1].contentEquals(yesValue));
			}
			
			if (tokens[0].contentEquals(mContext.getString(R.string.allow_text_receipts))) {
				this.setAllowTextReceipts(tokens[1].contentEquals(yesValue));
			}
			
			// Fee amounts, fee types and the service fee account are stored as the raw text after
			// "=", with no numeric parsing or checking.
			if (tokens[0].contentEquals(mContext.getString(R.string.convenience_fee))) {
				this.setConvenienceFee(tokens[1]);
			}
			
			if (tokens[0].contentEquals(mContext.getString(R.string.convenience_fee_type))) {
				this.setConvenienceFeeType(tokens[1]);
			}
			
			if (tokens[0].contentEquals(mContext.getString(R.string.service_fee))) {
				this.setServiceFee(tokens[1]);
			}
			
			if (tokens[0].contentEquals(mContext.getString(R.string.service_fee_type))) {
				this.setServiceFeeType(tokens[1]);
			}
			
			if (tokens[0].contentEquals(mContext.getString(R.string.service_fee_account))) {
				this.setServiceFeeAccount(tokens[1]);
			}

		}

	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.Name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.Name = name;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return this.Type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.Type = type;
	}

	/**
	 * @return the phoneNumber
	 */
	public String getPhoneNumber() {
		return this.PhoneNumber;
	}

	/**
	 * @param phoneNumber
	 *            the phoneNumber to set
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.PhoneNumber = phoneNumber;
	}

	/**
	 * @return the taxRate
	 */
	public String getTaxRate() {
		return this.TaxRate;
	}

	/**
	 * @param taxRate
	 *            the taxRate to set
	 */
	public void setTaxRate(String taxRate) {
		this.TaxRate = taxRate;
	}

	/**
	 * @return the allowReturns
	 */
	public boolean getAllowReturns() {
		return this.allowReturns;
	}

	/**
	 * @param allowReturns
	 *            the allowReturns to set
	 */
	public void setAllowReturns(boolean allowReturns) {
		this.allowReturns = allowReturns;
	}

	/**
	 * @return the allowVoid
	 */
	public boolean getAllowVoid() {
		return allowVoid;
	}

	/**
	 * @param allowVoid
	 *            the allowVoid to set
	 */
	public void setAllowVoid(boolean allowVoid) {
		this.allowVoid = allowVoid;
	}

	/**
	 * @return the allowCash
	 */
	public boolean getAllowCash() {
		return allowCash;
	}

	/**
	 * @param allowCash
	 *            the allowCash to set
	 */
	public void setAllowCash(boolean allowCash) {
		this.allowCash = allowCash;
	}

	/**
	 * @return the allowChecks
	 */
	public boolean getAllowChecks() {
		return allowChecks;
	}

	/**
	 * @param allowChecks
	 *            the allowChecks to set
	 */
	public void setAllowChecks(boolean allowChecks) {
		this.allowChecks = allowChecks;
	}

	/**
	 * @return the allowOrderBuilder
	 */
	public boolean getAllowOrderBuilder() {
		return allowOrderBuilder;
	}

	/**
	 * @param allowOrderBuilder
	 *            the allowOrderBuilder to set
	 */
	public void setAllowOrderBuilder(boolean allowOrderBuilder) {
		this.allowOrderBuilder = allowOrderBuilder;
	}

	/**
	 * @return the requireDescription
	 */
	public boolean getRequireDescription() {
		return requireDescription;
	}

	/**
	 * @param requireDescription
	 *            the requireDescription to set
	 */
	public void setRequireDescription(boolean requireDescription) {
		this.requireDescription = requireDescription;
	}

	/**
	 * The merchant email flag is filled by all three loaders and copied by copyFrom, under the
	 * "EmailMerch" key in the map and line paths.
	 */
	public boolean getSendMerchantEmail() {
		return sendMerchantEmail;
	}

	public void setSendMerchantEmail(boolean sendMerchantEmail) {
		this.sendMerchantEmail = sendMerchantEmail;
	}

	public boolean getAllowTextReceipts() {
		return allowTextReceipts;
	}

	public void setAllowTextReceipts(boolean allowTextReceipts) {
		this.allowTextReceipts = allowTextReceipts;
	}

	public boolean getAllowTips() {
		return allowTips;
	}

	public void setAllowTips(boolean allowTips) {
		this.allowTips = allowTips;
	}

	/**
	 * Fee fields are kept as text exactly as received; besides init, only parse and
	 * parseJSONSettings assign them in this class, and copyFrom resets them instead of copying.
	 */
	public String getConvenienceFee() {
		return ConvenienceFee;
	}

	public void setConvenienceFee(String convenienceFee) {
		this.ConvenienceFee = convenienceFee;
	}
	
	public String getConvenienceFeeType() {
		return ConvenienceFeeType;
	}

	public void setConvenienceFeeType(String convenienceFeeType) {
		this.ConvenienceFeeType = convenienceFeeType;
	}

	public String getServiceFee() {
		return ServiceFee;
	}

	public void setServiceFee(String serviceFee) {
		this.ServiceFee = serviceFee;
	}
	
	public String getServiceFeeType() {
		return ServiceFeeType;
	}

	public void setServiceFeeType(String serviceFeeType) {
		this.ServiceFeeType = serviceFeeType;
	}
	
	/**
	 * The service fee account is set only from parse or parseJSONSettings input; loadActive and
	 * copyFrom both leave it empty.
	 */
	public String getServiceFeeAccount() {
		return ServiceFeeAccount;
	}

	public void setServiceFeeAccount(String serviceFeeAccount) {
		this.ServiceFeeAccount = serviceFeeAccount;
	}


}
