// Stand-in for the service-desk platform's ImportUtil: cells of an imported row, by header name.
package com.calvodex.servicedesk.imports;

import java.util.List;

public class ImportUtil {
    private static ImportUtil instance = new ImportUtil();

    public static ImportUtil getInstance() {
        return instance;
    }

    /** The cell of the row under the named header, or null. */
    public String getCellValueFromRow(List headers, String headerName, List rowData) {
        int i = headerName != null ? headers.indexOf(headerName) : -1;
        return i >= 0 && i < rowData.size() && rowData.get(i) != null ? rowData.get(i).toString() : null;
    }
}
