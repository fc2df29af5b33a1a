/*
 * Extends the base contract utility with account scoping. A contract import first resolves an
 * account and checks the caller may use it. It then stores that account id in the thread-local map
 * under key "1" around the base import, so that updateContract can refuse contracts mapped to a
 * different account. Asset, child, renewal and parent-contract queries are narrowed by joining
 * account mapping tables and adding criteria from the user's accounts or associated sites.
 * getInstance hands out one shared, lazily created instance.
 */
package com.calvodex.servicedesk.contract.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.contract.form.ContractDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.contract.form.ImportContractForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPContractUtil extends ContractUtil {

    private static Logger logger = Logger.getLogger(MSPContractUtil.class.getName());

    /**
     * Shared instance, created on the first getInstance call; the synchronized accessor stops two
     * threads from each creating one.
     */
    private static MSPContractUtil util;

    protected MSPContractUtil() throws Exception {
    }

    public static synchronized MSPContractUtil getInstance() throws Exception {
        if (util == null) {
            util = new MSPContractUtil();
        }
        return util;
    }

    /**
     * Resolves the account for one imported row, checks the caller's right to use it, then runs
     * the base import with that account id published in the thread-local map. The request must
     * carry the account_import parameter, since equals is called on it directly.
     */
    @Override
    public void addOrUpdateContract(HashMap csvData, ArrayList csvColumns, HttpServletRequest request, ImportContractForm form) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        Long accountId = null;
        String accountIdStr;
        // With fromXLS, the account name is read from the row column named by the account
        // parameter; any other value takes an id from the organization parameter instead.
        if (request.getParameter("account_import").equals("fromXLS")) {
            String accountName = (String)csvData.get(request.getParameter("account"));
            try {
                // SDAdmin users may have a missing account created, while everyone else needs an
                // existing account that is among their own accounts.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    accountId = AccountUtil.getInstance().getOrCreateAccount(accountName);
                }
                else {
                    accountId = AccountUtil.getInstance().getMSPAccountId(accountName);
                    ArrayList userAcc = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
                    // The checks run in this order: an existing account outside the user's list
                    // gives the no-permission message, and an unknown name gives the add-account
                    // message, because non-admins cannot create accounts.
                    if (accountId != null && !userAcc.contains(accountId)) {
                        throw new Exception(bnd.getString("sdp.contract.import.noPermission"));
                    }
                    if (accountId == null) {
                        throw new Exception(bnd.getString("sdp.contract.import.addAccount.permission"));
                    }
                }
                accountIdStr = String.valueOf(accountId);
            }
            catch (Exception ex) {
                // Every failure in this block, including the permission exceptions above, is
                // rethrown as a plain Exception that carries only the message.
                throw new Exception(ex.getMessage());
            }
        }
        else {
            accountIdStr = request.getParameter("organization");
            // A missing organization parameter skips the check, and SDAdmin users may import into
            // any account.
            if (accountIdStr != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                Long orgId = null;
                try {
                    // A non-numeric id becomes null and is then refused below; for example "abc"
                    // fails to parse, and the user gets the no-permission message.
                    orgId = Long.valueOf(accountIdStr.trim());
                }
                catch (NumberFormatException nfe) {
                    orgId = null;
                }
                ArrayList userAcc = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
                if (orgId == null || userAcc == null || !userAcc.contains(orgId)) {
                    throw new Exception(bnd.getString("sdp.contract.import.noPermission"));
                }
            }
        }
        logger.log(Level.FINE, "Account Id in addOrUpdateContract:::: {0}", accountIdStr);
        // Saves the previous key "1" value so it can be put back after the base import, which runs
        // with the resolved account visible to updateContract.
        HashMap prevMap = MSPThreadLocal.get();
        String prevAccountId = (String)MSPThreadLocal.get().get(String.valueOf("1"));
        prevMap.put("1", accountIdStr);
        MSPThreadLocal.set(prevMap);
        super.addOrUpdateContract(csvData, csvColumns, request, form);

        // Puts back the account id that was saved before the base import.
        prevMap.put("1", prevAccountId);
        MSPThreadLocal.set(prevMap);
    }

    /**
     * Returns MaintenanceContract columns from a query that joins SubContract on the child id and
     * ContractAccountMapping on the contract id. The query filters on the SubContract child id,
     * the Expired status id, the ISMAINCONTRACT flag, accountID and, if given, contractID.
     */
    public DataObject getParentContractForAcc(Long accountID, Long contractID) throws Exception {
        logger.log(Level.FINE, " contractID {0} Acc ID {1}", new Object[]{contractID, accountID});
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        String[] contractId = {"CONTRACTID"};
        String[] childId = {"CHILDCONTRACTID"};
        // The Expired status id is looked up on each call and compared against STATUSID.
        Long statusID = getStatusID("Expired");
        Join join_subContract = new Join("MaintenanceContract", "SubContract", contractId, childId, 1);
        sq.addJoin(join_subContract);
        String[] acc_contractId = {"CONTRACTID"};
        Join accJoin = new Join("MaintenanceContract", "ContractAccountMapping", contractId, acc_contractId, 2);
        sq.addJoin(accJoin);
        sq.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
        Criteria childCriteria = new Criteria(Column.getColumn("SubContract", "CHILDCONTRACTID"), null, 0);
        Criteria expireCriteria = new Criteria(Column.getColumn("MaintenanceContract", "STATUSID"), statusID, 1);
        Criteria mainCriteria = new Criteria(Column.getColumn("MaintenanceContract", "ISMAINCONTRACT"), true, 0);
        Criteria criteria = childCriteria.and(expireCriteria);
        criteria = criteria.and(mainCriteria);
        // With a null contractID, no condition on the contract's own id is added.
        if (contractID != null) {
            Criteria sameCriteria = new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractID, 1);
            criteria = criteria.and(sameCriteria);
        }
        Criteria accCrit = new Criteria(Column.getColumn("ContractAccountMapping", "ACCOUNTID"), accountID, 0);
        criteria = criteria.and(accCrit);
        sq.setCriteria(criteria);
        logger.log(Level.FINE, "The query is:" + RelationalAPI.getInstance().getSelectSQL(sq));
        DataObject parentContractDO = DataAccessUtil.getInstance().get(sq);
        return parentContractDO;
    }

    /**
     * During an import, a contract already mapped to an account other than the one under
     * thread-local key "1" is refused. Other update sources, and contracts with no mapping, go
     * straight to the base update.
     */
    @Override
    public String updateContract(ContractDefForm form, HttpServletRequest request, String updateFrom) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        String accountId = (String)MSPThreadLocal.get().get("1");
        Long contractID = new Long(form.getContractID());
        Long accId = (Long)DBUtilities.getInstance().getResultObject("ContractAccountMapping", new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), contractID, 0), "ACCOUNTID");
        logger.log(Level.FINE, " Update Contract {0} Acc Id In Thread Local::::{1}", new Object[]{contractID, accountId});
        // The ids are compared as strings, so a mapped account 42 matches "42" but not " 42".
        if (accId != null && !String.valueOf(accId).equals(accountId) && updateFrom.equals("Import")) {
            throw new Exception(bnd.getString("sdp.contract.import.alreadyAssociated"));
        }
        return super.updateContract(form, request, updateFrom);
    }

    /**
     * Joins Resources to the site and software-license account tables so the criteria from
     * getMSPCriteria can refer to their ACCOUNTID columns, then merges those criteria into the
     * base query.
     */
    @Override
    public SelectQuery getContractAssets(Long productType, Long product, String searchString, Long contractID, Long[] selectedAssets) throws Exception {
        SelectQuery sq = super.getContractAssets(productType, product, searchString, contractID, selectedAssets);
        sq.addJoin(new Join("Resources", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 1));
        sq.addJoin(new Join("Resources", "SWLicenseAccountMapping", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1));
        setMSPCriteria(sq);
        logger.log(Level.FINE, "getMSPCriteria() mspCriteria or accountCriteria:::{0}", RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
    }

    /**
     * Builds the asset filter from the thread-local map. Key "14" gives viewAll, and an asset
     * matches when its site's account or its license's account equals key "1". When viewAll ends
     * up false, Resources.SITEID must also be among the user's associated sites. Returns null when
     * the map is empty, because nothing then restricts the view.
     */
    private Criteria getMSPCriteria() throws Exception {
        HashMap resources = MSPThreadLocal.get();
        boolean viewAll = true;
        String accountId = null;
        Criteria accountCriteria = null;
        if (resources != null && !resources.isEmpty()) {
            try {
                viewAll = (Boolean)resources.get(String.valueOf("14"));
                accountId = (String)resources.get(String.valueOf("1"));
                accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, 0);
                accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("SWLicenseAccountMapping", "ACCOUNTID"), accountId, 0));
            }
            catch (Exception ex) {
                String[] viewScope = {"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"};
                for (int i = 0; i < viewScope.length; ++i) {
                    // The &= keeps viewAll true only when the user holds none of the four roles; a
                    // single match, such as ViewQueueReq, makes it false for good.
                    viewAll &= !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[i], ServiceDeskUtil.getInstance().getUserId());
                }
            }
        }
        if (!viewAll) {
            Vector techSites = ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getUserId());
            techSites.add(null);
            Criteria techSitesCriteria = new Criteria(Column.getColumn("Resources", "SITEID"), techSites.toArray(), 8);
            // The site condition is ANDed onto the account condition when there is one; otherwise
            // it becomes the whole filter.
            if (accountCriteria != null) {
                accountCriteria = accountCriteria.and(techSitesCriteria);
            }
            else {
                accountCriteria = techSitesCriteria;
            }
        }
        logger.log(Level.FINE, "getMSPCriteria() mspCriteria or accountCriteria::: {0}", accountCriteria);
        return accountCriteria;
    }

    /**
     * Puts the account criteria first and ANDs the query's existing criteria onto them; when the
     * criteria are null, the query is left untouched.
     */
    private void setMSPCriteria(SelectQuery sq) throws Exception {
        Criteria oldCriteria = sq.getCriteria();
        Criteria mspCriteria = getMSPCriteria();
        if (mspCriteria != null) {
            if (oldCriteria != null) {
                mspCriteria = mspCriteria.and(oldCriteria);
            }
            sq.setCriteria(mspCriteria);
        }
    }

    /**
     * Returns the first account mapped to the contract, or null when no ContractAccountMapping row
     * exists for it.
     */
    public Long getContractAccountID(Long contractId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ContractAccountMapping"));
        sql.addSelectColumn(new Column("ContractAccountMapping", "*"));
        Criteria cri = new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), contractId, 0);
        sql.setCriteria(cri);
        DataObject accMappingDO = DataAccessUtil.getInstance().get(sql);
        if (accMappingDO.containsTable("ContractAccountMapping")) {
            return (Long)accMappingDO.getFirstValue("ContractAccountMapping", "ACCOUNTID");
        }
        return null;
    }

    /**
     * Limits a parent-contract query to contracts mapped to one of the user's read-only account
     * set. The system user and users allowed to view all get the query unchanged.
     */
    protected void modifyParentContractSelectQueryForMSP(SelectQuery sq) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
            return;
        }
        if (MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
            return;
        }
        sq.addJoin(new Join("MaintenanceContract", "ContractAccountMapping", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, 2));
        Criteria criteria = sq.getCriteria();
        Set userAccs = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId);
        Criteria accCrit = new Criteria(new Column("ContractAccountMapping", "ACCOUNTID"), userAccs.toArray(), 8);
        // The account condition is merged through APIFrameworkUtil rather than ANDed here, so an
        // existing null criteria is handled by that helper.
        criteria = APIFrameworkUtil.mergeCriteria(criteria, accCrit);
        sq.setCriteria(criteria);
    }

    /**
     * Takes the base child-contract query and narrows it to the user's accounts, unless the user
     * is the system user or may view all.
     */
    @Override
    public SelectQuery getChildDetail(Long contractID) throws Exception {
        SelectQuery sq = super.getChildDetail(contractID);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
            return sq;
        }
        if (!MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
            addAccountCriteriaForSelectQuery(sq);
        }
        return sq;
    }

    /**
     * Applies the same gating as getChildDetail to the base renewal-detail query.
     */
    @Override
    public SelectQuery getRenewdDetail(Long contractID) throws Exception {
        SelectQuery sq = super.getRenewdDetail(contractID);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
            return sq;
        }
        if (!MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
            addAccountCriteriaForSelectQuery(sq);
        }
        return sq;
    }

    /**
     * Joins ContractAccountMapping only when MaintenanceContract is in the query and the mapping
     * table is not already there, so the same table is never joined twice. The account filter is
     * added only if the mapping table is present afterwards, so a query with neither table comes
     * back unchanged.
     */
    private void addAccountCriteriaForSelectQuery(SelectQuery sq) throws Exception {
        if (sq.getTableList().contains(Table.getTable("MaintenanceContract")) && !sq.getTableList().contains(Table.getTable("ContractAccountMapping"))) {
            Join join = new Join("MaintenanceContract", "ContractAccountMapping", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, 2);
            sq.addJoin(join);
        }
        if (sq.getTableList().contains(Table.getTable("ContractAccountMapping"))) {
            Set userAccs = AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId());
            Criteria accCriteria = new Criteria(Column.getColumn("ContractAccountMapping", "ACCOUNTID"), userAccs.toArray(), 8);
            Criteria criteria = sq.getCriteria();
            if (criteria != null) {
                criteria = criteria.and(accCriteria);
            }
            else {
                criteria = accCriteria;
            }
            sq.setCriteria(criteria);
        }
    }

    /**
     * Throws SDPAPIException with code 4002 when the current user is not allowed the asset, and
     * returns quietly otherwise.
     */
    public void validateAssetAssociation(Long assetId) throws Exception {
        if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), assetId)) {
            throw new SDPAPIException(4002);
        }
    }
}
