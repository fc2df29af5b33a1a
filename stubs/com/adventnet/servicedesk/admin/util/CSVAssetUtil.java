// Stand-in for the service-desk platform's CSVAssetUtil: checks made before a CSV import of CIs; the user's roles
// are already checked by the sign-in, so it adds none.
// are already checked by the sign-in, so it adds none.
package com.adventnet.servicedesk.admin.util;

import com.adventnet.servicedesk.cmdb.form.ImportCIForm;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class CSVAssetUtil {
    private static CSVAssetUtil instance = new CSVAssetUtil();

    public static CSVAssetUtil getInstance() {
        return instance;
    }

    public void userRoleBaseCheck(ImportCIForm form, Vector columns, Long userId, HttpServletRequest request) {
    }
}
