/*
 * Holds one fuel purchase record that Gson reads and writes under its own JSON keys. Some keys
 * differ from the field names: trackeeId maps to vehicleId, name to vehicleName, and transactionNo
 * to transactionId. Setters and getters expose the fields one by one. equals and hashCode compare
 * by value over the same set of fields, so instances can be used as set members or map keys.
 * transactionId, vin and country take part in neither method, nor in toString.
 */
package com.evvivan.smartfleet.utility.pojo;

import com.google.gson.annotations.SerializedName;

public class FuelExpense{

	/**
	 * equals and hashCode call methods on this field without a null check, so it must be set
	 * before either method runs on the object.
	 */
	@SerializedName("trackeeId")
	private String vehicleId;

	@SerializedName("name")
	private String vehicleName;

	@SerializedName("userName")
	private String userName;

	@SerializedName("transactionDate")
	private long transactionDate;

	@SerializedName("unitPrice")
	private double unitPrice;

	@SerializedName("priceUnit")
	private String priceUnit;

	@SerializedName("fuelType")
	private String fuelType;

	@SerializedName("fuelFilled")
	private double fuelFilled;

	@SerializedName("fuelUnit")
	private String fuelUnit;

	@SerializedName("odometerReading")
	private double odometerReading;

	@SerializedName("vendorId")
	private int vendorId;

	@SerializedName("vendorName")
	private String vendorName;

	@SerializedName("fuelStationName")
	private String fuelStationName;

	@SerializedName("address")
	private String address;

	@SerializedName("city")
	private String city;

	@SerializedName("state")
	private String state;

	@SerializedName("zip")
	private String zip;

	/**
	 * Two records that differ only in transactionId, vin or country still compare equal and hash
	 * alike.
	 */
	@SerializedName("transactionNo")
	private String transactionId;

	@SerializedName("vin")
	private String vin;

	@SerializedName("country")
	private String country;

	/**
	 * Like setVin and setCountry, this setter writes a field that equals, hashCode and toString
	 * all ignore.
	 */
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setVendorName(String vendorName){
		this.vendorName = vendorName;
	}

	public void setZip(String zip){
		this.zip = zip;
	}

	public String getAddress() {
		return address;
	}

	public String getPriceUnit() {
		return priceUnit;
	}

