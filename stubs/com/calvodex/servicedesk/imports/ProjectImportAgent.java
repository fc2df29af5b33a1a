// Stand-in for the service-desk platform's ProjectImportAgent.
package com.calvodex.servicedesk.imports;

public class ProjectImportAgent {
}
