// Stand-in for the service-desk platform's SolutionImportAgent.
package com.calvodex.servicedesk.imports;

public class SolutionImportAgent {
}
