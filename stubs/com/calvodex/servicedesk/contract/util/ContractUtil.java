// Stand-in for the service-desk platform's ContractUtil: maintenance contracts (tables MaintenanceContract, SubContract,
// ContractStatus, ContractAccountMapping) and the assets they cover (Resources).
package com.calvodex.servicedesk.contract.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.calvodex.servicedesk.contract.form.ImportContractForm;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class ContractUtil {
    /**
     * Imports one CSV row (column name -> value); the request parameter "contractName" names the column of the contract's
     * name. A contract of that name is updated (updateContract, from "Import"); else one is added in the thread's account.
     */
    public void addOrUpdateContract(HashMap csvData, ArrayList csvColumns, HttpServletRequest request, ImportContractForm form) throws Exception {
        String name = (String) csvData.get(request.getParameter("contractName"));
        Long contractID = SDQueryUtil.longValue("SELECT CONTRACTID FROM MaintenanceContract WHERE CONTRACTNAME = ?", name);
        if (contractID == null) {
            addContract(name, MSPThreadLocal.getAccountId());
            return;
        }
        ContractDefForm contract = new ContractDefForm();
        contract.setContractID(String.valueOf(contractID));
        contract.setContractName(name);
        updateContract(contract, request, "Import");
    }

    /** Writes the form's name on its contract (MaintenanceContract). */
    public String updateContract(ContractDefForm form, HttpServletRequest request, String updateFrom) throws Exception {
        SDQueryUtil.execute("UPDATE MaintenanceContract SET CONTRACTNAME = ? WHERE CONTRACTID = ?", form.getContractName(), Long.valueOf(form.getContractID()));
        return updateFrom;
    }

    /** Adds a main maintenance contract of the name (MaintenanceContract) in the account (ContractAccountMapping); answers its id. */
    public Long addContract(String name, Long accountId) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row contract = new Row("MaintenanceContract");
        contract.set("CONTRACTNAME", name);
        contract.set("ISMAINCONTRACT", Boolean.TRUE);
        dobj.addRow(contract);
        Row account = new Row("ContractAccountMapping");
        account.set("CONTRACTID", contract.get("CONTRACTID"));
        account.set("ACCOUNTID", accountId);
        dobj.addRow(account);
        DataAccess.add(dobj);
        return contract.getLong("CONTRACTID");
    }

    public SelectQuery getContractAssets(Long productType, Long product, String searchString, Long contractID, Long[] selectedAssets) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Resources"));
        sq.addSelectColumn(Column.getColumn("Resources", "*"));
        if (searchString != null && !searchString.isEmpty()) {
            sq.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), searchString, 12));
        }
        return sq;
    }

    /** The contract's sub-contracts (SubContract). */
    public SelectQuery getChildDetail(Long contractID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
        sq.addJoin(new com.adventnet.ds.query.Join("MaintenanceContract", "SubContract", new String[]{"CONTRACTID"}, new String[]{"CHILDCONTRACTID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("SubContract", "PARENTCONTRACTID"), contractID, 0));
        return sq;
    }

    /** The contracts the contract was renewed as (MaintenanceContract.RENEWEDFROM). */
    public SelectQuery getRenewdDetail(Long contractID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "RENEWEDFROM"), contractID, 0));
        return sq;
    }

    public Long getStatusID(String statusName) {
        return SDQueryUtil.longValue("SELECT STATUSID FROM ContractStatus WHERE LOWER(STATUSNAME) = LOWER(?)", statusName);
    }
}
