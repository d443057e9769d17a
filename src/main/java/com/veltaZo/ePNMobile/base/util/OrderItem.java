/*
 * Holds one order line: quantity, unit price, discount and tax amounts, extra discount and tax,
 * and a link to an inventory record. It is built from a comma-separated record, from a Parcel, or
 * with defaults; recalc then hands the pricing fields to a CalcItem and copies back discount, tax
 * and total, which the getters combine for display. The Parcel constructor reads values in a fixed
 * order, so whatever writes the parcel must use that same order.
 */
package com.veltaZo.ePNMobile.base.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.math.BigDecimal;

public class OrderItem implements Parcelable, Cloneable {
	private final String tag = "OrderItem";
	
	public int iItemType;
	public BigDecimal iQty;
	public BigDecimal iPrice;
	public BigDecimal iTotal;
	public String sDescription;
	public String iItem;
	public ePNInventoryItem myItem;

    public BigDecimal iDiscountPerc;
    public BigDecimal iDiscountSub;
    public BigDecimal iTaxPerc;
    public BigDecimal iDiscountAdditional;
    public BigDecimal iTaxAdditional;
    public boolean bTaxable;

    public String iDiscountBase;
    public String sTaxable;
    public String discountType;
    public String taxType;

    public BigDecimal iTaxSub;
 

	/**
	 * Field 6 (e.g. D50) supplies both discount type "D" and amount 50, and field 8 (e.g. T8.75)
	 * gives tax rate 8.75 once its first character is dropped; String.split omits trailing empty
	 * fields, so the record needs a non-empty value at index 8 or later.
	 */
	public OrderItem(String oItem) {
//	C72,0660189945876,ProEx Docking Station w/AC adapter ,8000.00,0,1000,D50,D12.00,T8.75,,,,,,,,,
		String[] vals = oItem.split(",");
		this.myItem = new ePNInventoryItem();
		this.iItem = vals[0];
		this.myItem.sUPC = vals[1];
		this.sDescription = vals[2];
		
		// if price has no set value, set to 0;
		if ( vals[3].length() > 0 ) {
			this.iPrice = new BigDecimal(vals[3]);
		} else {
			this.iPrice = BigDecimal.ZERO;
		}
		this.myItem.sOH = vals[4];
		this.myItem.sOO = vals[5];
		this.iDiscountBase = vals[6];
		this.sTaxable = vals[7];
        this.iTaxPerc =  getParsedTaxRate(vals[8]);
        this.discountType = setDiscountType(vals[6]);
        this.iDiscountSub = parseAndSetDiscount(vals[6]);

		// Record-built items get type 0, which displayValue shows as the plain description.
		iItemType = 0;
	}



	public OrderItem(Parcel parcel) {
		this.myItem = new ePNInventoryItem();
		this.iItem = parcel.readString();
		this.myItem.sUPC = parcel.readString();
		this.sDescription = parcel.readString();
		
		// new BigDecimal(double) keeps the double's exact binary value, so 0.1 read here does not
		// equal new BigDecimal("0.1").
		this.iPrice = new BigDecimal(parcel.readDouble());
		this.myItem.sOH = parcel.readString();
		this.myItem.sOO = parcel.readString();
		
		this.iDiscountSub = new BigDecimal(parcel.readDouble());

		String tmpBool = parcel.readString();
		// matches("1") requires the whole string to be exactly 1; anything else, including "true",
		// leaves the item non-taxable.
		if ( tmpBool.matches("1") ) {
			this.bTaxable = true;
		} else {
			this.bTaxable = false;
		}
		
		this.iTaxPerc = new BigDecimal(parcel.readString());

		
		// Quantity travels as an int, so only whole quantities survive the parcel.
		this.iQty = new BigDecimal(parcel.readInt());
		this.iTotal = new BigDecimal(parcel.readDouble());	
		this.iTaxSub = new BigDecimal(parcel.readDouble());
        this.discountType = parcel.readString();
        this.iDiscountSub = new BigDecimal(parcel.readDouble());


        this.iItemType = parcel.readInt();		
	}



    @Override
    public void writeToParcel(Parcel dest, int arg1) {
    } 
    
