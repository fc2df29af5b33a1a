// Stand-in for the service-desk platform's CacheUtil: entries kept in the persistence cache (CacheManager), each
// dropped when a table it names is written.
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.Arrays;
import java.util.List;

public class CacheUtil {

    private static Object key(String name, Object subKey) {
        return Arrays.asList(name, String.valueOf(subKey));
    }

    public static Object getFromCache(String name) {
        return CacheManager.getCacheRepository().getFromCache(name);
    }

    public static Object getFromCache(String name, Object subKey) {
        return CacheManager.getCacheRepository().getFromCache(key(name, subKey));
    }

    public static Object getFromCache(String name, String subKey, List tableNames, boolean cloned) {
        return CacheManager.getCacheRepository().getFromCache(key(name, subKey));
    }

    public static void addToCache(String name, Object value, List tableNames) {
        CacheManager.getCacheRepository().addToCache(name, value, tableNames);
    }

    public static void addToCache(String name, Object subKey, Object value, List tableNames) {
        CacheManager.getCacheRepository().addToCache(key(name, subKey), value, tableNames);
    }

    public static Object getFromLRUCache(String name, Long subKey) {
        return getFromCache(name, subKey);
    }

    public static void addToLRUCache(String name, Long subKey, Object value, List tableNames) {
        addToCache(name, subKey, value, tableNames);
    }

    public static void removeFromLRUCache(String name, String subKey) {
        CacheManager.getCacheRepository().removeCachedData(key(name, subKey));
    }

    public static Object getFromLRUCommonCache(String name, Long subKey) {
        return getFromCache(name, subKey);
    }

    public static void addToLRUCommonCache(String name, Long subKey, Object value, List tableNames) {
        addToCache(name, subKey, value, tableNames);
    }
}
