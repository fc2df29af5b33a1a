/*
 * Handles MSP requester roles and blocking. addAsPointOfContact writes the requester into
 * AccountDefinition.POCID of the requester's account. It then uses getAccountID (user → AaaLogin →
 * AaaAccount) to grant the SDPointOfContact role row. Account-manager changes, point-of-contact
 * removal and unblocking pass straight to MSPUserAPIUtil. blockUserDetails deletes the login and
 * marks SDUser and PortalUsers rows BLOCKED, and getNonBlockedEmailIdsOnly reads that same
 * SDUser.STATUS value to drop those users from mail lists.
 */
package com.adventnet.servicedesk.setup.util;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/** Requesters of the MSP: point of contact and account manager of their account, blocking. */
public class MSPUserAdminUtil {

	/**
	 * Created lazily by getInstance; that method is synchronized, so two threads calling it first
	 * cannot create two instances.
	 */
	private static MSPUserAdminUtil instance = null;

	public synchronized static MSPUserAdminUtil getInstance() {
		if (instance == null) {
			instance = new MSPUserAdminUtil();
		}
		return instance;
	}

	/**
	 * Builds the equality condition table.column = value that every lookup and update in this
	 * class uses.
	 */
	private static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	/** The login account (AaaAccount) of the user, which the user's roles are stored under; null without a login. */
	public Long getAccountID(Long userId) throws Exception {
		// This lookup takes two steps, login by user and then account by login, because the role
		// rows are keyed by the login account. A user with no login stops here with null, so the
		// second query never runs with a null login id.
		Object loginId = DBUtilities.getInstance().getResultObject("AaaLogin", eq("AaaLogin", "USER_ID", userId), "LOGIN_ID");
		if (loginId == null) {
			return null;
		}
		return (Long) DBUtilities.getInstance().getResultObject("AaaAccount", eq("AaaAccount", "LOGIN_ID", loginId), "ACCOUNT_ID");
	}

	/** Makes the requester the point of contact of the requester's account, in place of the earlier one. */
	public void addAsPointOfContact(Long userId) throws Exception {
		Long accountId = AccountUtil.getInstance().getRequesterAccount(userId);
		if (accountId == null) {
			return;
		}
		// The earlier point of contact is read before POCID is overwritten. That lets
		// removePointOfContact act on them, and it is skipped when the user already holds the
		// place, so a repeated call does not remove this same user.
		Object oldPoc = DBUtilities.getInstance().getResultObject("AccountDefinition", eq("AccountDefinition", "ORG_ID", accountId), "POCID");
		if (oldPoc != null && !oldPoc.equals(userId)) {
			removePointOfContact((Long) oldPoc);
		}
		UpdateQuery update = new UpdateQueryImpl("AccountDefinition");
		update.setUpdateColumn("POCID", userId);
		update.setCriteria(eq("AccountDefinition", "ORG_ID", accountId));
		DataAccessUtil.getInstance().update(update);
		Long loginAccount = getAccountID(userId);
		// The role row is added only when both the login account and the SDPointOfContact role
		// exist. A user without a login still becomes POCID but gets no SDAuthorizedRole row.
		Object roleId = DBUtilities.getInstance().getResultObject("AaaRole", eq("AaaRole", "NAME", "SDPointOfContact"), "ROLE_ID");
		if (loginAccount != null && roleId != null) {
			Criteria held = eq("SDAuthorizedRole", "ACCOUNT_ID", loginAccount).and(eq("SDAuthorizedRole", "ROLE_ID", roleId));
			// The existing row is checked first, so calling this twice for the same user adds no
			// duplicate SDAuthorizedRole row.
			if (DBUtilities.getInstance().getTheFirstRow("SDAuthorizedRole", held) == null) {
				DataObject roleDO = DataAccessUtil.getInstance().constructDataObject();
				Row role = new Row("SDAuthorizedRole");
				role.set("ACCOUNT_ID", loginAccount);
				role.set("ROLE_ID", roleId);
				roleDO.addRow(role);
				DataAccessUtil.getInstance().add(roleDO);
			}
		}
	}

	public boolean isRequester(Long userId) throws Exception {
		return UserAdminUtil.getInstance().isRequester(userId);
	}

	public void removePointOfContact(Long userId) throws Exception {
		MSPUserAPIUtil.getInstance().removePointOfContact(userId);
	}

	public void addAsAccManager(Long userId, Vector permissions) throws Exception {
		MSPUserAPIUtil.getInstance().addAsAccManager(userId, permissions);
	}

	public void removeAccManagerRole(Long userId) throws Exception {
		MSPUserAPIUtil.getInstance().removeAccManagerRole(userId);
	}

	/**
	 * The same status goes to both SDUser and PortalUsers for the USERID, so the two tables stay
	 * in step.
	 */
	private void setStatus(Long userId, String status) throws Exception {
		for (String table : new String[]{"SDUser", "PortalUsers"}) {
			UpdateQuery update = new UpdateQueryImpl(table);
			update.setUpdateColumn("STATUS", status);
			update.setCriteria(eq(table, "USERID", userId));
			DataAccessUtil.getInstance().update(update);
		}
	}

	/** Blocks the user (SDUser for "SdUser") and removes the user's login. */
	public void blockUserDetails(Long userId, String userType) throws Exception {
		// Deleting the AaaLogin rows means getAccountID returns null for this user afterwards.
		DataAccessUtil.getInstance().delete(eq("AaaLogin", "USER_ID", userId));
		// SDUser.STATUS = "BLOCKED" is exactly the value getNonBlockedEmailIdsOnly filters on.
		setStatus(userId, "BLOCKED");
	}

	public void unBlockRequesters(Long userId) throws Exception {
		MSPUserAPIUtil.getInstance().unblockUser(userId);
	}

	/** The "TO" and "CC" address lists (comma separated) without the addresses of blocked users. */
	public HashMap<String, Object> getNonBlockedEmailIdsOnly(HashMap<String, Object> mailAddress) throws Exception {
		// The query goes from contact info through AaaUserContactInfo to SDUser, so it returns
		// only the contact rows of users whose SDUser status is BLOCKED.
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
		query.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUserContactInfo", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		query.setCriteria(eq("SDUser", "STATUS", "BLOCKED"));
		DataObject blocked = DataAccessUtil.getInstance().get(query);
		// Stored trimmed and lower-cased, so the later comparison ignores case and surrounding
		// spaces.
		Vector blockedMails = new Vector();
		if (blocked.containsTable("AaaContactInfo")) {
			Iterator it = blocked.getRows("AaaContactInfo");
			while (it.hasNext()) {
				Object mail = ((Row) it.next()).get("EMAILID");
				if (mail != null) {
					blockedMails.add(mail.toString().trim().toLowerCase());
				}
			}
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		for (String key : mailAddress.keySet()) {
			StringBuilder kept = new StringBuilder();
			for (String address : String.valueOf(mailAddress.get(key)).split(",")) {
				if (address.trim().length() > 0 && !blockedMails.contains(address.trim().toLowerCase())) {
					kept.append(kept.length() > 0 ? "," : "").append(address.trim());
				}
			}
			if (kept.length() > 0) {
				result.put(key, kept.toString());
			}
		}
		return result;
	}
}
