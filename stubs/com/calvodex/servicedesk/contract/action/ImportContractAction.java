// Stand-in for the service-desk platform's ImportContractAction: the contract import from CSV; a CSV posted as "csv" (header line
// first) is imported row by row through the contract utility (CONTRACT_UTIL of util-classes.properties); a row it refuses is
// shown as a failure message.
package com.calvodex.servicedesk.contract.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.contract.form.ImportContractForm;
import com.calvodex.servicedesk.contract.util.ContractUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImportContractAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String csv = request.getParameter("csv");
        if (csv == null || !"post".equalsIgnoreCase(request.getMethod())) {
            return mapping.findForward("showImportContractForm");
        }
        ContractUtil util = (ContractUtil) ServiceDeskUtil.getUtilClassInstance("CONTRACT_UTIL", null);
        String[] lines = csv.split("\r?\n");
        ArrayList csvColumns = new ArrayList(Arrays.asList(lines[0].split(",", -1)));
        int imported = 0;
        for (int i = 1; i < lines.length; i++) {
            String[] values = lines[i].split(",", -1);
            HashMap csvData = new HashMap();
            for (int c = 0; c < csvColumns.size() && c < values.length; c++) {
                csvData.put(csvColumns.get(c), values[c]);
            }
            try {
                util.addOrUpdateContract(csvData, csvColumns, request, (ImportContractForm) form);
                imported++;
            } catch (Exception e) {
                ServiceDeskUtil.addFailureMessage(request, "Row " + i + ": " + e.getMessage(), true);
            }
        }
        request.setAttribute("importedRecords", Long.valueOf(imported));
        return mapping.findForward("importDone");
    }
}
