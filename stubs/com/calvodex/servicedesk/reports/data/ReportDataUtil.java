// Stand-in for the service-desk platform's ReportDataUtil: report data; the base hides no report folder and adds no
// technician.
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.List;

public class ReportDataUtil {
    public List hideReportFoldersBasedOnModules() throws Exception {
        return new ArrayList();
    }

    /** The criteria of the report folders the reports screen lists; the base leaves them as given. */
    public Criteria modifyCriteriaforReportFolders(Criteria sdpCrit) throws Exception {
        return sdpCrit;
    }

    public ArrayList getAllAssociatedTechnicians(Long userID, String module) throws Exception {
        return new ArrayList();
    }

    public String getAPINameForUDF(String apiName, String tablename, String moduleName, String fieldType, String chartEvenValue) throws Exception {
        return apiName;
    }
}
