/*
 * Links accounts, CIs and requesters through the persistence layer. PortalAccounts maps an account
 * to its CI in both directions, and a CI without an account of its own falls back to the account
 * that owns its site. Adding and updating a requester writes AaaUser, SDUser, AaaContactInfo and
 * mapping rows: fillRequester sets only the form values that were given, and addSiteRows adds the
 * department, site and site-account rows. On add, the user row must be stored first because its
 * generated USER_ID keys every later row. Checked failures are rethrown unchecked, except in
 * handleAddCI, which declares Exception.
 */
package com.adventnet.servicedesk.cmdb.util;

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
import com.adventnet.servicedesk.setup.form.MSPRequesterDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/** The CMDB by account: an account is a CI (PortalAccounts.CIID), other CIs belong to the account of their site. */
public class MSPCMDBUtil {

	/**
	 * Lazily created shared instance; getInstance is synchronized so that concurrent first calls
	 * still build only one.
	 */
	private static MSPCMDBUtil instance = null;

	public synchronized static MSPCMDBUtil getInstance() {
		if (instance == null) {
			instance = new MSPCMDBUtil();
		}
		return instance;
	}

	/**
	 * Shorthand for a column-equals-value criteria, used by every lookup here; the value is passed
	 * to Criteria as it is.
	 */
	private static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	/** The CI type that stands for the given one (the platform's CMDB answers). */
	public String getEditedCIType(String ciType) {
		// Falls back to the given type when the CMDB util returns no edited type, so an unedited
		// type maps to itself.
		Object edited = CMDBUtil.getInstance().getEditedCIType(ciType);
		return edited == null ? ciType : edited.toString();
	}

	public Long getCITypeId(String ciType) throws Exception {
		return CMDBUtil.getInstance().getCITypeId(ciType);
	}

