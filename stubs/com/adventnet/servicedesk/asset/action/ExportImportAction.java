// Stand-in for the service-desk platform's ExportImportAction.
package com.adventnet.servicedesk.asset.action;

public class ExportImportAction {
}
