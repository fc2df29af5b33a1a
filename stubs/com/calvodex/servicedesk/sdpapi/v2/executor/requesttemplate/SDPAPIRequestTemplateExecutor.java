// Stand-in for the service-desk platform's SDPAPIRequestTemplateExecutor.
package com.calvodex.servicedesk.sdpapi.v2.executor.requesttemplate;

public class SDPAPIRequestTemplateExecutor {
}
