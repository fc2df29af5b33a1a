// Stand-in for the service-desk platform's ContractUtil.
package com.calvodex.servicedesk.contract.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.calvodex.servicedesk.contract.form.ImportContractForm;
import java.util.ArrayList;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;

public class ContractUtil {
    public void addOrUpdateContract(HashMap csvData, ArrayList csvColumns, HttpServletRequest request, ImportContractForm form) throws Exception {
    }

    public String updateContract(ContractDefForm form, HttpServletRequest request, String updateFrom) throws Exception {
        return updateFrom;
    }

    public SelectQuery getContractAssets(Long productType, Long product, String searchString, Long contractID, Long[] selectedAssets) throws Exception {
        return null;
    }

    public SelectQuery getChildDetail(Long contractID) throws Exception {
        return null;
    }

    public SelectQuery getRenewdDetail(Long contractID) throws Exception {
        return null;
    }

    // TODO-H MSPContractUtil.java:128 decl
    public Long getStatusID(String name) {
        return null;
    }
}