	public long getTransactionDate() {
		return transactionDate;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public String getFuelStationName() {
		return fuelStationName;
	}

	/**
	 * The checks run in a fixed order and return false at the first difference. The primitive
	 * fields come first, then the strings. Each nullable string counts as equal when both sides
	 * are null.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final FuelExpense that = (FuelExpense) o;

		// transactionDate is a long, so a plain != comparison is exact.
		if (transactionDate != that.transactionDate) {
			return false;
		}
		// Double.compare is used instead of == so that NaN matches NaN and 0.0 differs from -0.0.
		// This keeps equals in step with hashCode, which hashes the bit patterns.
		if (Double.compare(that.unitPrice, unitPrice) != 0) {
			return false;
		}
		if (Double.compare(that.fuelFilled, fuelFilled) != 0) {
			return false;
		}
		if (Double.compare(that.odometerReading, odometerReading) != 0) {
			return false;
		}
		if (vendorId != that.vendorId) {
			return false;
		}
		// This is the only string compared without a null guard.
		if (!vehicleId.equals(that.vehicleId)) {
			return false;
		}
		if (vehicleName != null ? !vehicleName.equals(that.vehicleName) : that.vehicleName != null) {
			return false;
		}
		if (userName != null ? !userName.equals(that.userName) : that.userName != null) {
			return false;
		}
		if (priceUnit != null ? !priceUnit.equals(that.priceUnit) : that.priceUnit != null) {
			return false;
		}
		if (fuelType != null ? !fuelType.equals(that.fuelType) : that.fuelType != null) {
			return false;
		}
		if (fuelUnit != null ? !fuelUnit.equals(that.fuelUnit) : that.fuelUnit != null) {
			return false;
		}
		if (vendorName != null ? !vendorName.equals(that.vendorName) : that.vendorName != null) {
			return false;
		}
		if (fuelStationName != null ? !fuelStationName.equals(that.fuelStationName) : that.fuelStationName != null) {
			return false;
		}
		if (address != null ? !address.equals(that.address) : that.address != null) {
			return false;
		}
		if (city != null ? !city.equals(that.city) : that.city != null) {
			return false;
		}
		if (state != null ? !state.equals(that.state) : that.state != null) {
			return false;
		}
		// The last field decides the result directly instead of going through another if.
		return zip != null ? zip.equals(that.zip) : that.zip == null;
	}

	public String getFuelType() {
		return fuelType;
	}

	public String getFuelUnit() {
		return fuelUnit;
	}

	public double getOdometerReading() {
		return odometerReading;
	}

	@Override
	public int hashCode() {
		// The hash is built field by field as 31 * result + fieldHash, over the same fields that
		// equals compares.
		int result;
		long temp;
		result = vehicleId.hashCode();
		result = 31 * result + (vehicleName != null ? vehicleName.hashCode() : 0);
		result = 31 * result + (userName != null ? userName.hashCode() : 0);
		// This folds the long into an int by XOR-ing its high and low 32-bit halves. For example,
		// 5000000000 has a high word of 1 and a low word of 705032704, which gives 705032705.
		result = 31 * result + (int) (transactionDate ^ (transactionDate >>> 32));
		// doubleToLongBits turns the double into its bit pattern, which is then folded the same
		// way. Values that Double.compare treats as equal therefore hash equally.
		temp = Double.doubleToLongBits(unitPrice);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (priceUnit != null ? priceUnit.hashCode() : 0);
		result = 31 * result + (fuelType != null ? fuelType.hashCode() : 0);
		temp = Double.doubleToLongBits(fuelFilled);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (fuelUnit != null ? fuelUnit.hashCode() : 0);
		temp = Double.doubleToLongBits(odometerReading);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		// The int is added unchanged, because it already fits the hash width.
		result = 31 * result + vendorId;
		result = 31 * result + (vendorName != null ? vendorName.hashCode() : 0);
		result = 31 * result + (fuelStationName != null ? fuelStationName.hashCode() : 0);
		result = 31 * result + (address != null ? address.hashCode() : 0);
		result = 31 * result + (city != null ? city.hashCode() : 0);
		result = 31 * result + (state != null ? state.hashCode() : 0);
		result = 31 * result + (zip != null ? zip.hashCode() : 0);
		return result;
	}

	public double getFuelFilled() {
		return fuelFilled;
	}

	public String getVehicleId() {
		return vehicleId;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setAddress(final String address) {
		this.address = address;
	}

	public void setCity(final String city) {
		this.city = city;
	}

	public void setPriceUnit(final String priceUnit) {
		this.priceUnit = priceUnit;
	}

	public void setTransactionDate(final long transactionDate) {
		this.transactionDate = transactionDate;
	}

	public void setUnitPrice(final double unitPrice) {
		this.unitPrice = unitPrice;
	}

	public void setFuelStationName(final String fuelStationName) {
		this.fuelStationName = fuelStationName;
	}

	public void setFuelType(final String fuelType) {
		this.fuelType = fuelType;
	}

	public void setFuelUnit(final String fuelUnit) {
		this.fuelUnit = fuelUnit;
	}

	public void setOdometerReading(final double odometerReading) {
		this.odometerReading = odometerReading;
	}

	public void setFuelFilled(final double fuelFilled) {
		this.fuelFilled = fuelFilled;
	}

	public void setState(final String state) {
		this.state = state;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	public void setVehicleId(final String vehicleId) {
		this.vehicleId = vehicleId;
	}

	public void setVehicleName(final String vehicleName) {
		this.vehicleName = vehicleName;
	}

	public void setVendorId(final int vendorId) {
		this.vendorId = vendorId;
	}

	@Override
	public String toString() {
		// The labels here differ from the field names: transactionDate prints as dateTime,
		// unitPrice as fuelPrice, priceUnit as currency, fuelFilled as quantity and
		// odometerReading as odometer.
		return "FuelExpenseHistory{" +
				"vehicleId='" + vehicleId + '\'' +
				", vehicleName='" + vehicleName + '\'' +
				", userName='" + userName + '\'' +
				", dateTime=" + transactionDate +
				", fuelPrice=" + unitPrice +
				", currency='" + priceUnit + '\'' +
				", fuelType='" + fuelType + '\'' +
				", quantity=" + fuelFilled +
				", fuelUnit='" + fuelUnit + '\'' +
				", odometer=" + odometerReading +
				", vendorId=" + vendorId +
				", vendorName='" + vendorName + '\'' +
				", fuelStationName='" + fuelStationName + '\'' +
				", address='" + address + '\'' +
				", city='" + city + '\'' +
				", state='" + state + '\'' +
				", zip='" + zip + '\'' +
				'}';
	}
}
