// Stand-in for the service-desk platform's RequestImportAgent.
package com.calvodex.servicedesk.imports;

public class RequestImportAgent {
}