	/** The account whose CI this is, or null. */
	public Long getAccountForCI(Long ciId) {
		try {
			// Reads ACCOUNTID from the PortalAccounts row whose CIID matches; checked exceptions
			// are wrapped so callers need not declare them.
			return (Long) DBUtilities.getInstance().getResultObject("PortalAccounts", eq("PortalAccounts", "CIID", ciId), "ACCOUNTID");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The CI of the account, or null. */
	public Long getCIIDForAccount(Long accountId) {
		try {
			// The reverse lookup: CIID of the PortalAccounts row whose ACCOUNTID matches.
			return (Long) DBUtilities.getInstance().getResultObject("PortalAccounts", eq("PortalAccounts", "ACCOUNTID", accountId), "CIID");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The account a CI belongs to: the account it stands for, or else the account of its site. */
	public Long getCIAccountId(Long ciId) {
		try {
			// The direct PortalAccounts mapping wins, and only CIs that are not account CIs go
			// through their site. Example: CI 7 with no PortalAccounts row and SITEID 3 returns
			// the account of site 3.
			Long accountId = getAccountForCI(ciId);
			if (accountId == null) {
				// A CI with no SITEID skips the site lookup and the method returns null.
				Object siteId = DBUtilities.getInstance().getResultObject("CI", eq("CI", "CIID", ciId), "SITEID");
				if (siteId != null) {
					accountId = AccountUtil.getInstance().getAccountForSite((Long) siteId);
				}
			}
			return accountId;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The CI data of the given input fields, keyed "CI_table_column" as the CI form holds them: one
	 * entry per attribute of the CI type whose name (any case) is an input field.
	 */
	public HashMap getAttributeDataMap(Properties props, Long ciTypeId) {
		// Stays empty when the type has no attributes or when no attribute name matches an input
		// key.
		HashMap dataMap = new HashMap();
		try {
			// CITypeAttribute is inner-joined to Attributes on ATTRIBUTEID and filtered by type,
			// so only attributes defined for this CI type are read.
			SelectQuery query = new SelectQueryImpl(Table.getTable("CITypeAttribute"));
			query.addJoin(new Join("CITypeAttribute", "Attributes", new String[]{"ATTRIBUTEID"}, new String[]{"ATTRIBUTEID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
			query.addSelectColumn(Column.getColumn("Attributes", "*"));
			query.setCriteria(eq("CITypeAttribute", "CITYPEID", ciTypeId));
			DataObject attributes = DataAccessUtil.getInstance().get(query);
			// With no matching rows the result has no Attributes table, and the map is returned
			// empty.
			if (attributes.containsTable("Attributes")) {
				Iterator it = attributes.getRows("Attributes");
				while (it.hasNext()) {
					Row attribute = (Row) it.next();
					// The lookup key is the lower-cased attribute name, so input keys must already
					// be lower case. Example: an attribute named 'Serial' matches the key 'serial'
					// but not 'Serial'.
					String value = props.getProperty(String.valueOf(attribute.get("ATTRIBUTENAME")).toLowerCase());
					if (value != null) {
						// Example: an attribute stored in table T, column C, is put under the key
						// 'CI_T_C' with the raw string value.
						dataMap.put("CI_" + attribute.get("TABLENAME") + "_" + attribute.get("COLUMNNAME"), value);
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return dataMap;
	}

	/** Adds the requester of the form: user, contact, department and account rows, and his entry in the call's help desk. */
	public DataObject handleAddCI(MSPRequesterDefForm form) throws Exception {
		// The user row is added on its own first, because the generated USER_ID read back below
		// keys the SDUser, contact link, department, site and account rows.
		DataObject userDO = DataAccessUtil.getInstance().constructDataObject();
		Row user = new Row("AaaUser");
		user.set("FIRST_NAME", form.getFullName());
		user.set("DESCRIPTION", form.getDescription());
		// Creation time in epoch milliseconds.
		user.set("CREATEDTIME", System.currentTimeMillis());
		userDO.addRow(user);
		DataAccessUtil.getInstance().add(userDO);
		// Read after add, once the persistence layer has filled in the generated id on this row.
		Long userId = (Long) user.get("USER_ID");

		DataObject detailsDO = DataAccessUtil.getInstance().constructDataObject();
		Row sdUser = new Row("SDUser");
		sdUser.set("USERID", userId);
		// New requesters always start as ACTIVE.
		sdUser.set("STATUS", "ACTIVE");
		detailsDO.addRow(sdUser);
		// The contact row starts empty; fillRequester sets only the email and phone the form
		// gives.
		Row contact = new Row("AaaContactInfo");
		detailsDO.addRow(contact);
		// SDUser and contact are stored before the mapping, so CONTACTINFO_ID has been generated
		// when the link row below reads it.
		DataAccessUtil.getInstance().add(fillRequester(detailsDO, sdUser, contact, form));
		DataObject mappingDO = DataAccessUtil.getInstance().constructDataObject();
		Row userContact = new Row("AaaUserContactInfo");
		userContact.set("USER_ID", userId);
		userContact.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
		mappingDO.addRow(userContact);
		// Department, site and account rows go into the same add as the user-contact link.
		addSiteRows(mappingDO, userId, form);
		DataAccessUtil.getInstance().add(mappingDO);
		// Runs only after all rows exist; the null and false arguments are passed as they stand.
		com.calvodex.sdpod.v3api.utils.UserAPIUtil.getInstance().addOrUpdatePortalRequesterEntry(userId, null, null, false);
		// Returns the AaaUser data object, whose row now carries the generated USER_ID.
		return userDO;
	}

	/** Updates the requester of the form (form.getUserID()). */
	public DataObject updateCIDetails(MSPRequesterDefForm form) {
		try {
			// userID must parse as a long; a null or non-numeric value fails here and is rethrown
			// unchecked.
			Long userId = Long.valueOf(form.getUserID());
			DataObject userDO = DataAccessUtil.getInstance().get("AaaUser", eq("AaaUser", "USER_ID", userId));
			// An empty full name keeps the stored FIRST_NAME, while an empty description does
			// overwrite DESCRIPTION, because only null skips it.
			if (form.getFullName() != null && form.getFullName().length() > 0) {
				userDO.set("AaaUser", "FIRST_NAME", form.getFullName());
			}
			if (form.getDescription() != null) {
				userDO.set("AaaUser", "DESCRIPTION", form.getDescription());
			}
			DataAccessUtil.getInstance().update(userDO);
			// SDUser and contact rows are fetched separately, and each is updated only if its
			// table came back, so a user missing one of them still gets the other updated.
			DataObject sdUserDO = DataAccessUtil.getInstance().get("SDUser", eq("SDUser", "USERID", userId));
			Object contactId = DBUtilities.getInstance().getResultObject("AaaUserContactInfo", eq("AaaUserContactInfo", "USER_ID", userId), "CONTACTINFO_ID");
			DataObject contactDO = DataAccessUtil.getInstance().get("AaaContactInfo", eq("AaaContactInfo", "CONTACTINFO_ID", contactId));
			if (sdUserDO.containsTable("SDUser")) {
				// Passing null for the contact row limits fillRequester to the SDUser fields; the
				// next call does the reverse.
				fillRequester(sdUserDO, sdUserDO.getFirstRow("SDUser"), null, form);
				DataAccessUtil.getInstance().update(sdUserDO);
			}
			if (contactDO.containsTable("AaaContactInfo")) {
				fillRequester(contactDO, null, contactDO.getFirstRow("AaaContactInfo"), form);
				DataAccessUtil.getInstance().update(contactDO);
			}
			// Mappings are replaced only for the parts the form carries: a null site keeps the
			// site rows and a null department keeps the department rows. Old rows are deleted
			// before addSiteRows re-adds them from the form, so an empty string clears a mapping
			// without adding a new one.
			if (form.getSite() != null || form.getDeptName() != null) {
				if (form.getSite() != null) {
					// The account row is cleared only when the new site belongs to an account, and
					// addSiteRows then re-adds it. Example: site '12' owned by account 4 replaces
					// the user's account row with account 4, while a site with no account keeps
					// the old account row.
					if (form.getSite().length() > 0 && AccountUtil.getInstance().getAccountForSite(Long.valueOf(form.getSite())) != null) {
						DataAccessUtil.getInstance().delete(eq("RequesterAccountMapping", "USERID", userId));
					}
					DataAccessUtil.getInstance().delete(eq("UserSiteMapping", "USERID", userId));
				}
				if (form.getDeptName() != null) {
					DataAccessUtil.getInstance().delete(eq("UserDepartment", "USERID", userId));
				}
				DataObject mappingDO = DataAccessUtil.getInstance().constructDataObject();
				addSiteRows(mappingDO, userId, form);
				DataAccessUtil.getInstance().add(mappingDO);
			}
			return userDO;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets the given fields of the form on the SDUser and contact rows (null: not changed). */
	private DataObject fillRequester(DataObject dataObject, Row sdUser, Row contact, MSPRequesterDefForm form) throws Exception {
		// Null form values leave a column untouched through setIfGiven, so on update only the
		// submitted fields change, and on add the unset columns stay unset.
		if (sdUser != null) {
			// Given only a full name (v1 "name"), the user's name is that full name.
			boolean onlyFullName = form.getFirstName() == null && form.getLastName() == null && form.getFullName() != null && !form.getFullName().isEmpty();
			setIfGiven(sdUser, "FIRSTNAME", onlyFullName ? form.getFullName() : form.getFirstName());
			setIfGiven(sdUser, "LASTNAME", form.getLastName());
			setIfGiven(sdUser, "JOBTITLE", form.getJobTitle());
			setIfGiven(sdUser, "ISVIPUSER", form.getIsVipUser());
			// ISVIPUSER is never left null on an SDUser row passed here. A stored value is kept
			// when the form has none, and with neither a form value nor a stored value it becomes
			// false.
			if (sdUser.get("ISVIPUSER") == null) {
				sdUser.set("ISVIPUSER", Boolean.FALSE);
			}
		}
		if (contact != null) {
			setIfGiven(contact, "EMAILID", form.getEmail());
			setIfGiven(contact, "LANDLINE", form.getPhone());
		}
		// Returns the same data object it was given, so handleAddCI can pass the result straight
		// to add.
		return dataObject;
	}

	private static void setIfGiven(Row row, String column, Object value) {
		if (value != null) {
			row.set(column, value);
		}
	}

	/** The requester's department, site and the account of that site. */
	private void addSiteRows(DataObject dataObject, Long userId, MSPRequesterDefForm form) throws Exception {
		// The department value is a department id, parsed with Long.valueOf, so a non-numeric
		// string throws; an empty one adds no row.
		if (form.getDeptName() != null && form.getDeptName().length() > 0) {
			Row dept = new Row("UserDepartment");
			dept.set("USERID", userId);
			dept.set("DEPTID", Long.valueOf(form.getDeptName()));
			dataObject.addRow(dept);
		}
		// An empty site string adds neither a site row nor an account row.
		if (form.getSite() != null && form.getSite().length() > 0) {
			Row site = new Row("UserSiteMapping");
			site.set("USERID", userId);
			site.set("SITEID", Long.valueOf(form.getSite()));
			dataObject.addRow(site);
			// The account that owns the site, if any, is linked to the requester in the same data
			// object.
			Long accountId = AccountUtil.getInstance().getAccountForSite(Long.valueOf(form.getSite()));
			if (accountId != null) {
				Row account = new Row("RequesterAccountMapping");
				account.set("USERID", userId);
				account.set("ACCOUNTID", accountId);
				dataObject.addRow(account);
			}
		}
	}
}
