// Stand-in for the service-desk platform's ContractDefAction: the contract form action; contractMode=save (POST) adds a contract of the
// chosen account, or saves the name of the contract it names, making it a sub-contract of parentContractID when given;
// contractMode=renewCO (POST) renews the contract it names as a new contract of its account named contractName; the contract it
// works on is left in the request as cID with its name, its sub-contracts (childContracts) and renewals (renewedContracts),
// and contractMode=assets lists the assets the contract may cover (the contract utility CONTRACT_UTIL of util-classes.properties).
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.contract.util.ContractUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContractDefAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ContractDefForm contractForm = form instanceof ContractDefForm ? (ContractDefForm) form : new ContractDefForm();
        String contractID = contractForm.getContractID();
        ContractUtil util = (ContractUtil) ServiceDeskUtil.getUtilClassInstance("CONTRACT_UTIL", null);
        if ("save".equals(request.getParameter("contractMode")) && "POST".equalsIgnoreCase(request.getMethod())) {
            if (contractID == null) {
                contractID = String.valueOf(util.addContract(contractForm.getContractName(), MSPThreadLocal.getAccountId()));
            } else {
                util.updateContract(contractForm, request, "Edit");
            }
        }
        if ("save".equals(request.getParameter("contractMode")) && request.getParameter("parentContractID") != null && "POST".equalsIgnoreCase(request.getMethod())) {
            Row sub = new Row("SubContract");
            sub.set("PARENTCONTRACTID", Long.valueOf(request.getParameter("parentContractID")));
            sub.set("CHILDCONTRACTID", Long.valueOf(contractID));
            DataAccess.add(sub);
        }
        if ("renewCO".equals(request.getParameter("contractMode")) && contractID != null && "POST".equalsIgnoreCase(request.getMethod())) {
            Long renewed = util.addContract(contractForm.getContractName(), SDQueryUtil.longValue("SELECT ACCOUNTID FROM ContractAccountMapping WHERE CONTRACTID = ?", Long.valueOf(contractID)));
            SDQueryUtil.execute("UPDATE MaintenanceContract SET RENEWEDFROM = ? WHERE CONTRACTID = ?", Long.valueOf(contractID), renewed);
        }
        if (contractID != null) {
            request.setAttribute("cID", contractID);
            request.setAttribute("contractName", SDQueryUtil.stringValue("SELECT CONTRACTNAME FROM MaintenanceContract WHERE CONTRACTID = ?", Long.valueOf(contractID)));
            request.setAttribute("childContracts", contractNames(util.getChildDetail(Long.valueOf(contractID))));
            request.setAttribute("renewedContracts", contractNames(util.getRenewdDetail(Long.valueOf(contractID))));
        }
        if ("assets".equals(request.getParameter("contractMode"))) {
            SelectQuery sq = util.getContractAssets(null, null, request.getParameter("searchString"), contractID == null ? null : Long.valueOf(contractID), null);
            CVTableModelImpl model = new CVTableModelImpl(sq);
            int nameColumn = -1;
            for (int c = 0; c < model.getColumnCount(); c++) {
                if ("RESOURCENAME".equalsIgnoreCase(model.getColumnName(c))) {
                    nameColumn = c;
                }
            }
            ArrayList assets = new ArrayList();
            for (int r = 0; r < model.getTotalRecordsCount() && nameColumn >= 0; r++) {
                if (!assets.contains(model.getValueAt(r, nameColumn))) {
                    assets.add(model.getValueAt(r, nameColumn));
                }
            }
            request.setAttribute("contractAssets", assets);
        }
        return mapping.findForward("contractPage");
    }

    private static ArrayList contractNames(SelectQuery sq) throws Exception {
        ArrayList names = new ArrayList();
        for (Iterator it = DataAccess.get(sq).getRows("MaintenanceContract"); it.hasNext(); ) {
            names.add(((Row) it.next()).get("CONTRACTNAME"));
        }
        return names;
    }
}
