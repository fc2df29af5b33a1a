// Stand-in for the service-desk platform's SDDataManager.
package com.adventnet.servicedesk.server.utils;

public class SDDataManager {
}
