/*
 * Holds a postal address in seven public string fields, each set to an empty string by the
 * constructor rather than left null.
 */
package com.veltaZo.ePNMobile.base.util;

public class Address {

	public String Company;
	public String Address1;
	public String Address2;
	public String City;
	public String State;
	public String Zip;
	public String Country;
	
	public Address()
	{
		this.Company = "";
		this.Address1 = "";
		this.Address2 = "";
		this.City = "";
		this.State = "";
		this.Zip = "";
		this.Country = "";
	}
	
	
}
