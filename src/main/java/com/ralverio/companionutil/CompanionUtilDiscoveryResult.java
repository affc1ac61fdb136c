package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * The obj of the discovery message (what 513). On success the error is RESULT_OK (-1) and the
 * reason REASON_NONE; with Wi-Fi off the reason is REASON_NO_WIFI and the list is empty.
 */
public class CompanionUtilDiscoveryResult {

    static final int REASON_NONE = 0;
    static final int REASON_NO_WIFI = 1;

    private final int error;
    private final int reason;
    private final ArrayList<CompanionUtilServerData> serverDataList;

    CompanionUtilDiscoveryResult(int error, int reason, ArrayList<CompanionUtilServerData> serverDataList) {
        this.error = error;
        this.reason = reason;
        this.serverDataList = serverDataList;
    }

    public int getError() {
        return error;
    }

    public int getReason() {
        return reason;
    }

    public ArrayList<CompanionUtilServerData> getServerDataList() {
        return serverDataList;
    }
}
