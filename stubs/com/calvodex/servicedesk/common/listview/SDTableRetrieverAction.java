// Stand-in for the service-desk platform's SDTableRetrieverAction: the base list-view controller, building a view's query from the list-view registry.
package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.view.web.ListViewAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

public class SDTableRetrieverAction {

    /** The query of the view's custom view (ACTableViewConfig.CVNAME). */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        return getSelectQuery(tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME"), viewCtx);
    }

    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        return ListViewAction.getSelectQuery(String.valueOf(customViewId));
    }
}
