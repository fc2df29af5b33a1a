/*
 * Keeps several SAML service-provider configurations, each tied to an identity provider by an
 * IdpMapping row and to customer accounts by AccountSPMapping rows, and works out which
 * configuration applies to an account at login. The class is a singleton that extends SDPSamlUtil.
 * It overrides hooks for certificates, ACS URLs, enabling, disabling and validation, so that each
 * SP is addressed by an "id" request parameter. Most reads go through CacheUtil entries that are
 * tied to the tables they come from: a joined mapping DataObject and an SP-to-IdP map, both built
 * by constructCache, plus derived account maps, the excluded-account list and the default id.
 * Writes go through ResourcesUtil, and addMappingDetails then disables mappings that have no
 * accounts, and disables SAML globally when no mapping stays enabled. An account resolves to null
 * if it is excluded (an AccountSPMapping row with a null SPID), otherwise to its explicitly mapped
 * SP, otherwise to the enabled default mapping.
 */
package com.calvodex.servicedesk.authentication.saml.util;

import com.adventnet.authentication.saml.settings.SamlSettings;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSamlUtil extends SDPSamlUtil{
    private static Logger logger = Logger.getLogger(MSPSamlUtil.class.getName());
    /**
     * Single instance, created when the class loads and handed out by getInstance; the private
     * constructor stops other instances being made.
     */
    private static MSPSamlUtil mspsamlutil = new MSPSamlUtil();
    /**
     * Cache key of the SPID-to-IDPID map that constructCache builds.
     */
    private static final String SPTOIDPMAP  = "SPTOIDPMAP";
    /**
     * Cache key of the joined IdpMapping/AccountSPMapping DataObject; it is built in the same pass
     * as SPTOIDPMAP and registered against the same tables.
     */
    private static final String IDPMAPPING_DO  = "IDPMAPPING_DO";
    
    /**
     * Sets the inherited troubleshooting link fields; under an SCP license the general
     * troubleshoot link is replaced by a different one.
     */
    private MSPSamlUtil(){
        logger.log(Level.INFO,"Inside mspsamlutil constructor");
        troubleshoot = "http://docs.example/help/saml-sso.html#troubleshoot";
        customLoginTroubleshoot = "http://docs.example/help/saml-sso.html#misalign";
        newUserLoginTroubleshoot = "http://docs.example/help/saml-sso.html#adduser";
        if(ServiceDeskUtil.isSCPLicense()) {
            troubleshoot = "https://kb.example/saml-authentication#Troubleshooting";            
        }
    }
    public static MSPSamlUtil getInstance(){
        return mspsamlutil;
    }
    
    /**
     * The mapping id is the SAMLSP ID itself, so no translation is needed here.
     */
    public Criteria getSPCriteria(Long mappingId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SAMLSP", "ID"), mappingId, QueryConstants.EQUAL);
        logger.info("The spcriteria is:"+criteria);
        return criteria;
    }
    
    /**
     * With isMapping true the argument is an SP id and is translated to its IdP id through the
     * cached SP-to-IdP map; with false it is used as the IdP id directly.
     */
    public Criteria getIDPCriteria(Long mappingId, boolean isMapping) throws Exception {
        Long id = mappingId;
        if(isMapping){
            id = getIDPId(mappingId);
        }
        Criteria criteria = new Criteria(Column.getColumn("SAMLIDP", "ID"), id, QueryConstants.EQUAL);
        logger.info("The idpcriteria is:"+criteria);
        return criteria;
    }
    
    /**
     * A null id falls back to the library's single-configuration settings; otherwise the settings
     * are read from the combined SP and IdP rows that getSAMLDobj returns.
     */
    public SamlSettings getSamlSettings(Long id) throws Exception {
        SamlSettings samlSettings = null;
        if(id==null){
            samlSettings = SamlUtil.getSamlSettings();
        }else{
            DataObject dobj = getSAMLDobj(id);
            samlSettings = SamlUtil.getSAMLSettings(dobj);
        }
        return samlSettings;
    }

    @Override
    protected Row createSPRow() throws Exception {
        Row spRow = super.createSPRow();
        String acsurl = (String)spRow.get("ACS_URL");
        // the generated SP id is appended to the ACS url so responses can be routed to the mapping
        DataAccess.generateValues(spRow);
        Long id = (Long)spRow.get("ID");
        acsurl = acsurl+"/?id="+id;
        spRow.set("ACS_URL", acsurl);
        return spRow;
    }
    
    /**
     * Returns false on every call.
     */
    protected boolean hasSamlCssExists(){
        return false;
    }
    
    public void addMappingDetails(HttpServletRequest request, Long idpId) throws Exception {

        // id is required: Long's String constructor throws NumberFormatException when the
        // parameter is absent. An absent isDefault parses as false, and an absent accounts
        // parameter passes a null array.
        Long spId = new Long(request.getParameter("id"));
        String name = request.getParameter("name");
        JSONArray assoAccounts = null;
        if(request.getParameter("accounts")!=null){
            assoAccounts = new JSONArray(request.getParameter("accounts"));
        }
        boolean isDefault = Boolean.parseBoolean(request.getParameter("isDefault"));
             addMappingDetails(spId, name, assoAccounts, idpId,isDefault);  
      
    }
    
    /**
     * Loads the IdpMapping row for this SP, or creates one keyed by spId. NAME is overwritten only
     * when a name is given. The new account rows and the mapping row go into the same DataObject
     * and are written by one add or update call.
     */
    public void addMappingDetails(Long spId,String name,JSONArray assoAccounts,Long idpId,boolean isDefault) throws Exception {

        Criteria crit = new Criteria(Column.getColumn("IdpMapping", "SPID"), spId, QueryConstants.EQUAL);
        DataObject spDO = DataAccessUtil.getInstance().get("IdpMapping", crit);
        Row mappingRow = null;
        boolean isAdd = true;
        if (!spDO.isEmpty()) {
            mappingRow = spDO.getRow("IdpMapping");
            isAdd = false;
        } else {
            mappingRow = new Row("IdpMapping");
            mappingRow.set("SPID", spId);
        }
        if (name != null) {
            mappingRow.set("NAME", name);
        }
        
        boolean wasDefault = (Boolean) mappingRow.get("ISDEFAULT");
        // Looked up across all mappings other than this SPID, so a previous default held by
        // another mapping is found.
        DataObject prevDefaultDO = DataAccessUtil.getInstance().get("IdpMapping", new Criteria(Column.getColumn("IdpMapping", "ISDEFAULT"), true, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("IdpMapping", "SPID"), spId, QueryConstants.NOT_EQUAL)));
        Row prevDefaultRow = prevDefaultDO.getRow("IdpMapping");
        mappingRow.set("ISDEFAULT", isDefault);
        // Account handling runs only when idpId is non-null and the mapping is non-default or its
        // default flag is changing. Traces: default before and after skips the block; non-default
        // before and after rewrites the account list; non-default to default takes the default
        // branch.
        if ((wasDefault != isDefault || isDefault==false) && idpId != null) {
            // A mapping becoming default drops its own account rows, because the default serves
            // every unassigned account. The mapping that was default before loses the flag and is
            // also disabled.
            if (isDefault) {
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AccountSPMapping", "SPID"), spId, QueryConstants.EQUAL));
                if(prevDefaultRow!=null){
                    prevDefaultRow.set("ISDEFAULT", false);
                    prevDefaultRow.set("ENABLED", false);
                    prevDefaultDO.updateRow(prevDefaultRow);
                    ResourcesUtil.getInstance().update(prevDefaultDO);
                }
            } else {
                // A non-default mapping must name at least one account; the exception is thrown
                // before any row is deleted.
                if(assoAccounts==null || assoAccounts.length()==0){
                    throw new ServiceDeskException("Account should not be null for include");
                }
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AccountSPMapping", "SPID"), spId, QueryConstants.EQUAL));
                //Delete previous mappings
                List accountList = new ArrayList();
                for (int i = 0; i < assoAccounts.length(); i++) {
                    Long accountId = assoAccounts.optLong(i);
                    accountList.add(accountId);
                }
                // Rows for the listed accounts are then deleted under every SP, so each account
                // ends up on one SP. Example: accounts [3,7] where 7 was on SP 2 deletes 7's row
                // for SP 2, then adds (spId,3) and (spId,7).
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AccountSPMapping", "ACCOUNTID"), accountList.toArray(), QueryConstants.IN));
                for (int i = 0; i < assoAccounts.length(); i++) {
                    Row accountRow = new Row("AccountSPMapping");
                    Long accountId = assoAccounts.optLong(i);
                    // optLong gives 0 for an entry that is missing or not numeric; an entry of -1
                    // is stored with a null ACCOUNTID.
                    if (accountId == -1) {
                        accountId = null;

                    }
                    accountRow.set("SPID", spId);
                    accountRow.set("ACCOUNTID", accountId);
                    spDO.addRow(accountRow);
                }
            }
        }

        // IDPID is written even when idpId is null.
        mappingRow.set("IDPID", idpId);
        if (isAdd) {
            spDO.addRow(mappingRow);
            ResourcesUtil.getInstance().add(spDO);
        } else {
            spDO.updateRow(mappingRow);
            ResourcesUtil.getInstance().update(spDO);
        }
        // Runs after the write so the checks see the saved state: enabled non-default mappings
        // with no accounts are disabled, and SAML is then turned off if none remain enabled.
        disableSamlForZeroAccounts();
    }
    
    

    private void disableSamlForZeroAccounts() throws Exception {
        // Works on a clone, so the cached DataObject is not changed in place before the update is
        // written.
        DataObject dobj = (DataObject) getIDPMappingDO().clone();
        boolean isDirty = false;
        Criteria crit = new Criteria(Column.getColumn("IdpMapping", "ENABLED"), true, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("IdpMapping", "ISDEFAULT"), false, QueryConstants.EQUAL));
        // The default mapping is skipped, because it keeps no AccountSPMapping rows of its own
        // once it becomes default.
        Iterator<Row> itr = dobj.getRows("IdpMapping", crit);
        while (itr.hasNext()) {
            Row idpmapRow = itr.next();
            // Looks up an account row joined to this mapping row; if there is none, the mapping
            // serves zero accounts and is disabled.
            Row spMapRow = dobj.getRow("AccountSPMapping", idpmapRow);
            if (spMapRow == null) {
                idpmapRow.set("ENABLED", false);
                dobj.updateRow(idpmapRow);
                isDirty=true;
            }
        }
        if(isDirty){
            dobj = ResourcesUtil.getInstance().update(dobj);
        }
        // Runs whether or not anything changed, so the global check follows every mapping change.
        disableSamlForZeroEnabled();
    }

    /**
     * When the cached mapping data holds no row with ENABLED true, the superclass turns SAML off
     * altogether. Any exception is printed and rethrown to the caller.
     */
    public void disableSamlForZeroEnabled() throws Exception {
        try {
            DataObject dobj = getIDPMappingDO();
            Row row = dobj.getRow("IdpMapping", new Criteria(Column.getColumn("IdpMapping", "ENABLED"), true, QueryConstants.EQUAL));
            if (row == null) {
                super.disableSaml();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }
    
    /**
     * Tables that the mapping DataObject and the SP-to-IdP map are registered against in
     * CacheUtil.
     */
    private static ArrayList cacheTables = new ArrayList();
        
    static{
        cacheTables.add("IdpMapping");
        cacheTables.add("AccountSPMapping");
    }
    /**
     * Builds the cache on the first miss. Returns null for an SP id that has no IdpMapping row.
     */
    public Long getIDPId(Long spid) throws Exception {
        HashMap<Long,Long> sptoidpmap  = (HashMap)CacheUtil.getFromCache(SPTOIDPMAP);
        if(sptoidpmap==null){
            constructCache();
            sptoidpmap  = (HashMap)CacheUtil.getFromCache(SPTOIDPMAP);
        }
        return sptoidpmap.get(spid);
    }

    private void constructCache() throws Exception {
        // Selects every column of IdpMapping and of AccountSPMapping, joined on SPID. The result
        // is cached whole, and each IdpMapping row adds one SPID-to-IDPID entry.
        SelectQuery sql = new SelectQueryImpl(Table.getTable("IdpMapping"));
        sql.addJoin(new Join("IdpMapping", "AccountSPMapping", new String[]{"SPID"},new String[]{"SPID"},1));
        sql.addSelectColumn(Column.getColumn("IdpMapping","*"));
        sql.addSelectColumn(Column.getColumn("AccountSPMapping","*"));
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        Iterator itr = dobj.getRows("IdpMapping");
        HashMap<Long,Long> sptoidpmap = new HashMap();
        while(itr.hasNext()){
            Row row = (Row)itr.next();
            sptoidpmap.put((Long)row.get("SPID"), (Long)row.get("IDPID"));
        }
        CacheUtil.addToCache(IDPMAPPING_DO, dobj,cacheTables);
        CacheUtil.addToCache(SPTOIDPMAP, sptoidpmap,cacheTables);
        
    }
    
    /**
     * Puts the SAMLSP row with this ID and the SAMLIDP row mapped to it into one new
     * WritableDataObject, which SamlUtil.getSAMLSettings then reads.
     */
    public DataObject getSAMLDobj(Long id) throws Exception {
        Criteria crit = getSPCriteria(id);
        DataObject dobj1 = DataAccessUtil.getInstance().get("SAMLSP", crit);
        crit = getIDPCriteria(id,true);
        DataObject dobj2 = DataAccessUtil.getInstance().get("SAMLIDP", crit);
        DataObject data = new WritableDataObject();
        data.addRow(dobj1.getFirstRow("SAMLSP"));
        data.addRow(dobj2.getFirstRow("SAMLIDP"));
        return data;
    }
    
    /**
     * Gives false when the account resolves to no mapping, and otherwise the ENABLED flag of that
     * mapping.
     */
    private boolean isSAMLEnabled(Long accountId) throws Exception {
        Long id = getSamlMappingIdForAccount(accountId);
        if(id == null){
           return false;
        }
        return isSAMLEnabledForSP(id);
    }
    
    public String getSamlRequestUrl(Long accountId) throws Exception {
        Long id = getSamlMappingIdForAccount(accountId);
        if (id == null || !SamlUtil.isSamlEnabled() ||!isSAMLEnabledForSP(id)) {
            return null;
        }
        return ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/SamlRequestServlet?id="+id;
    }
    
    @Override
    public boolean isSAMLEnabled(HttpServletRequest request) throws Exception {
        // The global flag is checked first. The SP id then comes from the request's id parameter,
        // and a missing id throws instead of returning false.
        boolean samlEnabled = SamlUtil.isSamlEnabled();
        if(!samlEnabled){
            return false;
        }
        Long id=null;
        if(id==null){
            id= SDPSamlUtil.getInstance().getIdFromRequest(request);
        }
        if(id==null){
            throw new ServiceDeskException("id should not be null");
        }
        boolean isenabled = isSAMLEnabledForSP(id);
        return isenabled;
    }

    /**
     * Resolution order: a null account is looked up as -1; an excluded account gives null; an
     * explicitly mapped account gives its SP; any other account gives the default id, which may
     * also be null. Example: account 12 mapped to SP 3 gives 3.
     */
    public Long getSamlMappingIdForAccount(Long accountId) throws Exception{
        logger.log(Level.INFO, "check saml for account:{0}", accountId);
        if(accountId==null)
        {
            accountId=new Long(-1);
        }
        Long id = null;
        List exclList = getExcludedAccounts();
        if(exclList.contains(accountId)){
            return null;
        }else{
             if(getAccountSPMap().containsKey(accountId)){
                 return getAccountSPMap().get(accountId);
             }
             return getDefaultId();
        }
    }
    
    /**
     * Stores 0 as the cached value when there is no default mapping that is both ISDEFAULT and
     * ENABLED. Later calls then skip the scan, and the 0 is turned back into null on return. The
     * entry is tied to IdpMapping only.
     */
    public Long getDefaultId() throws Exception{
        Long id = (Long)CacheUtil.getFromCache(DEFAULT_ID_KEY);
        if (id == null) {
            DataObject dobj = getIDPMappingDO();
            Criteria crit = new Criteria(Column.getColumn("IdpMapping", "ISDEFAULT"), true, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("IdpMapping", "ENABLED"), true, QueryConstants.EQUAL));
            Row defRow = dobj.getRow("IdpMapping", crit);
            if (defRow != null) {
                id = (Long) defRow.get("SPID");
            }
            if(id==null){
                id = 0L;
            }
            ArrayList tables = new ArrayList();
            tables.add("IdpMapping");
            CacheUtil.addToCache(DEFAULT_ID_KEY, id,tables);
        }
        return id==0?null:id;
    }
    private static final String DEFAULT_ID_KEY = "SAML_DEFAULTID";
    
    public List getExcludedAccounts() throws Exception{
        // Excluded accounts are AccountSPMapping rows whose SPID is null. They are queried from
        // the database rather than the mapping cache, and cached against AccountSPMapping.
        List<Long> exclAccounts = (List)CacheUtil.getFromCache("SAML_EXCL_ACCOUNTS");
        if(exclAccounts==null){
            exclAccounts = new ArrayList<Long>();
            Criteria crit = new Criteria(Column.getColumn("AccountSPMapping", "SPID"), null,QueryConstants.EQUAL);
            DataObject dobj = DataAccessUtil.getInstance().get("AccountSPMapping", crit);
            Iterator<Row> exclItr = dobj.getRows("AccountSPMapping");
            while(exclItr.hasNext()){
                Row exclAccount = exclItr.next();
                exclAccounts.add((Long)exclAccount.get("ACCOUNTID"));
            }
            List cacheTbls = new ArrayList();
            cacheTbls.add("AccountSPMapping");
            CacheUtil.addToCache("SAML_EXCL_ACCOUNTS", exclAccounts,cacheTbls);
        }
        logger.log(Level.FINE, "Excluded accounts are {0}", exclAccounts);
        return exclAccounts;
    }
    
    /**
     * For the current default id, returns every account that is neither mapped nor excluded.
     * Otherwise the list comes from SP_ACCOUNT_MAP, which getAccountSPMap fills as a side effect.
     * The result is null for an SP with no account rows.
     */
    public List getAccountsForSP(Long mappingId)  throws Exception{
        List accounts = null;
        if(mappingId.equals(getDefaultId())){
            accounts = getAccountsForDefault();
        }else{
            HashMap<Long, List> accountsSP = (HashMap<Long, List>) CacheUtil.getFromCache("SP_ACCOUNT_MAP");
            if (accountsSP == null) {
                getAccountSPMap();
                accountsSP = (HashMap<Long, List>) CacheUtil.getFromCache("SP_ACCOUNT_MAP");                
            }
            logger.log(Level.FINE, "The SP_ACCOUNT_MAP is:{0}", accountsSP);
            accounts = accountsSP.get(mappingId);
        }
        logger.log(Level.FINE, "The getAccoutsForSP is:{0}", accounts);
        return accounts;
    }

    /**
     * Builds both directions in one pass over rows with a non-null SPID. Example: rows (SP 2,
     * account 5) and (SP 2, account 6) give ACCOUNT_SP_MAP {5:2, 6:2} and SP_ACCOUNT_MAP
     * {2:[5,6]}. If an account appears twice, the last row read wins in ACCOUNT_SP_MAP.
     */
    private HashMap<Long,Long> getAccountSPMap() throws Exception {
        HashMap<Long, Long> accountsSP = (HashMap<Long, Long>) CacheUtil.getFromCache("ACCOUNT_SP_MAP");
        if (accountsSP == null) {
            DataObject dobj = getIDPMappingDO();
            accountsSP = new HashMap<Long, Long>();
            HashMap<Long, List> spAccounts = new HashMap<Long, List>();
            Criteria crit = new Criteria(Column.getColumn("AccountSPMapping", "SPID"), null, QueryConstants.NOT_EQUAL);
            Iterator<Row> exclItr = dobj.getRows("AccountSPMapping", crit);
            while (exclItr.hasNext()) {
                Row exclAccount = exclItr.next();
                Long spId = (Long) exclAccount.get("SPID");
                Long accountId = (Long) exclAccount.get("ACCOUNTID");
                accountsSP.put(accountId, spId);

                List<Long> accList = spAccounts.get(spId);
                if (accList == null) {
                    accList = new ArrayList();
                    spAccounts.put(spId, accList);
                }
                accList.add(accountId);
            }
            List cacheTbls = new ArrayList();
            cacheTbls.add("AccountSPMapping");
            CacheUtil.addToCache("SP_ACCOUNT_MAP", spAccounts, cacheTbls);
            CacheUtil.addToCache("ACCOUNT_SP_MAP", accountsSP, cacheTbls);
        }
        return accountsSP;
    }
    
    /**
     * Every account from AccountUtil, minus explicitly mapped and excluded accounts. On failure
     * the stack trace is printed and the list built so far is returned without being cached.
     */
    private List getAccountsForDefault() {
        List<Long> accountList = (List) CacheUtil.getFromCache("DEF_ACCOUNT_SP_MAP");
        if (accountList == null) {
            try {
                accountList = new ArrayList();
                accountList.addAll(AccountUtil.getInstance().getAllAccounts().keySet());
                accountList.removeAll(getAccountSPMap().keySet());
                accountList.removeAll(getExcludedAccounts());
                List cacheTbls = new ArrayList();
                cacheTbls.add("AccountSPMapping");
                cacheTbls.add("AccountDefinition");
                // Tied to AccountDefinition as well, so a new or removed account changes the
                // default's coverage.
                CacheUtil.addToCache("DEF_ACCOUNT_SP_MAP", accountList, cacheTbls);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return accountList;
    }
    
    /**
     * The id must have an IdpMapping row in the cached data, because the row is used without a
     * null check.
     */
    public boolean isSAMLEnabledForSP(Long id) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("IdpMapping", "SPID"), id, QueryConstants.EQUAL);
        DataObject dobj1 = getIDPMappingDO();
        Row row = dobj1.getRow("IdpMapping", crit);
        Boolean isenabled = (Boolean)row.get("ENABLED");
        return isenabled;
    }

    @Override
    public void enableSaml(HttpServletRequest request, JSONObject status) {
        SDResourceBundle bnd = null;
        try {
            bnd = new SDResourceBundle(request);
            if (request.getParameter("id") != null) {
                Long id = new Long(request.getParameter("id"));
                boolean isValid = validateSaml(id, bnd,status);
                if (isValid) {
                    enableSaml(id,true);
                    if (status != null) {
                        status.put("status", "success");
                        status.put("message", bnd.getString("common.enabled.success.msg", new String[]{bnd.getString("saml.entity")}));
                    }
                }
            } else {
                super.enableSaml(request, status);
            }
        } catch (Exception ex) {
            try{
            if (status != null && bnd != null) {
                status.put("status", "failure");
                status.put("message", bnd.getString("saml.enable.failure") + ". " + bnd.getString("common.referlogs"));
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Builds the cache on the first miss, as getIDPId does.
     */
    private DataObject getIDPMappingDO() throws Exception {
        DataObject dobj  = (DataObject)CacheUtil.getFromCache(IDPMAPPING_DO);
        if(dobj==null){
            constructCache();
            dobj  = (DataObject)CacheUtil.getFromCache(IDPMAPPING_DO);
        }
        return dobj;
    }
    
    /**
     * Reads every IdpMapping row from the database rather than the cache, and writes only when the
     * flag actually changes.
     */
    private void enableSaml(Long id, boolean enable) throws Exception{
        Criteria crit = new Criteria(Column.getColumn("IdpMapping", "SPID"), id, QueryConstants.EQUAL);
        DataObject dobj = DataAccessUtil.getInstance().get("IdpMapping", (Criteria)null);
        Row row = dobj.getRow("IdpMapping", crit);
        boolean isenabled = (Boolean)row.get("ENABLED");
        if (isenabled!=enable) {
            row.set("ENABLED", enable);
            dobj.updateRow(row);
            ResourcesUtil.getInstance().update(dobj);
        }
    }
    @Override
    public void disableSaml(HttpServletRequest request, JSONObject status) {
        SDResourceBundle bnd = null;
        try {
            bnd = new SDResourceBundle(request);
            if (request.getParameter("id") != null) {
                Long id = new Long(request.getParameter("id"));
                Criteria crit = new Criteria(Column.getColumn("IdpMapping", "SPID"), id, QueryConstants.EQUAL);
                DataObject dobj = DataAccessUtil.getInstance().get("IdpMapping", (Criteria)null);
                Row row = dobj.getRow("IdpMapping", crit);

                boolean isenabled = (Boolean) row.get("ENABLED");
                if (isenabled) {
                    row.set("ENABLED", false);
                    dobj.updateRow(row);
                    ResourcesUtil.getInstance().update(dobj);
                    disableSamlForZeroEnabled();
                }
                if (status != null && bnd != null) {
                    status.put("status", "success");
                    status.put("message", bnd.getString("common.disabled.success.msg", new String[]{bnd.getString("saml.entity")}));
                }
            } else {
                super.disableSaml(request, status);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (status != null && bnd != null) {
                status.put("status", "failure");
                status.put("message", bnd.getString("saml.enable.failure") + ". " + bnd.getString("common.referlogs"));
            }
        }
    }
    
    @Override
    public void generateCertificate(Long id) throws Exception{
        DataObject dobj = DataAccessUtil.getInstance().get("SAMLSP", (Criteria)null);
        // reuse a certificate already generated for another SP, if any
        Criteria idXclCrit = new Criteria(Column.getColumn("SAMLSP", "ID"), id, QueryConstants.NOT_EQUAL);
        Criteria crit = idXclCrit.and(new Criteria(Column.getColumn("SAMLSP", "CERTIFICATE"), null, QueryConstants.NOT_EQUAL));
        Iterator itr = dobj.getRows("SAMLSP", crit);
        if(itr.hasNext()){
            Row sp = (Row)itr.next();
            String pemCertString = (String)sp.get("CERTIFICATE");
            String privateString = (String)sp.get("PRIVATE_KEY");
            saveCertificate(id, pemCertString, privateString);
        }else{
            super.generateCertificate(id);
        }
    }
    
    protected void updateACSSLSUrl(DataObject spDO, String currentACSURL, String currentSLSURL) throws Exception {
        // The UpdateQuery has no criteria, so every SAMLSP row gets an ACS_URL of base + "/?id=" +
        // its own ID, built by SQL concat, for example "B/?id=7". Every row also gets the same
        // SLS_URL.
        UpdateQuery update = new UpdateQueryImpl("SAMLSP");
        currentACSURL = currentACSURL+"/?id=";
        Column acsurl = Column.createFunction("concat", new Object[]{currentACSURL, Column.getColumn("SAMLSP", "ID")});
        acsurl.setType(java.sql.Types.VARCHAR);
        logger.info("The type is:"+acsurl.getType()+ " with :"+acsurl.getDataType());
        update.setUpdateColumn("ACS_URL", acsurl);
        update.setUpdateColumn("SLS_URL", currentSLSURL);
        logger.info("The acs upd query is:"+RelationalAPI.getInstance().getUpdateSQL(update));
        ResourcesUtil.getInstance().getPersistenceLite().update(update);
    }
    
    /**
     * Goes through the null-id path of saveCertificate, which clears the certificate and private
     * key on every SP row. Errors are only printed.
     */
    public void clearSPCertificate() {
        try {
            saveCertificate(null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    protected void saveCertificate(Long id, String pemCertString, String privateString) throws Exception {
        // A non-null id leaves the work to the parent for that one SP. A null id updates all
        // SAMLSP rows, because the update has no criteria.
        if(id!=null){
            super.saveCertificate(id, pemCertString, privateString);
            return;
        }
        UpdateQuery update = new UpdateQueryImpl("SAMLSP");
        update.setUpdateColumn("CERTIFICATE",pemCertString);
        update.setUpdateColumn("PRIVATE_KEY",privateString);
        ResourcesUtil.getInstance().getPersistenceLite().update(update);
    }
    
    @Override
    public JSONObject getSamlProperties(long spId,SDResourceBundle bnd) {
        JSONObject result = null;
        try {
            result = super.getSamlProperties(spId,bnd);
            DataObject dobj = getIDPMappingDO();
            Row row = dobj.getRow("IdpMapping", new Criteria(Column.getColumn("IdpMapping", "SPID"), spId, QueryConstants.EQUAL));
            String name = (String)row.get("NAME");
            result.put("name", name);
            result.put("id", spId);
            result.put("hide_login_form", (boolean)row.get("LOGINFORM_ENABLED"));
            result.put("enabled", (boolean)row.get("ENABLED"));
            Boolean isDefault = (Boolean)row.get("ISDEFAULT");
            result.put("isDefault",isDefault);
            
            
            List accountList = null;
            if(!isDefault){
                accountList = getAccountsForSP(spId);
            }else{
                accountList = getAccountsForDefault();
            }
            JSONArray accountsJson = new JSONArray();
            if (accountList != null) {
                for (int i = 0; i < accountList.size(); i++) {
                    Long accountId = (Long) accountList.get(i);
                    JSONObject accountJson = getAccountJSON(accountId);
                    accountsJson.put(accountJson);
                }
            }
            result.put("accounts", accountsJson);
            
            row = dobj.getRow("IdpMapping", new Criteria(Column.getColumn("IdpMapping", "ISDEFAULT"), true, QueryConstants.EQUAL));
            String defaultSP = null;        
            if(row!=null){
                defaultSP = (String) row.get("NAME");
            }
            result.put("default_Sp_Name", defaultSP==null?JSONObject.NULL:defaultSP);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to get SAMLSettings");
        }
        return result;
    }

   
    
    /**
     * Lists the accounts covered by the default mapping as {id, text} objects with a status. Any
     * exception gives a failure status.
     */
    public JSONObject getDefaultAccoutsAsJSON(HttpServletRequest request) throws Exception {
        JSONObject result = new JSONObject();
        try {
            new SDResourceBundle(request);
            List accountList = getAccountsForDefault();
            JSONArray accountsJson = new JSONArray();
            if (accountList != null) {
                for (int i = 0; i < accountList.size(); i++) {
                    Long accountId = (Long) accountList.get(i);
                    JSONObject accountJson = getAccountJSON(accountId);
                    accountsJson.put(accountJson);
                }
            }
            result.put("accounts", accountsJson);
            result.put("status", "success");
        } catch (Exception ex) {
            result.put("status", "failure");
        }
        return result;
    }
    
    
    
    /**
     * Changes LOGINFORM_ENABLED for the SP in the id parameter, and writes only when the value
     * differs. The rows are read from the database, not the cache.
     */
    public void setHideLoginForm(boolean value, HttpServletRequest request) throws Exception {
        Long id = new Long(request.getParameter("id"));
        Criteria crit = new Criteria(Column.getColumn("IdpMapping", "SPID"), id, QueryConstants.EQUAL);
        DataObject dobj = DataAccessUtil.getInstance().get("IdpMapping", (Criteria)null);
        Row row = dobj.getRow("IdpMapping", crit);
        boolean curValue = (boolean)row.get("LOGINFORM_ENABLED");
        if(curValue!=value){
            row.set("LOGINFORM_ENABLED", value);
            dobj.updateRow(row);
            ResourcesUtil.getInstance().update(dobj);
        }
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("table", "IdpMapping");
        paramMap.put("hide_login_form",value?"common.enabled":"common.disabled");
        paramMap.put("operation", "edit");
        paramMap.put("Id", id);
    }
    
    /**
     * True only when the account resolves to a mapping whose row exists, is enabled, and has
     * LOGINFORM_ENABLED set.
     */
    public boolean isLoginFormCollapsed(Long accountId) throws Exception {
        boolean result = false;
        Long spId = getSamlMappingIdForAccount(accountId);
        if(spId==null){
            return false;
        }
        DataObject idpMappingDO = getIDPMappingDO();
        Criteria criteria = new Criteria(Column.getColumn("IdpMapping", "SPID"), spId, QueryConstants.EQUAL);
        Row spRow = idpMappingDO.getRow("IdpMapping", criteria);
        if(spRow!=null && (boolean)spRow.get("ENABLED")){
            result = (boolean)spRow.get("LOGINFORM_ENABLED");
        }
        return result;
    }
    
    /**
     * Compares the URLs with their query parts removed, so the per-SP "/?id=" suffix does not
     * affect the result.
     */
    protected boolean compareUrls(String url1, String url2) {
        url1 = removeParams(url1);
        url2 = removeParams(url2);
        return url1.equals(url2);
    }
    
    // strips the query part together with the character before it
    private String removeParams(String url){
        // Example: "B/?id=3" gives "B", because cutting one character before '?' also drops the
        // '/' that createSPRow and updateACSSLSUrl insert.
        int index = url.indexOf("?");
        if(index!=-1){
            url = url.substring(0,index-1);
        }
        return url;
    }
    
    @Override
    public Long getIdFromRequest(HttpServletRequest request){
        Long id = null;
        if(request.getParameter("id")!=null){
            id = new Long(request.getParameter("id"));
        }
        logger.log(Level.FINE, "The id from request is:{0}", id);
        return id;
    }

    /**
     * Returns the requested accounts that would conflict, grouped by where they now belong.
     * Accounts already on this SP (or already excluded, when id is null) are removed first, then
     * accounts covered by the default. Example: id 2 and accounts [5,8,9], where 5 is on SP 2, 8
     * on SP 3 and 9 is unassigned, gives one group {id 3, SP 3's name, accounts [8]}.
     */
    public JSONArray validateAccounts(Long id, String accounts, SDResourceBundle bnd) throws Exception {
        JSONArray returnJson = new JSONArray();
        if(accounts!=null && !accounts.trim().isEmpty()){
                JSONArray accArray=new JSONArray(accounts);
                List<Long> accList = new ArrayList();
                for(int i=0; i<accArray.length(); i++){
                    Long accountId = accArray.optLong(i);
                    accList.add(accountId);
                }   
                //remove for current mapping
                if(id!=null){
                    List accountSPList = getAccountsForSP(id);
                    if(accountSPList!=null){
                        accList.removeAll(accountSPList);
                    }
                }else{
                    List exclAccounts = getExcludedAccounts();
                    if(exclAccounts!=null){
                        accList.removeAll(getExcludedAccounts());
                    }
                }
                // An empty list at either step means nothing conflicts, and an empty array is
                // returned.
                if(accList.isEmpty()){
                     return returnJson;
                }
                accList.removeAll(getAccountsForDefault());
                if(accList.isEmpty()){
                    return returnJson;
                }
                HashMap<Long,JSONObject> mappedSp = new HashMap();
                for(int i=0; i<accList.size(); i++){
                    Long accountId = accList.get(i);
                    // A null here means the account is not explicitly mapped. Its group then gets
                    // id -1 and the localized excluded-accounts name instead of a mapping name.
                    Long spId = getAccountSPMap().get(accountId);
                    JSONObject mappedAcc = mappedSp.get(spId);
                    if(mappedAcc==null){
                        mappedAcc = new JSONObject();
                        DataObject dbj = getIDPMappingDO();
                        String name = null;
                        if(spId!=null){
                            Criteria crit = new Criteria(Column.getColumn("IdpMapping", "SPID"), spId, QueryConstants.EQUAL);
                            Row row = dbj.getRow("IdpMapping", crit);
                            name = (String)row.get("NAME");
                        }else{
                            spId=-1L;
                            name=bnd.getString("msp.excluded.accounts");
                        }
                        JSONArray invalidAccounts=new JSONArray();                      
                        mappedAcc.put("id", spId);
                        mappedAcc.put("name", name);
                        mappedAcc.put("accounts", new JSONArray());
                        mappedSp.put(spId, mappedAcc);
                    }
                    // Adds the account to the accounts array of its group's JSON object.
                    JSONArray invalidAccounts = mappedAcc.getJSONArray("accounts");
                    invalidAccounts.put(getAccountJSON(accountId));
                }
                if(!mappedSp.isEmpty()){
                    Iterator<Long> itr = mappedSp.keySet().iterator();
                    while(itr.hasNext()){
                        Long accId = itr.next();
                        JSONObject json = mappedSp.get(accId);
                        returnJson.put(json);
                    }
                }
                return returnJson;
           }           
        return returnJson;
    } 

    @Override
    protected boolean validateSaml(Long id,SDResourceBundle bnd,JSONObject status) throws Exception{
        boolean isValid = true;
        if(id!=null){
            isValid = super.validateSaml(id,bnd,status);
        }else{
            DataObject dobj = getIDPMappingDO();
            Row row = dobj.getRow("IdpMapping", new Criteria(Column.getColumn("IdpMapping", "ENABLED"), true, QueryConstants.EQUAL));
            if(row==null){
                if (status != null ) {
                    status.put("status", "failure");
                    status.put("message", bnd.getString("saml.enable.failure") + ". " +bnd.getString("saml.multiidp.enable.failure"));
                }
                isValid = false;
            }
        }
        return isValid;
    }
    
    /**
     * Builds the {id, text} pair used in every account list above, with text set to the account's
     * name.
     */
    public JSONObject getAccountJSON(Long accountId) throws Exception {
        JSONObject accJson = new JSONObject();
        accJson.put("id", accountId);
        accJson.put("text", AccountUtil.getInstance().getAccountName(accountId));
        return accJson;
    }
    
    /**
     * Reads the SAML / CAN_CREATE_USER_FOR_EMAILID global setting; any error is printed and gives
     * false.
     */
    public boolean canCreateUserForEmail(){
        boolean ret = false ;
        try{
            ret = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SAML", "CAN_CREATE_USER_FOR_EMAILID");
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return ret;
        
    }
    @Override
    protected String getSPMetaDataLink(Long mappingID) {
        return super.getSPMetaDataLink(mappingID)+"?id="+mappingID;
    }

    /**
     * Returns an account only when the SP serves exactly one; for the default mapping that count
     * is taken over all unassigned accounts.
     */
    public Long getAccountIDFromSpId(Long spId) throws Exception {
        Long accountId = null;
        if(spId!=null){
            List<Long> accountList = getAccountsForSP(spId);
            if(accountList!=null && accountList.size()==1){
                accountId =  accountList.get(0);
            }
        }
        return accountId;        
    }

    /**
     * Follows DomainInfo to DomainAccountMapping to AccountDefinition and parses the single ORG_ID
     * value returned for the domain name. A null domain, or no value, gives null.
     */
    public Long getAccountIDFromLoginDomain(String domainName) throws Exception {
        Long accountId = null;
        if(domainName!=null){
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DomainInfo"));
            sql.addJoin(new Join("DomainInfo","DomainAccountMapping",new String[]{"DOMAINID"},new String[]{"DOMAINID"},2));
            sql.addJoin(new Join("DomainAccountMapping","AccountDefinition",new String[]{"ACCOUNTID"},new String[]{"ORG_ID"},2));
            sql.addSelectColumn(Column.getColumn("AccountDefinition","ORG_ID"));
            sql.setCriteria(new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
            String accountString = DBUtilities.getInstance().getOneValue(RelationalAPI.getInstance().getSelectSQL(sql));
            if(accountString!=null){
                accountId =  Long.valueOf(accountString);
            }
        }
        return accountId;
    }

    /**
     * Takes the SP id from the request and maps it to its IdP id; there is no lookup when the
     * request has no SP id.
     */
    public Long getIdpId(HttpServletRequest request) throws Exception {
        Long spId = getSpId(request);
        return spId==null?null:getIDPId(spId);
    }

    /**
     * For the "account" field, the claim is kept only if it equals the name of an account served
     * by spId. Example: SP 3 serves "North" and "South", so a claim of "East" gives null. A null
     * spId or an SP with no accounts also gives null.
     */
    public String getIdpClaimValue(Long spId,long idpId,Map<String,List<String>> attributes,String sdFieldName, boolean mandatory) throws Exception {
       String accountName =  SDPSamlUtil.getIdpClaimValue(idpId,attributes,sdFieldName,mandatory);  
       if("account".equals(sdFieldName)){   // if its account value check with the SP account mapping
            if(accountName !=null){
                List<String> accountNameList=new ArrayList<>();
                if(spId != null){
                    List<Long> accountList = getAccountsForSP(spId);
                    if(accountList != null){
                           for(Long accountID: accountList){
                                accountNameList.add(MSPFactory.getAccountUtil().getAccountName(accountID));
                           }
                    }
                }
                if(!accountNameList.contains(accountName)){
                    accountName = null;
                }
            }
        }
       return accountName;
    }

    public URI getSamlRequestURI(HttpServletRequest request) throws Exception {
	// Starts at -1, the same value used for a null account. When input_data has no account_uri,
	// the lookup therefore runs with -1.
	Long samlAccID = new Long(-1);
	if(request.getParameter("input_data")!=null){
	    JSONObject inputJson = new JSONObject(request.getParameter("input_data"));
	    if(inputJson.has("account_uri")){
		String account_uri = inputJson.getString("account_uri");
		samlAccID = AccountUtil.getInstance().getAccountForLoginUrl(account_uri);
		logger.log(Level.INFO, "Checking saml with Account uri");
	    }
	}else{
	    String reqWebURL = request.getServerName();
	    samlAccID = AccountUtil.getInstance().getAccountForLoginWebUrl(reqWebURL);
	    logger.log(Level.INFO, "Checking saml with weburl");
	}
        // Returns null when no mapping applies or the mapping is disabled; unlike
        // getSamlRequestUrl, the global SAML flag is not checked here.
        Long id = getSamlMappingIdForAccount(samlAccID);
        logger.log(Level.INFO, "saml belongs to the account :{0}", id);
        if (id == null || !isSAMLEnabledForSP(id)) {
            return null;
        }
        // The web URL is passed through AuthenticationUtil.replaceDefaultPorts with the scheme
        // before the servlet path and SP id are appended.
        String webUrl= AuthenticationUtil.replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(),ServiceDeskUtil.getInstance().getSDWebUrl());
        return URI.create(webUrl+ "/SamlRequestServlet?id="+id);
    }
}
