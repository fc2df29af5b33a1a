/*
 * Adds account scoping to projects. GET requests whose path contains "projects/account" are
 * allowed whatever the parent decides. Select queries get extra project scope SQL after the
 * parent's scoping. History filtering takes an "account" search criterion out of the list info. It
 * then restricts history rows to projects mapped to those accounts through a subquery on
 * ProjectAccMapping.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPProjectHandler extends com.calvodex.sdpod.v3api.handlerimpl.ProjectHandler
{
    public MSPProjectHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray userGroups,EntityBeanObject entity, APIRequest request) throws Exception
    {
        // The parent check always runs; its answer is only overridden for the account-project GET
        // path.
        boolean isUserAuthorized = super.isAuthorized(info, userGroups, entity, request);
        if(info.originalEntityOperation == EntityOperation.GET && request.reqPath != null && request.reqPath.contains("projects/account")){
            isUserAuthorized = true;
        }
        return isUserAuthorized;
    }
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery baseQuery, APIRequest request) throws Exception
    {
        super.applyScopingRulesForSelectQuery(baseQuery, request);
        // The "0" argument is passed to the scope utility as it stands.
        MSPDeskUtil.getInstance().modifyProjectScopeSQL(baseQuery,"0");
    }

    @Override
    public Criteria getHistoryFilterCriteria(ListInfo listInfo, Long baseEntityID, NavigationInfo navigationData) throws Exception {
        ArrayList filterAccounts = new ArrayList();
        // The search criteria are read from the list info JSON only when a search rule is present.
        if(listInfo.getSearchRule() != null) {
            JSONArray searchCritArr = listInfo.getListInfo().getJSONArray("search_criteria");
            for(int index=0,criLength=searchCritArr.length();index<criLength;index++){
                JSONObject searchCriteria = searchCritArr.getJSONObject(index);
                if("account".equals(searchCriteria.getString("field"))){
                    // Values are copied one by one into an untyped list, so mixed value types are
                    // kept as they are.
                    searchCriteria.getJSONArray("values").forEach(filterAccounts::add);
                    // The criterion is removed from the list info's own JSON array before the
                    // parent runs, so the parent never sees an "account" field. Only the first
                    // such criterion is taken; breaking right after the removal keeps the loop
                    // index valid.
                    searchCritArr.remove(index);
                    break;
                }
            }
        }
        // The parent builds its criteria from the list info after the account criterion has been
        // taken out.
        Criteria criteria = super.getHistoryFilterCriteria(listInfo,baseEntityID,navigationData);
        // With account values [11, 12], the subquery selects PROJECTID from ProjectAccMapping with
        // ACCOUNTID compared against [11, 12]. ProjectHistory.PROJECTID is then matched against
        // that subquery and merged with the parent criteria.
        if(filterAccounts.size()>0) {
            SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("ProjectAccMapping"));
            subQuery.addSelectColumn(Column.getColumn("ProjectAccMapping","PROJECTID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("ProjectAccMapping","ACCOUNTID"),filterAccounts.toArray(),8));
            criteria = APIFrameworkUtil.mergeCriteria(criteria,new Criteria(Column.getColumn("ProjectHistory","PROJECTID"),new DerivedColumn("PROJECTID",subQuery),8));
        }
        return criteria;
    }
}
