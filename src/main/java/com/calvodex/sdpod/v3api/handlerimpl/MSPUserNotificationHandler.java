/*
 * After the parent's scope, joins notification content to its account mappings and keeps only
 * content whose joined mapping id is null.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

public class MSPUserNotificationHandler extends UserNotificationHandler {

	public MSPUserNotificationHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public void applyEntityScope(final SelectQuery query) {
	 	super.applyEntityScope(query);
		final Join join = new Join("NotificationContent", "NotifyRulesAccountMapping", new String[] { "NOTIFICATIONCONTENTID" }, new String[] { "NOTIFICATIONID" }, 1);
    	query.addJoin(join);
    	 
        // Comparing NOTIFICATIONID EQUAL to null is merged with the existing criteria, leaving
        // content with no account mapping row.
        query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(),new Criteria(Column.getColumn("NotifyRulesAccountMapping","NOTIFICATIONID"),null,QueryConstants.EQUAL)));
    }

}
