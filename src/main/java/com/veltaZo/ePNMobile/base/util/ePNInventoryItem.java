/*
 * An inventory item model filled from one of three sources: a JSON object whose key names come
 * partly from app string resources, a comma-separated line split by ePNStringUtils.parseCSV, or an
 * Android Parcel. The JSON and CSV constructors share the same steps: a blank discount becomes
 * zero absolute, the taxable letter is forced to 'Y' or 'N', and the tax rate text is then parsed
 * into paTax. writeToParcel and the Parcel constructor must list fields in the same order, and
 * CREATOR connects that constructor to Android's Parcelable mechanism. The rest are plain
 * accessors over the public fields.
 */
package com.veltaZo.ePNMobile.base.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltaZo.ePNMobile.R;
import com.veltaZo.ePNMobile.base.Globals;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Code, name and other-language name (sCode, sName, sOther) come from InventoryBase and are set by
 * every constructor except the default one.
 */
public class ePNInventoryItem extends InventoryBase implements Parcelable
{
	/**
	 * Blank value given to text fields that have no source value.
	 */
	private final static String EMPTY = "";
	
    public static final char Y_CHAR = 'Y';
    public static final char N_CHAR = 'N';
    public static final char P_CHAR = 'P';
    public static final char A_CHAR  = 'A';

    public String sUPC;
    public String sPrice;
    public String sOH;
    public String sOO;
    public String sLocation;
    /**
     * After the JSON or CSV constructor this is only ever 'Y' or 'N'. The default constructor
     * leaves it '\0', and the Parcel constructor restores the written value.
     */
    public char ucTaxable;
    /**
     * Package-private; outside this package, callers reach it through getDiscount or
     * getPaDiscount, which return the same object.
     */
    PercentOrAbsolute paDiscount;
    PercentOrAbsolute paTax;
    public String sDescription;
    public String alert;
    public String CommCode;
    public String UofM;
    public String nonInventory;
    public String category;
    public String department;
    public String productID;
    public String status;
    public String cost;
    /**
     * Only setTaxable and the Parcel constructor assign this string. The JSON "Taxable" key and
     * the CSV taxable column feed ucTaxable instead, so both parse constructors leave this field
     * null.
     */
    public String taxable;

    /**
     * This is used with Parcelable
     */
    public static final Creator<ePNInventoryItem> CREATOR = new Creator<ePNInventoryItem>() {
        @Override
        public ePNInventoryItem createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, which reads fields in writeToParcel's
            // order.
            return new ePNInventoryItem(in);
        }

