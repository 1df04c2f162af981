package com.melvodex.ultraconnect.utils;

/**
 * Thermostat vendors a site can be linked to. The string value is what is stored in the site's
 * ctsEnabledThermostat column and compared (ignoring case) when picking token hosts.
 */
public enum ThermostatType {
    CARRIER("carrier"),
    BRYANT("bryant"),
    ECOBEE("ecobee"),
    INFINITY("infinity"),
    EVOLUTION("evolution"),
    COR_5C_7C("cor5c7c");

    private final String stringValue;

    ThermostatType(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
