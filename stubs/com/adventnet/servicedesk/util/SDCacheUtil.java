// Stand-in for the service-desk platform's SDCacheUtil: entries kept in the persistence cache (CacheManager), each
// dropped when a table it names is written.
package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.List;

public class SDCacheUtil {

    public static Object getFromCache(String name) {
        return CacheManager.getCacheRepository().getFromCache(name);
    }

    public static Object getFromCache(String name, List tableNames, boolean cloned) {
        return CacheManager.getCacheRepository().getFromCache(name, tableNames, cloned);
    }

    public static void addToCache(String name, Object value, List tableNames) {
        CacheManager.getCacheRepository().addToCache(name, value, tableNames);
    }
}
