/*
 * Supplies region and country entries for a selector and stores the regions as rows of a SQLite
 * table keyed by state code. populateStates seeds the table from a fixed list of US, Canadian and
 * Mexican regions, and findByStateCode looks one of them up. getCountries and findCountry build
 * country-level entries that carry no state fields. getDescription lets one type serve both
 * levels: a region shows its own name and a country shows its country name. equals and hashCode
 * compare all four fields, so a country entry from findCountry equals the matching entry from
 * getCountries.
 */
package com.evvivan.smartfleet.dbobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.fetch.SelectorItem;

import java.util.Objects;

import java.util.ArrayList;

import com.evvivan.smartfleet.utility.Utils;

import database.DatabaseEntity;
import database.DatabaseManager;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * fromCursor uses the no-argument constructor, and the getters, including getCountryCode used by
 * findCountry, come from Lombok.
 */
@NoArgsConstructor
@Getter
public class LicenseIssuedState extends SelectorItem implements DatabaseEntity {

	/**
	 * Null for country-level entries, which makes getDescription fall back to the country name.
	 */
	private String stateName;
	private String stateCode;
	private String countryCode;
	private String countryName;

	/**
	 * Arguments run state name, country name, country code, state code. For example ("Ontario",
	 * "Canada", "CA", "ON") sets stateCode to ON and countryCode to CA.
	 */
	public LicenseIssuedState(String stateName, String countryName, String countryCode, String stateCode)
	{
		this.stateCode = stateCode;
		this.stateName = stateName;
		this.countryCode = countryCode;
		this.countryName = countryName;
	}

	@Override public String getTableName()
	{
		return "LicenseIssuedState";
	}

	@Override public boolean isPersistable()
	{
		return true;
	}

	/**
	 * Only the state code forms the key, so each code must be unique across all three countries.
	 */
	@Override public Object[] getPrimaryKeyValues()
	{
		return new Object[] {
			stateCode
		};
	}

	@Override
	public String[] getPrimaryKeyColumns() {
		return new String[] {"STATE_CODE"};
	}

	@Override
	public String getDescription() {
		// Blank covers country entries, whose state name is null. For example the Canada entry
		// from getCountries describes itself as Canada, while the Ontario row describes itself as
		// Ontario.
		if(Utils.isBlankString(stateName)) {
			return countryName;
		} else {
			return stateName;
		}
	}

	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	@Override public ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();

		values.put("STATE_CODE", stateCode);
		values.put("STATE_NAME", stateName);
		values.put("COUNTRY_CODE", countryCode);
		values.put("COUNTRY_NAME", countryName);

