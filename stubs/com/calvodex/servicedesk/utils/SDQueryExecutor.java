// Stand-in for the service-desk platform's SDQueryExecutor.
package com.calvodex.servicedesk.utils;

public class SDQueryExecutor {
}
