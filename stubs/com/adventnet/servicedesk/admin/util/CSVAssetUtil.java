// Stand-in for the service-desk platform's CSVAssetUtil.
package com.adventnet.servicedesk.admin.util;

import com.adventnet.servicedesk.cmdb.form.ImportCIForm;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;

public class CSVAssetUtil {
    private static CSVAssetUtil instance = new CSVAssetUtil();

    public static CSVAssetUtil getInstance() {
        return instance;
    }

    // TODO-H MSPImportCIAction.java:140 stmt
    public void userRoleBaseCheck(ImportCIForm importCIForm, Vector vector, Long id, HttpServletRequest httpServletRequest) {
    }
}
