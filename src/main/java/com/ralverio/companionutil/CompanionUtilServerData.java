package com.ralverio.companionutil;

/**
 * One console found by the discovery: the host name it answered with and the IP address, as a
 * dotted string, that the answer came from.
 */
public class CompanionUtilServerData {

    private final String name;
    private final String ipAddress;

    CompanionUtilServerData(String name, String ipAddress) {
        this.name = name;
        this.ipAddress = ipAddress;
    }

    public String getName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
