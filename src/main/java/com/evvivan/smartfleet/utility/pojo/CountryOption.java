package com.evvivan.smartfleet.utility.pojo;

/**
 * A {@link CountryItem} under the name that the e-log screen uses.
 */
public class CountryOption extends CountryItem {

    public CountryOption(String name, String code) {
        super(name, code);
    }
}
