/*
 * Builds the list query for the additional fields of the Account CI type. The custom view named in
 * the view configuration supplies the base query. That query is then limited to attribute rows
 * whose CITYPEID matches the edited Account CI type.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountAdditionalFieldListViewController extends SDTableRetrieverAction{

	private static Logger logger = Logger.getLogger(AccountAdditionalFieldListViewController.class.getName());
	
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
			DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		    Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig","CVNAME");
		    SelectQuery query = getSelectQuery(customViewId, viewCtx);
			String filterType = "Account";
			// The same "Account" value is kept as view state and used just below to resolve the CI
			// type id.
			viewCtx.setStateParameter("filterType", filterType);
			Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType(filterType));
			// comparator 0: equal
			Criteria crit = new Criteria(Column.getColumn("CITYPEATTRIBUTE", "CITYPEID"), ciTypeId, 0);
			query.setCriteria(crit);
			// The generated SQL is logged at INFO each time the query is built.
			logger.log(Level.INFO, "THE QUERYYYYYYYYYYCCCC =={0}", RelationalAPI.getInstance().getSelectSQL(query));
		    return query;
	}
}