        @Override
        public ePNInventoryItem[] newArray(int size) {
            return new ePNInventoryItem[size];
        }
    };

    /**
     * Default constructor
     */
    public ePNInventoryItem()
    {
    	sUPC = EMPTY;;
    	sPrice = EMPTY;
    	sOH = EMPTY;
    	sOO = EMPTY;
    	sLocation = EMPTY;
        // The discount and tax objects are created here so that getDiscount and getTax return an
        // object for a freshly built item. taxable is not assigned and stays null.
        paDiscount = new PercentOrAbsolute();
        paTax = new PercentOrAbsolute();
        sDescription = EMPTY;
        alert = EMPTY;        
        CommCode = EMPTY;
        UofM = EMPTY;
        nonInventory = EMPTY;
        category = EMPTY;
        department = EMPTY;
        productID = EMPTY;
        status = EMPTY;
        cost = EMPTY;
    }

    /**
     *  This constructor parses the individual item from a JSON object
     *  @param joItem                    JSON Object
     */
    public ePNInventoryItem(JSONObject joItem) throws JSONException {


        // A Context is needed to resolve the resource strings that name the code, name, price,
        // on-hand and on-order keys.
        Context context = Globals.getAppContext();

        paDiscount = new PercentOrAbsolute();
        paTax = new PercentOrAbsolute();


        // Required
        if (!ePNStringUtils.isEmptyORNull(joItem.getString(context.getString(R.string.inventory_item_param)))) {
            // set code
            sCode = joItem.getString(context.getString(R.string.inventory_item_param));
        } else {
            // getString throws JSONException when the key is absent, so this branch only covers a
            // present value that isEmptyORNull rejects.
            sCode = EMPTY;
        }

        if (!ePNStringUtils.isEmptyORNull(joItem.getString(context.getString(R.string.inventory_name_param)))) {
            // set full name, also used as the other-language name
            sName = joItem.getString(context.getString(R.string.inventory_name_param));
            // The same JSON name fills both sName and sOther.
            sOther = joItem.getString(context.getString(R.string.inventory_name_param));
        } else {
            sName = EMPTY;
            sOther = EMPTY;
        }

        if (!ePNStringUtils.isEmptyORNull(joItem.getString(context.getString(R.string.inventory_price_param)))) {
            // set the price
            sPrice = joItem.getString(context.getString(R.string.inventory_price_param));
        } else {
            sPrice = EMPTY;
        }

        if (!ePNStringUtils.isEmptyORNull(joItem.getString(context.getString(R.string.inventory_oh_param)))) {
            // set on hand
            sOH = joItem.getString(context.getString(R.string.inventory_oh_param));
        } else {
            sOH = EMPTY;
        }

        if (!ePNStringUtils.isEmptyORNull(joItem.getString(context.getString(R.string.inventory_oo_param)))) {
            // set on order
            sOO = joItem.getString(context.getString(R.string.inventory_oo_param));
        } else {
            sOO = EMPTY;
        }

        // JSON items have no location key, so sLocation is always blank.
        sLocation = EMPTY;

        // Optional
        if (joItem.getString("Discount") == null || joItem.getString("Discount").isEmpty()) {
            // getString throws instead of returning null, so this zero absolute default is reached
            // only when the Discount value is an empty string.
            paDiscount.ucType = 'A';
            paDiscount.dPercent = BigDecimal.ZERO;
            paDiscount.iAbsolutePennies = BigDecimal.ZERO;
        } else {
            paDiscount.parseText(joItem.getString("Discount"));
        }

        // Required
        ucTaxable = joItem.getString("Taxable").charAt(0);
        // charAt(0) throws on an empty Taxable value. Any other first letter, for example
        // lowercase 'y' or 'X', is marked 'I' here.
        if (ucTaxable != 'Y' && ucTaxable != 'N') {
            ucTaxable = 'I';
        }
        // 'I' is only a transient marker. It becomes 'Y', and tax is reset to zero absolute before
        // TaxRate is parsed, so the stored flag ends as 'Y' or 'N'.
        if (ucTaxable == 'I') {
            ucTaxable = 'Y';
            paTax.ucType = 'A';
            paTax.dPercent = BigDecimal.ZERO;
            paTax.iAbsolutePennies = BigDecimal.ZERO;
        }
        // TaxRate is required, because a missing key throws JSONException. It is parsed for every
        // item, including ones marked 'N'.
        paTax.parseText(joItem.getString("TaxRate"));

        // isNull is true for both a missing key and a JSON null, so none of these optional fields
        // can throw; each falls back to EMPTY.
        if (!joItem.isNull("UPC")) {
            sUPC = joItem.getString("UPC");
        } else {
            sUPC = EMPTY;
        }

        if (!joItem.isNull("Status")) {
            status = joItem.getString("Status");
        } else {
            status = EMPTY;
        }

        if (!joItem.isNull("NonInvt")) {
            nonInventory = joItem.getString("NonInvt");
        } else {
            nonInventory = EMPTY;
        }

        if (!joItem.isNull("UoM")) {
            UofM = joItem.getString("UoM");
        } else {
            UofM = EMPTY;
        }

        if (!joItem.isNull("Department")) {
            department = joItem.getString("Department");
        } else {
            department = EMPTY;
        }

        if (!joItem.isNull("Category")) {
            category = joItem.getString("Category");
        } else {
            category = EMPTY;
        }

        if (!joItem.isNull("Description")) {
            sDescription = joItem.getString("Description");
        } else {
            sDescription = EMPTY;
        }

        if (!joItem.isNull("ID")) {
            productID = joItem.getString("ID");
        } else {
            productID = EMPTY;
        }

        if (!joItem.isNull("CommCode")) {
            CommCode = joItem.getString("CommCode");
        } else {
            CommCode = EMPTY;
        }

        if (!joItem.isNull("Alert")) {
            alert = joItem.getString("Alert");
        } else {
            alert = EMPTY;
        }

        if (!joItem.isNull("Cost")) {
            cost = joItem.getString("Cost");
        } else {
            cost = EMPTY;
        }
    }

    /**
     * Needs at least nine columns: code, UPC, name, price, on hand, on order, discount, taxable,
     * tax rate. Fewer columns throw ArrayIndexOutOfBoundsException, and extra columns are ignored.
     * Description, status, cost and the other JSON-only fields stay null.
     */
    public ePNInventoryItem(String sLine)
    {
        paDiscount = new PercentOrAbsolute();
        paTax = new PercentOrAbsolute();

        String sSplit[] = ePNStringUtils.parseCSV(sLine);

        sCode = sSplit[0];
        sUPC = sSplit[1];
        sName = sSplit[2];
        // As in the JSON path, the name column doubles as sOther.
        sOther = sSplit[2];
        sPrice = sSplit[3];
        sOH = sSplit[4];
        sOO = sSplit[5];
        sLocation = "";

        // Optional
        if (sSplit[6].isEmpty()) {
            // set up defaults
            paDiscount.ucType = 'A';
            paDiscount.dPercent = BigDecimal.ZERO;
            paDiscount.iAbsolutePennies = BigDecimal.ZERO;
        } else {
            paDiscount.parseText(sSplit[6]);
        }
        // This local shadows the taxable field, which stays null.
        String taxable = sSplit[7];
        Log.i("ePNInventoryItem", sSplit[7]);
        // An empty taxable column throws StringIndexOutOfBoundsException. Otherwise the same
        // coercion as the JSON path applies, so 'n' becomes 'I' and then 'Y'.
        ucTaxable = taxable.charAt(0);
        if (ucTaxable != 'Y' && ucTaxable != 'N') {
            ucTaxable = 'I';
        } else {
            Log.i("ePNInventoryItem", "Taxable already set");
        }
        if (ucTaxable == 'I') {
            ucTaxable = 'Y';
            paTax.ucType = 'A';
            paTax.dPercent = BigDecimal.ZERO;
            paTax.iAbsolutePennies = BigDecimal.ZERO;
        }
        // Column 8 is parsed for every row. A row with a blank or malformed rate reaches parseText
        // unchanged.
        paTax.parseText(sSplit[8]);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Adding, removing or reordering a field on
     * one side alone shifts every later value. Discount and tax carry their type, percent and
     * absolute amount.
     */
    protected ePNInventoryItem(Parcel in)
    {
        sUPC = in.readString();
        sPrice = in.readString();
        sOH = in.readString();
        sOO = in.readString();
        sLocation = in.readString();
        sDescription = in.readString();
        alert = in.readString();
        CommCode = in.readString();
        UofM = in.readString();
        nonInventory = in.readString();
        category = in.readString();
        department = in.readString();
        productID = in.readString();
        status = in.readString();
        cost = in.readString();
        taxable = in.readString();
        sCode = in.readString();
        sName = in.readString();
        sOther = in.readString();
        // The char was written as an int, so the cast restores it exactly, including the '\0' of a
        // default-built item.
        ucTaxable = (char) in.readInt();
        paDiscount = readPercentOrAbsolute(in);
        paTax = readPercentOrAbsolute(in);
    }

    /**
     * Writes three values per object (type, percent and absolute amount), matching
     * readPercentOrAbsolute's order. BigDecimal implements Serializable, so writeSerializable
     * carries the exact decimal value.
     */
    private static void writePercentOrAbsolute(Parcel dest, PercentOrAbsolute pa)
    {
        dest.writeInt(pa.ucType);
        dest.writeSerializable(pa.dPercent);
        dest.writeSerializable(pa.iAbsolutePennies);
    }

    /**
     * Builds a new PercentOrAbsolute, so the unparcelled item shares no discount or tax object
     * with the one that was written.
     */
    private static PercentOrAbsolute readPercentOrAbsolute(Parcel in)
    {
        PercentOrAbsolute pa = new PercentOrAbsolute();
        pa.ucType = (char) in.readInt();
        pa.dPercent = (BigDecimal) in.readSerializable();
        pa.iAbsolutePennies = (BigDecimal) in.readSerializable();
        return pa;
    }

    /**
     * Returns the live object, so a caller changing it changes this item's tax; getPaTax returns
     * the same reference.
     */
    public PercentOrAbsolute getTax() { return paTax; }

    public PercentOrAbsolute getDiscount() { return paDiscount; }

    @Override
    public int describeContents()
    {
        // Only strings, ints and serializable values are written, so no special content flags
        // apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(sUPC);
        dest.writeString(sPrice);
        dest.writeString(sOH);
        dest.writeString(sOO);
        dest.writeString(sLocation);
        dest.writeString(sDescription);
        dest.writeString(alert);
        dest.writeString(CommCode);
        dest.writeString(UofM);
        dest.writeString(nonInventory);
        dest.writeString(category);
        dest.writeString(department);
        dest.writeString(productID);
        dest.writeString(status);
        dest.writeString(cost);
        dest.writeString(taxable);
        dest.writeString(sCode);
        dest.writeString(sName);
        dest.writeString(sOther);
        // The char widens to an int here and is cast back in the Parcel constructor.
        dest.writeInt(ucTaxable);
        // Discount must precede tax, because the Parcel constructor reads paDiscount first.
        writePercentOrAbsolute(dest, paDiscount);
        writePercentOrAbsolute(dest, paTax);
    }

    public String getsUPC() {
        return sUPC;
    }

    public void setsUPC(String sUPC) {
        this.sUPC = sUPC;
    }

    public String getsPrice() {
        return sPrice;
    }

    public void setsPrice(String sPrice) {
        this.sPrice = sPrice;
    }

    public String getsOH() {
        return sOH;
    }

    public void setsOH(String sOH) {
        this.sOH = sOH;
    }

    public String getsOO() {
        return sOO;
    }

    public void setsOO(String sOO) {
        this.sOO = sOO;
    }

    public String getsLocation() {
        return sLocation;
    }

    public void setsLocation(String sLocation) {
        this.sLocation = sLocation;
    }

    public char getUcTaxable() {
        return ucTaxable;
    }

    /**
     * Stores the letter as given, without the 'Y'/'N' coercion the parse constructors apply.
     */
    public void setUcTaxable(char ucTaxable) {
        this.ucTaxable = ucTaxable;
    }

    public PercentOrAbsolute getPaDiscount() {
        return paDiscount;
    }

    public void setPaDiscount(PercentOrAbsolute paDiscount) {
        this.paDiscount = paDiscount;
    }

    public PercentOrAbsolute getPaTax() {
        return paTax;
    }

    public void setPaTax(PercentOrAbsolute paTax) {
        this.paTax = paTax;
    }

    public String getsDescription() {
        return sDescription;
    }

    public void setsDescription(String sDescription) {
        this.sDescription = sDescription;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getCommCode() {
        return CommCode;
    }

    public void setCommCode(String commCode) {
        CommCode = commCode;
    }

    public String getUofM() {
        return UofM;
    }

    public void setUofM(String uofM) {
        UofM = uofM;
    }

    public String getNonInventory() {
        return nonInventory;
    }

    public void setNonInventory(String nonInventory) {
        this.nonInventory = nonInventory;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getTaxable() {
        return taxable;
    }

    /**
     * Sets only the string field; ucTaxable is independent and is not updated.
     */
    public void setTaxable(String taxable) {
        this.taxable = taxable;
    }
}