		return values;
	}

	@Override public String getCreateTableSql()
	{
		// Every column is NOT NULL, so only region entries, which fill all four fields, fit this
		// table; this class never saves the country entries built by getCountries or findCountry.
		return "CREATE TABLE IF NOT EXISTS " + getTableName()
				+ " (STATE_CODE TEXT NOT NULL PRIMARY KEY, COUNTRY_CODE TEXT NOT NULL, STATE_NAME TEXT NOT NULL, COUNTRY_NAME TEXT NOT NULL);";
	}

	@Override public LicenseIssuedState fromCursor(Cursor c)
	{
		LicenseIssuedState state = new LicenseIssuedState();

		state.stateCode = c.getString(c.getColumnIndexOrThrow("STATE_CODE"));
		state.stateName = c.getString(c.getColumnIndexOrThrow("STATE_NAME"));
		state.countryCode = c.getString(c.getColumnIndexOrThrow("COUNTRY_CODE"));
		state.countryName = c.getString(c.getColumnIndexOrThrow("COUNTRY_NAME"));

		return state;
	}

	/**
	 * Builds a new list on each call, ordered Canada, Mexico, USA, and each entry has a null state
	 * name and code.
	 */
	public static ArrayList getCountries() {
		ArrayList<LicenseIssuedState> countries = new ArrayList<>();

		countries.add(new LicenseIssuedState(null, "Canada", "CA", null));
		countries.add(new LicenseIssuedState(null, "Mexico", "MX", null));
		countries.add(new LicenseIssuedState(null, "USA", "US", null));

		return countries;
	}

	// Refills the table when it holds fewer than all 97 entries
	public static void populateStates() {
		// For example, a table left with 60 rows passes this check and is rebuilt, while one with
		// 97 or more rows is left alone. Adding a region to the list therefore also means raising
		// this number.
		if (DatabaseManager.getInstance().getCount(LicenseIssuedState.class, null) < 97) {
			// Emptying the table first means the refill starts from no rows, so new entries never
			// meet existing rows with the same state code.
			DatabaseManager.getInstance().delete(LicenseIssuedState.class, null);
			ArrayList<LicenseIssuedState> states = new ArrayList<>();

			// The US block holds 52 entries, including District Of Columbia and Puerto Rico.
			// Canada follows with 13 and Mexico with 32, for 97 in all.
			states.add(new LicenseIssuedState("Alabama", "USA", "US", "AL"));
			states.add(new LicenseIssuedState("Alaska", "USA", "US", "AK"));
			states.add(new LicenseIssuedState("Arizona", "USA", "US", "AZ"));
			states.add(new LicenseIssuedState("Arkansas", "USA", "US", "AR"));
			states.add(new LicenseIssuedState("California", "USA", "US", "CA"));
			states.add(new LicenseIssuedState("Colorado", "USA", "US", "CO"));
			states.add(new LicenseIssuedState("Connecticut", "USA", "US", "CT"));
			states.add(new LicenseIssuedState("Delaware", "USA", "US", "DE"));
			states.add(new LicenseIssuedState("District Of Columbia", "USA", "US", "DC"));
			states.add(new LicenseIssuedState("Florida", "USA", "US", "FL"));
			states.add(new LicenseIssuedState("Georgia", "USA", "US", "GA"));
			states.add(new LicenseIssuedState("Hawaii", "USA", "US", "HI"));
			states.add(new LicenseIssuedState("Idaho", "USA", "US", "ID"));
			states.add(new LicenseIssuedState("Illinois", "USA", "US", "IL"));
			states.add(new LicenseIssuedState("Indiana", "USA", "US", "IN"));
			states.add(new LicenseIssuedState("Iowa", "USA", "US", "IA"));
			states.add(new LicenseIssuedState("Kansas", "USA", "US", "KS"));
			states.add(new LicenseIssuedState("Kentucky", "USA", "US", "KY"));
			states.add(new LicenseIssuedState("Louisiana", "USA", "US", "LA"));
			states.add(new LicenseIssuedState("Maine", "USA", "US", "ME"));
			states.add(new LicenseIssuedState("Maryland", "USA", "US", "MD"));
			states.add(new LicenseIssuedState("Massachusetts", "USA", "US", "MA"));
			states.add(new LicenseIssuedState("Michigan", "USA", "US", "MI"));
			states.add(new LicenseIssuedState("Minnesota", "USA", "US", "MN"));
			states.add(new LicenseIssuedState("Mississippi", "USA", "US", "MS"));
			states.add(new LicenseIssuedState("Missouri", "USA", "US", "MO"));
			states.add(new LicenseIssuedState("Montana", "USA", "US", "MT"));
			states.add(new LicenseIssuedState("Nebraska", "USA", "US", "NE"));
			states.add(new LicenseIssuedState("Nevada", "USA", "US", "NV"));
			states.add(new LicenseIssuedState("New Hampshire", "USA", "US", "NH"));
			states.add(new LicenseIssuedState("New Jersey", "USA", "US", "NJ"));
			states.add(new LicenseIssuedState("New Mexico", "USA", "US", "NM"));
			states.add(new LicenseIssuedState("New York", "USA", "US", "NY"));
			states.add(new LicenseIssuedState("North Carolina", "USA", "US", "NC"));
			states.add(new LicenseIssuedState("North Dakota", "USA", "US", "ND"));
			states.add(new LicenseIssuedState("Ohio", "USA", "US", "OH"));
			states.add(new LicenseIssuedState("Oklahoma", "USA", "US", "OK"));
			states.add(new LicenseIssuedState("Oregon", "USA", "US", "OR"));
			states.add(new LicenseIssuedState("Pennsylvania", "USA", "US", "PA"));
			states.add(new LicenseIssuedState("Puerto Rico", "USA", "US", "PR"));
			states.add(new LicenseIssuedState("Rhode Island", "USA", "US", "RI"));
			states.add(new LicenseIssuedState("South Carolina", "USA", "US", "SC"));
			states.add(new LicenseIssuedState("South Dakota", "USA", "US", "SD"));
			states.add(new LicenseIssuedState("Tennessee", "USA", "US", "TN"));
			states.add(new LicenseIssuedState("Texas", "USA", "US", "TX"));
			states.add(new LicenseIssuedState("Utah", "USA", "US", "UT"));
			states.add(new LicenseIssuedState("Vermont", "USA", "US", "VT"));
			states.add(new LicenseIssuedState("Virginia", "USA", "US", "VA"));
			states.add(new LicenseIssuedState("Washington", "USA", "US", "WA"));
			states.add(new LicenseIssuedState("West Virginia", "USA", "US", "WV"));
			states.add(new LicenseIssuedState("Wisconsin", "USA", "US", "WI"));
			states.add(new LicenseIssuedState("Wyoming", "USA", "US", "WY"));

			states.add(new LicenseIssuedState("Alberta", "Canada", "CA", "AB"));
			states.add(new LicenseIssuedState("British Columbia", "Canada", "CA", "BC"));
			states.add(new LicenseIssuedState("Manitoba", "Canada", "CA", "MB"));
			states.add(new LicenseIssuedState("New Brunswick", "Canada", "CA", "NB"));
			states.add(new LicenseIssuedState("Newfoundland and Labrador", "Canada", "CA", "NL"));
			states.add(new LicenseIssuedState("Nova Scotia", "Canada", "CA", "NS"));
			states.add(new LicenseIssuedState("Ontario", "Canada", "CA", "ON"));
			states.add(new LicenseIssuedState("Prince Edward Island", "Canada", "CA", "PE"));
			states.add(new LicenseIssuedState("Quebec", "Canada", "CA", "QC"));
			states.add(new LicenseIssuedState("Saskatchewan", "Canada", "CA", "SK"));
			states.add(new LicenseIssuedState("Northwest Territories", "Canada", "CA", "NT"));
			states.add(new LicenseIssuedState("Nunavut", "Canada", "CA", "NU"));
			states.add(new LicenseIssuedState("Yukon", "Canada", "CA", "YT"));

			states.add(new LicenseIssuedState("Aguascalientes", "Mexico", "MX", "AGS"));
			// BC_MX and NL_MX carry a suffix because British Columbia and Newfoundland and
			// Labrador already use BC and NL, and the state code alone is the primary key.
			states.add(new LicenseIssuedState("Baja California Norte", "Mexico", "MX", "BC_MX"));
			states.add(new LicenseIssuedState("Baja California Sur", "Mexico", "MX", "BCS"));
			states.add(new LicenseIssuedState("Campeche", "Mexico", "MX", "CAMP"));
			states.add(new LicenseIssuedState("Chiapas", "Mexico", "MX", "CHIS"));
			states.add(new LicenseIssuedState("Chihuahua", "Mexico", "MX", "CHIH"));
			states.add(new LicenseIssuedState("Coahuila", "Mexico", "MX", "COAH"));
			states.add(new LicenseIssuedState("Colima", "Mexico", "MX", "COL"));
			states.add(new LicenseIssuedState("Districto Federal", "Mexico", "MX", "72"));
			states.add(new LicenseIssuedState("Durango", "Mexico", "MX", "DGO"));
			states.add(new LicenseIssuedState("Guanajuato", "Mexico", "MX", "GTO"));
			states.add(new LicenseIssuedState("Guerrero", "Mexico", "MX", "GRO"));
			states.add(new LicenseIssuedState("Hidalgo", "Mexico", "MX", "HGO"));
			states.add(new LicenseIssuedState("Jalisco", "Mexico", "MX", "JAL"));
			states.add(new LicenseIssuedState("Mexico", "Mexico", "MX", "MEX"));
			states.add(new LicenseIssuedState("Michoacan", "Mexico", "MX", "MICH"));
			states.add(new LicenseIssuedState("Morelos", "Mexico", "MX", "MOR"));
			states.add(new LicenseIssuedState("Nayarit", "Mexico", "MX", "NAY"));
			states.add(new LicenseIssuedState("Nuevo Leon", "Mexico", "MX", "NL_MX"));
			states.add(new LicenseIssuedState("Oaxaca", "Mexico", "MX", "OAX"));
			states.add(new LicenseIssuedState("Puebla", "Mexico", "MX", "PUE"));
			states.add(new LicenseIssuedState("Queretaro", "Mexico", "MX", "QRO"));
			states.add(new LicenseIssuedState("Quintana Roo", "Mexico", "MX", "QROO"));
			states.add(new LicenseIssuedState("San Luis Potosi", "Mexico", "MX", "SLP"));
			states.add(new LicenseIssuedState("Sinaloa", "Mexico", "MX", "SIN"));
			states.add(new LicenseIssuedState("Sonora", "Mexico", "MX", "SON"));
			states.add(new LicenseIssuedState("Tabasco", "Mexico", "MX", "TAB"));
			states.add(new LicenseIssuedState("Tamaulipas", "Mexico", "MX", "TAMPS"));
			states.add(new LicenseIssuedState("Tlaxcala", "Mexico", "MX", "TLAX"));
			states.add(new LicenseIssuedState("Veracruz", "Mexico", "MX", "VER"));
			states.add(new LicenseIssuedState("Yucatan", "Mexico", "MX", "YUC"));
			states.add(new LicenseIssuedState("Zacatecas", "Mexico", "MX", "ZAC"));

			// All 97 entries are handed over in one call once the list is complete.
			DatabaseManager.getInstance().saveAll(states);
		}
	}

	public static LicenseIssuedState findByStateCode(String stateCode) {
		// Null, empty or blank input returns null without touching the database.
		if(Utils.isBlankString(stateCode)) {
			return null;
		}
		// sqlEscapeString quotes the code and doubles any single quote before it goes into the
		// where clause, so O'X becomes 'O''X'.
		ArrayList<LicenseIssuedState> state = DatabaseManager.getInstance().query(LicenseIssuedState.class, "STATE_CODE=" + DatabaseUtils.sqlEscapeString(stateCode));
		// No match returns null. Because STATE_CODE is the primary key, the query yields at most
		// one row, so taking the first is exact.
		if(state.isEmpty()) {
			return null;
		}
		return state.get(0);
	}

	public static LicenseIssuedState findCountry(LicenseIssuedState state) {
		// A switch on a String throws NullPointerException when the value is null, so the argument
		// must be non-null and carry a country code.
		switch(state.getCountryCode()){
			case "US":
				// Returns a new instance on each call with the same values as the matching
				// getCountries entry, so the two compare equal.
				return new LicenseIssuedState(null, "USA", "US", null);
			case "CA":
				return new LicenseIssuedState(null, "Canada", "CA", null);
			case "MX":
				return new LicenseIssuedState(null, "Mexico", "MX", null);
			// Any other country code yields null.
			default:
				return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else	if (o == null || getClass() != o.getClass()) {
			return false;
		} else {
			LicenseIssuedState that = (LicenseIssuedState) o;
			// All four fields are compared, and two nulls count as equal, matching hashCode below.
			if (!Objects.equals(stateCode, that.stateCode)) {
				return false;
			}
			if (!Objects.equals(stateName, that.stateName)) {
				return false;
			}
			if (!Objects.equals(countryCode, that.countryCode)) {
				return false;
			}
			return Objects.equals(countryName, that.countryName);
		}
	}

	@Override
	public int hashCode() {
		// Folds the four fields in the same order as equals, using multiplier 31 and adding 0 for
		// a null field, so equal entries always hash alike.
		int result = this.stateCode != null ? this.stateCode.hashCode() : 0;
		result = 31 * result + (this.stateName != null ? this.stateName.hashCode() : 0);
		result = 31 * result + (this.countryCode != null ? this.countryCode.hashCode() : 0);
		result = 31 * result + (this.countryName != null ? this.countryName.hashCode() : 0);
		return result;
	}
}
