// Stand-in for the service-desk platform's CSVUtil.
package com.adventnet.servicedesk.admin.util;

import com.adventnet.servicedesk.setup.form.ConfirmImportForm;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import org.json.JSONObject;

public class CSVUtil {
    // TODO-H MSPCSVUtil.java:91 assign
    public String getDepartmentID(String name, String name1, String name2) {
        return name;
    }

    private static CSVUtil instance = new CSVUtil();

    public static CSVUtil getInstance() throws Exception {
        return instance;
    }

    // TODO-H MSPCSVUtil.java:147 assign; MSPImportCIAction.java:691 assign
    public String getDepartmentID(String name, String name1, Object value, Object value3, String name4) {
        return name;
    }

    public Hashtable importDataFromCSV(InputStream stream, ConfirmImportForm cif) throws Exception {
        return null;
    }

    public JSONObject updateReqForm(Properties userMapping, Vector data, JSONObject userInputData) throws Exception {
        return userInputData;
    }
}
