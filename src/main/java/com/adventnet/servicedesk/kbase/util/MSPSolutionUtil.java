/*
 * Removes super groups from a solution's user_group_mapping JSON array on the bean itself, keeping
 * every other entry in its original order.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/** Solutions of the MSP: the accounts' own super groups are not shown or taken as user groups. */
public class MSPSolutionUtil {

	/**
	 * Lazily created shared instance.
	 */
	private static MSPSolutionUtil instance = null;

	public synchronized static MSPSolutionUtil getInstance() {
		if (instance == null) {
			instance = new MSPSolutionUtil();
		}
		return instance;
	}

	/** Drops the super groups (UserGroupsAccMapping.ISSUPERGROUP) from user_group_mapping. */
	public void removeSuperGroupsFromJson(EntityBeanObject solution) throws Exception {
		JSONArray groups = solution.optJSONArray("user_group_mapping");
		// A solution without the array is left unchanged.
		if (groups == null) {
			return;
		}
		// All super group ids are read once before the loop, not once per entry.
		Vector superGroups = DBUtilities.getInstance().getResultVector("UserGroupsAccMapping", new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), Boolean.TRUE, QueryConstants.EQUAL), "USERGROUPID");
		JSONArray kept = new JSONArray();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.optJSONObject(i);
			// Entries that are not JSON objects are kept as they are. The id from optLong is boxed
			// to a Long, so it matches only Long values in the vector, and an object without an id
			// is checked as 0.
			if (group == null || !superGroups.contains(group.optLong("id"))) {
				kept.put(groups.get(i));
			}
		}
		// The filtered array replaces the original under the same key.
		solution.put("user_group_mapping", kept);
	}
}
