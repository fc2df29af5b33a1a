// Stand-in for the service-desk platform's ContractDefAction: the contract form action; contractMode=save (POST) adds a contract of the
// chosen account; the contract it works on is left in the request as cID, and contractMode=assets lists the assets the contract may cover (the contract utility named util.contract in the action registry).
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContractDefAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String contractID = form instanceof ContractDefForm ? ((ContractDefForm) form).getContractID() : null;
        if (contractID == null && "save".equals(request.getParameter("contractMode")) && "POST".equalsIgnoreCase(request.getMethod())) {
            contractID = String.valueOf(addContract());
        }
        if (contractID != null) {
            request.setAttribute("cID", contractID);
        }
        if ("assets".equals(request.getParameter("contractMode"))) {
            Properties reg = new Properties();
            try (InputStream in = getClass().getResourceAsStream("/mvc-actions.properties")) {
                reg.load(in);
            }
            Object util = Class.forName(reg.getProperty("util.contract")).getMethod("getInstance").invoke(null);
            SelectQuery sq = (SelectQuery) util.getClass().getMethod("getContractAssets", Long.class, Long.class, String.class, Long.class, Long[].class)
                    .invoke(util, null, null, request.getParameter("searchString"), contractID == null ? null : Long.valueOf(contractID), null);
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

    /** Adds a main maintenance contract (MaintenanceContract) of the chosen account (ContractAccountMapping); answers its id. */
    private static Long addContract() throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row contract = new Row("MaintenanceContract");
        contract.set("ISMAINCONTRACT", Boolean.TRUE);
        dobj.addRow(contract);
        Row account = new Row("ContractAccountMapping");
        account.set("CONTRACTID", contract.get("CONTRACTID"));
        account.set("ACCOUNTID", MSPThreadLocal.getAccountId());
        dobj.addRow(account);
        DataAccess.add(dobj);
        return contract.getLong("CONTRACTID");
    }
}
