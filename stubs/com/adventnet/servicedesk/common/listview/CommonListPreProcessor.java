// Stand-in for the service-desk platform's CommonListPreProcessor: the hook that may change a list view's query before it runs.
package com.adventnet.servicedesk.common.listview;

import com.adventnet.ds.query.SelectQuery;

import javax.servlet.http.HttpServletRequest;

public class CommonListPreProcessor {

    private HttpServletRequest request;
    private String viewName;

    public void init(HttpServletRequest request, String viewName) {
        this.request = request;
        this.viewName = viewName;
    }

    /** The plain default: the query as given. */
    public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {
        return query;
    }

    public HttpServletRequest getServletRequest() {
        return request;
    }

    public String getViewName() {
        return viewName;
    }
}
