// Stand-in for the service-desk platform's SDTxHandler.
package com.calvodex.servicedesk.utils;

public class SDTxHandler {
}