    public static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() 
    {
		@Override
		public OrderItem createFromParcel(Parcel source) {		
			return new OrderItem(source);
		}

		@Override
		public OrderItem[] newArray(int size) {		
			return new OrderItem[size];
		}
		
    };

    /**
     * Defaults: type 3, quantity 1, taxable, and every amount zero, so recalc and the getters can
     * run without null fields.
     */
    public OrderItem() {		
        iItemType = 3;
        iQty = BigDecimal.ONE;
        iPrice = BigDecimal.ZERO;
        iTotal = BigDecimal.ZERO;
        sDescription = "";
        myItem = new ePNInventoryItem();

        iDiscountPerc = BigDecimal.ZERO;
        iDiscountSub = BigDecimal.ZERO;

        iTaxPerc = BigDecimal.ZERO;
        iDiscountAdditional = BigDecimal.ZERO;
        iTaxAdditional = BigDecimal.ZERO;
        bTaxable = true;
        discountType = "";
        taxType = "";
        iTaxSub = BigDecimal.ZERO;
    }

    /**
     * Drops the leading type letter: "T8.75" gives 8.75.
     */
    public BigDecimal getParsedTaxRate(String taxRate){
        Log.i(tag, "TaxRate: " + taxRate.substring(1));
        if(taxRate.equalsIgnoreCase("")){
            taxRate = "";
        }else{
            taxRate =  taxRate.substring(1);
        }
        return new BigDecimal(taxRate);
    }

    /**
     * Keeps only the first character, e.g. "D50" gives "D", and stores it in discountType as well
     * as returning it.
     */
    public String setDiscountType(String rateType){
        if(!rateType.equalsIgnoreCase("")){
            discountType = rateType.substring(0,1);
            Log.i(tag, "iDiscountType: " + discountType);
        }else{
            discountType = "";
        }
        return discountType;
    }

