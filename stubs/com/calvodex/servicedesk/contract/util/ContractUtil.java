// Stand-in for the service-desk platform's ContractUtil: maintenance contracts (tables MaintenanceContract, SubContract,
// ContractStatus) and the assets they cover (Resources).
package com.calvodex.servicedesk.contract.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.SDQueryUtil;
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
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Resources"));
        sq.addSelectColumn(Column.getColumn("Resources", "*"));
        if (searchString != null && !searchString.isEmpty()) {
            sq.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), searchString, 12));
        }
        return sq;
    }

    public SelectQuery getChildDetail(Long contractID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
        sq.addJoin(new com.adventnet.ds.query.Join("MaintenanceContract", "SubContract", new String[]{"CONTRACTID"}, new String[]{"CHILDCONTRACTID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        return sq;
    }

    public SelectQuery getRenewdDetail(Long contractID) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
        if (contractID != null) {
            sq.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID, 0));
        }
        return sq;
    }

    public Long getStatusID(String statusName) {
        return SDQueryUtil.longValue("SELECT STATUSID FROM ContractStatus WHERE LOWER(STATUSNAME) = LOWER(?)", statusName);
    }
}
