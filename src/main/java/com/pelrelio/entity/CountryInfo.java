package com.pelrelio.entity;

/**
 * A country of the picker: name is the country code, value the name shown.
 */
public class CountryInfo {
    private String name;
    private String value;

    public CountryInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDisplayName() {
        return value;
    }
}
