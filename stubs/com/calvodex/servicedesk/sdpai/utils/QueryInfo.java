// Stand-in for the service-desk platform's QueryInfo: the query settings of an AI feature.
package com.calvodex.servicedesk.sdpai.utils;

public class QueryInfo {
}
