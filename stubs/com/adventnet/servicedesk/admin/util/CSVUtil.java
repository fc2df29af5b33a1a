// Stand-in for the service-desk platform's CSVUtil: the CSV import of requesters. Departments are found by name in
// their site (tables DepartmentDefinition, SDOrganization); the import engine itself is not part of the stand-in.
package com.adventnet.servicedesk.admin.util;

import com.adventnet.servicedesk.setup.form.ConfirmImportForm;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class CSVUtil {
    public String getDepartmentID(String deptName, String siteName, String accountId) {
        return SDQueryUtil.stringValue("SELECT d.DEPTID FROM DepartmentDefinition d JOIN SDOrganization o ON o.ORG_ID = d.SITEID"
                + " WHERE LOWER(d.DEPTNAME) = LOWER(?) AND LOWER(o.NAME) = LOWER(?)", deptName, siteName);
    }

    private static CSVUtil instance = new CSVUtil();

    public static CSVUtil getInstance() throws Exception {
        return instance;
    }

    public String getDepartmentID(String deptName, String siteName, Object unused, Object unused2, String accountName) {
        return getDepartmentID(deptName, siteName, (String) null);
    }

    public Hashtable importDataFromCSV(InputStream stream, ConfirmImportForm cif) throws Exception {
        return new Hashtable();
    }

    public JSONObject updateReqForm(Properties userMapping, Vector data, JSONObject userInputData) throws Exception {
        return userInputData;
    }
}
