// Stand-in for the service-desk platform's SDPAPIModuleExecutor.
package com.calvodex.servicedesk.sdpapi.executor;

public class SDPAPIModuleExecutor {
}
