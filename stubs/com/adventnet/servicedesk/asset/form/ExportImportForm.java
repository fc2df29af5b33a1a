// Stand-in for the service-desk platform's ExportImportForm.
package com.adventnet.servicedesk.asset.form;

public class ExportImportForm {
}
