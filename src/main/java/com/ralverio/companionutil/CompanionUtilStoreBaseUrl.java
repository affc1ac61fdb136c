/*
 * Lazily created singleton that wraps a concurrent string-to-string cache, with separate
 * operations to empty the map or swap it for a new one.
 */
package com.ralverio.companionutil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompanionUtilStoreBaseUrl {


    /**
     * ConcurrentHashMap rejects null keys and values, so setCache with either one null, or
     * getCache/removeCache with a null key, throws NullPointerException.
     */
    private Map<String, String> cache = new ConcurrentHashMap<String, String>();

    private CompanionUtilStoreBaseUrl() {}

    public static CompanionUtilStoreBaseUrl getInstance() {
        if (instance == null) {
            instance = new CompanionUtilStoreBaseUrl();
        }
        return instance;
    }

    /**
     * The next getInstance call returns a new instance with an empty cache.
     */
    private static void resetInstance() {
        instance = new CompanionUtilStoreBaseUrl();
    }

    private static CompanionUtilStoreBaseUrl instance = null;


    /**
     * Replaces the map, whereas clearCache empties the existing one; a reader already holding the
     * old map keeps seeing its entries.
     */
    protected void clear() {
        cache = new ConcurrentHashMap<String, String>();
    }

    protected void clearCache() {
        cache.clear();
    }

    public String getCache(String key) {
        return cache.get(key);
    }

    protected void removeCache(String key) {
        cache.remove(key);
    }

    public void setCache(String key, String value) {
        cache.put(key, value);
    }

}
