// Stand-in for the service-desk platform's ReportDataUtil: report data; the base hides no report folder and adds no
// technician.
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Criteria;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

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

    /** Puts the account and site a report of the API is filtered on into its config; the base takes them as given. */
    public void updateAccountSiteInAPIReportConfig(APIReportConfig apiReportConfig, String filterSiteID, String filterAccountID) {
        apiReportConfig.setFilterSiteID(filterSiteID);
        apiReportConfig.setFilterAccountID(filterAccountID);
    }

    public ArrayList getAllAssociatedTechnicians(Long userID, String module) throws Exception {
        return new ArrayList();
    }

    public String getAPINameForUDF(String apiName, String tablename, String moduleName, String fieldType, String chartEvenValue) throws Exception {
        return apiName;
    }
}
