package com.evvivan.smartfleet.utility.pojo;

/**
 * A country a user can pick: its name as shown and its two-letter code.
 */
public class CountryItem {

    private final String name;
    private final String code;

    public CountryItem(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Lists and spinners show the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
