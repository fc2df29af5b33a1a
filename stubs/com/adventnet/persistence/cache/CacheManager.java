// Stand-in for the service-desk platform's CacheManager: one in-memory cache; an entry is dropped when a table it was
// read from is named in removeCachedData or written through DataAccess.
package com.adventnet.persistence.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private static final CacheRepository REPOSITORY = new CacheRepository();

    public static CacheRepository getCacheRepository() {
        return REPOSITORY;
    }

    public static class CacheRepository {
        private final Map<Object, Object> values = new ConcurrentHashMap<>();
        private final Map<Object, List<String>> tablesOf = new ConcurrentHashMap<>();

        public Object getFromCache(Object key) {
            return values.get(key);
        }

        public Object getFromCache(Object key, List tableNames, boolean cloned) {
            return values.get(key);
        }

        public void addToCache(Object key, Object value, Collection tableNames) {
            if (value == null) {
                values.remove(key);
                return;
            }
            List<String> tables = new ArrayList<>();
            if (tableNames != null) {
                for (Object t : tableNames) {
                    tables.add(String.valueOf(t).toUpperCase());
                }
            }
            values.put(key, value);
            tablesOf.put(key, tables);
        }

        public void removeCachedData(Object key) {
            values.remove(key);
            tablesOf.remove(key);
        }

        /** Drops every entry read from one of the tables. */
        public void removeCachedData(Collection tableNames) {
            for (Object t : tableNames) {
                String table = String.valueOf(t).toUpperCase();
                tablesOf.forEach((key, tables) -> {
                    if (tables.contains(table)) {
                        removeCachedData(key);
                    }
                });
            }
        }
    }
}
