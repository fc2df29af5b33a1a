// Stand-in for the service-desk platform's QueryInfo.
package com.calvodex.servicedesk.sdpai.utils;

public class QueryInfo {
}