    /**
     * Parses everything after the first character, e.g. "D50" gives 50 and empty gives 0, and also
     * stores the result in iDiscountSub.
     */
    public BigDecimal parseAndSetDiscount(String discount){
        if(discount.equals("")){
            iDiscountSub = BigDecimal.ZERO;
        }else{
            iDiscountSub = new BigDecimal(discount.substring(1));
            Log.i("", "iDiscount: " + iDiscountSub);
        }
        return iDiscountSub;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    public String displayValue()
    {
      String sReturn = "";
      // Type 1 is prefixed with TAX:, type 2 with DISC:, and any other type, including 0 and 3
      // from the constructors, shows the bare description.
      if ( this.iItemType == 1 ) {
         sReturn = "TAX: " + this.sDescription;
         
      } else if ( this.iItemType == 2 ) {
         sReturn = "DISC: " + this.sDescription;        
        
      } else {
        sReturn = this.sDescription;         
      }
      return sReturn;
    }


    /**
     * Copies the pricing fields into a fresh CalcItem, runs its recalc, and writes back discount,
     * tax and total; all other fields keep their values.
     */
    public void recalc(){
        CalcItem item = new CalcItem();
        item.setiQuantity(this.iQty);
        item.setiPrice(this.iPrice);

        item.setiDiscountPercent(this.iDiscountPerc);

        item.setiDiscountSub(this.iDiscountSub);

        item.setiTaxPercent(this.iTaxPerc);
        item.setiTaxSub(this.iTaxSub);
        item.setiDiscountAdditional(this.iDiscountAdditional);
        item.setiTaxAdditional(this.iTaxAdditional);
        // For non-taxable items the tax rate and amount are zeroed on this object too, not only on
        // the CalcItem, so they stay zero after the call.
        if(!this.bTaxable){
            this.iTaxPerc = BigDecimal.ZERO;
            this.iTaxSub = BigDecimal.ZERO;
            item.setiTaxPercent(BigDecimal.ZERO);
            item.setiTaxSub(BigDecimal.ZERO);
        }
        item.recalc();
        this.iDiscountSub = item.getiDiscountSub();
        this.iTaxSub = item.getiTaxSub();
        this.iTotal = item.getiTotal();
    }

    public BigDecimal getSubtotal(){
        // Quantity times unit price before discount or tax, e.g. 2 × 4.50 = 9.00.
        return this.iQty.multiply(this.iPrice);
    }

    public BigDecimal getTotalTax(){
        // With a positive tax rate, iTaxSub is used as is; with none, iTaxSub is multiplied by
        // quantity, e.g. 0.50 × 3 + 0.10 additional = 1.60; a null or non-positive iTaxSub yields
        // iTaxAdditional alone.
        if(iTaxSub != null && iTaxSub.signum() > 0){
            if(iTaxPerc.signum() > 0) {
                return iTaxSub.add(iTaxAdditional);
            }else{
                return getiTaxSubTotalQty().add(iTaxAdditional);
            }
        }else{
            return iTaxAdditional;
        }
    }

    public BigDecimal getDiscountForDisplay(){
        // Type P returns iDiscountSub unchanged; any other type scales it by quantity, e.g. 2 × 3
        // = 6.
        if(discountType.equalsIgnoreCase("P")){
            return iDiscountSub;
        }else{
            return getiDiscountSubTotalQty();
        }
    }
    public BigDecimal getTotalDiscount(){
        return iDiscountSub.add(iDiscountAdditional);
    }

    public int getiItemType() {
        return iItemType;
    }

    public void setiItemType(int iItemType) {
        this.iItemType = iItemType;
    }

    public BigDecimal getiQty() {
        return iQty;
    }

    public void setiQty(BigDecimal iQty) {
        this.iQty = iQty;
    }

    public BigDecimal getiPrice() {
        return iPrice;
    }

    public void setiPrice(BigDecimal iPrice) {
        this.iPrice = iPrice;
    }

    public BigDecimal getiTotal() {
        return iTotal;
    }

    public void setiTotal(BigDecimal iTotal) {
        this.iTotal = iTotal;
    }

    public String getsDescription() {
        return sDescription;
    }

    public void setsDescription(String sDescription) {
        this.sDescription = sDescription;
    }

    public ePNInventoryItem getMyItem() {
        return myItem;
    }

    public void setMyItem(ePNInventoryItem myItem) {
        this.myItem = myItem;
    }

    public BigDecimal getiDiscountPerc() {
        return iDiscountPerc;
    }

    public void setiDiscountPerc(BigDecimal iDiscountPerc) {
        this.iDiscountPerc = iDiscountPerc;
    }

    public BigDecimal getiTaxPerc() {
        return iTaxPerc;
    }

    public void setiTaxPerc(BigDecimal iTaxPerc) {
        this.iTaxPerc = iTaxPerc;
    }

    public BigDecimal getiDiscountSub() {
        return iDiscountSub;
    }

    public void setiDiscountSub(BigDecimal iDiscountSub) {
        this.iDiscountSub = iDiscountSub;
    }

    public BigDecimal getiDiscountSubTotalQty() {
        return iDiscountSub.multiply(iQty);
    }

    public BigDecimal getiTaxSub() {
        return iTaxSub;
    }

    public void setiTaxSub(BigDecimal iTaxSub) {
        this.iTaxSub = iTaxSub;
    }

    public BigDecimal getiTaxSubTotalQty() {
        return iTaxSub.multiply(iQty);
    }

    public BigDecimal getiDiscountAdditional() {
        return iDiscountAdditional;
    }

    public void setiDiscountAdditional(BigDecimal iDiscountAdditional) {
        this.iDiscountAdditional = iDiscountAdditional;
    }

    public BigDecimal getiTaxAdditional() {
        return iTaxAdditional;
    }

    public void setiTaxAdditional(BigDecimal iTaxAdditional) {
        this.iTaxAdditional = iTaxAdditional;
    }

    public boolean isbTaxable() {
        return bTaxable;
    }

    public void setbTaxable(boolean bTaxable) {
        this.bTaxable = bTaxable;
    }

    public OrderItem deepClone(OrderItem o) {
        if (o instanceof Cloneable){
            try {
                // Object.clone makes a field-by-field copy of this object, not of o, so the copy
                // shares myItem and the other object references with the original; o only needs to
                // be non-null.
                return (OrderItem)super.clone();
            }
            catch (CloneNotSupportedException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

}
