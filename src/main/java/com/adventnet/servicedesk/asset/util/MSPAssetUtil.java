/*
 * Answers account questions about assets: the account an asset belongs to, an account's asset by
 * name, whether an owner's site shares the asset site's account, and an account's domains and
 * networks. Each method runs its own query through DBUtilities or DataAccessUtil and keeps nothing
 * between calls. setAssetAccountInThreadLocal is the one method with a side effect, writing the
 * asset's account into the thread's MSPThreadLocal map under key 1.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/** Assets by account: an asset belongs to the account of ResourceAccountMapping. */
public class MSPAssetUtil {

	private static MSPAssetUtil instance = null;

	/**
	 * Creates the single instance on first use; synchronized so concurrent first calls get the
	 * same one.
	 */
	public synchronized static MSPAssetUtil getInstance() {
		if (instance == null) {
			instance = new MSPAssetUtil();
		}
		return instance;
	}

	/**
	 * Builds a table.column = value criteria, shared by the queries here.
	 */
	private static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	/** The account of the asset, or null. */
	public Long getResourceAccount(Long resourceId) throws Exception {
		// The cast expects ACCOUNTID back as a Long; an asset without a mapping row gives null.
		return (Long) DBUtilities.getInstance().getResultObject("ResourceAccountMapping", eq("ResourceAccountMapping", "RESOURCEID", resourceId), "ACCOUNTID");
	}

	/** The id of the account's asset of that name, or null. */
	public Long getResourceIDForAccount(String resourceName, Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addJoin(new Join("Resources", "ResourceAccountMapping", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		// Name and account must both match; the inner join leaves out assets with no account
		// mapping.
		query.setCriteria(eq("Resources", "RESOURCENAME", resourceName).and(eq("ResourceAccountMapping", "ACCOUNTID", accountId)));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		// When several of the account's assets share the name, only the first row's id is
		// returned.
		return dataObject.containsTable("Resources") ? (Long) dataObject.getFirstValue("Resources", "RESOURCEID") : null;
	}

	/** Assets owned by the user, by id and name. */
	public Hashtable getAssetsByUser(Long userId) throws Exception {
		Hashtable assets = new Hashtable();
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addJoin(new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.setCriteria(eq("ResourceOwner", "USERID", userId));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		if (dataObject.containsTable("Resources")) {
			Iterator it = dataObject.getRows("Resources");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				// Keyed by RESOURCEID as read; a null name becomes the text null through
				// String.valueOf.
				assets.put(row.get("RESOURCEID"), String.valueOf(row.get("RESOURCENAME")));
			}
		}
		return assets;
	}

	/** The account of the site, by id and name, for the account picker of the asset page. */
	public HashMap getUserAssetAccDetails(Long siteId) throws Exception {
		HashMap accDetails = new HashMap();
		// The map holds at most one entry; a site without an account gives an empty map.
		Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
		if (accountId != null) {
			accDetails.put(accountId, AccountUtil.getInstance().getAccountName(accountId));
		}
		return accDetails;
	}

	/** Puts the asset's account id (as text) under key "1" of MSPThreadLocal. */
	public void setAssetAccountInThreadLocal(String resourceId) throws Exception {
		HashMap map = MSPThreadLocal.get();
		// A missing thread map is replaced by a new one, so the set below always installs a map.
		if (map == null) {
			map = new HashMap();
		}
		// A null or blank id stores null under key 1, clearing any account left there; a
		// non-numeric id throws NumberFormatException.
		Long accountId = (resourceId == null || resourceId.trim().length() == 0) ? null : getResourceAccount(Long.valueOf(resourceId.trim()));
		map.put("1", accountId == null ? null : accountId.toString());
		MSPThreadLocal.set(map);
	}

	/** An asset may go to a user or department only of the account of the asset's site. */
	public boolean validateAsset(String userId, String deptId, String assetSiteId) throws Exception {
		// A missing or blank asset site, or -1, skips the check.
		if (assetSiteId == null || assetSiteId.trim().length() == 0 || "-1".equals(assetSiteId)) {
			return true;
		}
		Long ownerSite = null;
		// The user is used over the department when both are given; with neither, the owner site
		// stays null and the check passes.
		if (userId != null && userId.trim().length() > 0) {
			ownerSite = ServiceDeskUtil.getInstance().getUserSite(Long.valueOf(userId.trim()));
		} else if (deptId != null && deptId.trim().length() > 0) {
			ownerSite = DBUtilities.getInstance().getSiteOfDepartment(Long.valueOf(deptId.trim()));
		}
		// ownerSite == -1L unboxes the Long, so values are compared, not references.
		if (ownerSite == null || ownerSite == -1L) {
			return true;
		}
		Long assetAccount = AccountUtil.getInstance().getAccountForSite(Long.valueOf(assetSiteId.trim()));
		Long ownerAccount = AccountUtil.getInstance().getAccountForSite(ownerSite);
		// Example: asset site and owner site both in account 3 pass, owner in account 4 fails; an
		// asset site with no account always passes, while an owner site with no account fails
		// against one that has an account.
		return assetAccount == null || assetAccount.equals(ownerAccount);
	}

	/** Names of the account's domains (DomainAccountMapping). */
	public ArrayList getDomains(Long accountId) throws Exception {
		ArrayList domains = new ArrayList();
		// A null account returns an empty list without a query.
		if (accountId == null) {
			return domains;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("DomainInfo"));
		query.addJoin(new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
		query.setCriteria(eq("DomainAccountMapping", "ACCOUNTID", accountId));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		if (dataObject.containsTable("DomainInfo")) {
			Iterator it = dataObject.getRows("DomainInfo");
			while (it.hasNext()) {
				domains.add(((Row) it.next()).get("DOMAINNAME"));
			}
		}
		return domains;
	}

	/**
	 * Same result as getDomains.
	 */
	public ArrayList getAccountDomains(Long accountId) throws Exception {
		return getDomains(accountId);
	}

	/** Addresses of the account's networks (NetworkInfo). */
	public ArrayList getNetwork(Long accountId) throws Exception {
		ArrayList networks = new ArrayList();
		if (accountId == null) {
			return networks;
		}
		// Unlike getDomains, no join: NetworkInfo is filtered by its own ACCOUNTID column.
		DataObject dataObject = DBUtilities.getInstance().getRows("NetworkInfo", eq("NetworkInfo", "ACCOUNTID", accountId));
		if (dataObject.containsTable("NetworkInfo")) {
			Iterator it = dataObject.getRows("NetworkInfo");
			while (it.hasNext()) {
				networks.add(((Row) it.next()).get("NETWORKADDRESS"));
			}
		}
		return networks;
	}
}
