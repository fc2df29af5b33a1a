// Stand-in for the service-desk platform's CacheManager.
package com.adventnet.persistence.cache;

public class CacheManager {
}
