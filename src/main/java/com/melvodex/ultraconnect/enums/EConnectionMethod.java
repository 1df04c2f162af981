package com.melvodex.ultraconnect.enums;

/**
 * The enum is used to define the connected network.
 */
public enum EConnectionMethod {
    /**
     * Default used before the network type is known.
     */
    ECMNotDetermined,
    ECMWiFi,
    ECMEthernet,
    ECMCellular,
}
