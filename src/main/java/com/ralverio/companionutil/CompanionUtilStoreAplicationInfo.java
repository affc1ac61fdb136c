/*
 * Holds one process-wide record of application and device details behind a lazily created
 * singleton. Each getter and setter reads or writes the static AppInfo holder, and clear()
 * replaces that holder with defaults.
 */
package com.ralverio.companionutil;

public class CompanionUtilStoreAplicationInfo {


    /**
     * Starts with 0 and empty strings, so the getters return non-null text until a setter stores
     * null.
     */
    static final class AppInfo {
        public int info;
        public String name;
        public String osVersion;
        public String modelName;
        public String packageName;
        public String appVersion;
        private AppInfo() {
            info = 0;
            name = "";
            osVersion = "";
            modelName = "";
            packageName = "";
            appVersion = "";
        }
    }


    /**
     * Static and shared by the single instance; getInstance creates it. Because the constructor is
     * private, an instance never exists without a holder, so the accessors cannot hit a null
     * holder.
     */
    private static AppInfo infoHolder = null;

    private CompanionUtilStoreAplicationInfo() {}


    private static void resetHolder(boolean force) {
        if ((force == true) || (infoHolder == null)) {
            infoHolder = new AppInfo();
        }
    }

    /**
     * The lazy creation is not synchronized, so concurrent first calls may each build an instance.
     */
    public static CompanionUtilStoreAplicationInfo getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreAplicationInfo();
            resetHolder(false);
        }
        return instance;
    }

    private static CompanionUtilStoreAplicationInfo instance = null;

    /**
     * Discards every stored value and starts again with 0 and empty strings.
     */
    protected void clear() {
        resetHolder(true);
    }

    protected String getAppVersion() {
        return infoHolder.appVersion;
    }

    protected int getInfo() {
        return infoHolder.info;
    }

    protected String getModelName() {
        return infoHolder.modelName;
    }

    protected String getName() {
        return infoHolder.name;
    }

    protected String getOsVersion() {
        return infoHolder.osVersion;
    }

    protected String getPackageName() {
        return infoHolder.packageName;
    }

    protected void setAppVersion(String appVersion) {
        infoHolder.appVersion = appVersion;
    }

    protected void setInfo(int info) {
        infoHolder.info = info;
    }

    protected void setModelName(String modelName) {
        infoHolder.modelName = modelName;
    }

    protected void setName(String name) {
        infoHolder.name = name;
    }

    protected void setOsVersion(String osVersion) {
        infoHolder.osVersion = osVersion;
    }

    protected void setPackageName(String packageName) {
        infoHolder.packageName = packageName;
    }

}
