/*
 * Adds account mapping to problem templates through one shared template utility bound to
 * "problem_template". On add and on edit, the parent builds or updates the data object first and
 * the utility then applies the request's template-account mapping. List searches store the list
 * info's account in a thread-local and wrap the parent's search criteria with template scope
 * criteria. Authorization needs both the template check and the parent check to pass.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPCommonTemplateUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class MSPProblemTemplateHandler extends ProblemTemplateHandler
{
    /**
     * A single static instance, shared by every handler instance and thread.
     */
    private static MSPCommonTemplateUtil mspCommonTemplateUtil = MSPCommonTemplateUtil.getInstance("problem_template");

    public MSPProblemTemplateHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO (APIRequest apiRequest) throws Exception
    {

        // On add, the data object the utility returns is the one used, not the one the parent
        // built.
        return mspCommonTemplateUtil.handleTempAccMappingInAddOrEdit(apiRequest, super.convertToDO(apiRequest));
    }

    @Override
    public void updateDOForEdit (APIRequest apiRequest, DataObject dobj)
            throws Exception
    {
        super.updateDOForEdit(apiRequest, dobj);
        // The utility's return value is discarded here, so only changes it makes to dobj itself
        // take effect on edit.
        mspCommonTemplateUtil.handleTempAccMappingInAddOrEdit(apiRequest, dobj);
    }

    @Override
    protected Criteria getSearchCriteria (ListInfo listInfo, SelectQuery query) throws Exception
    {
        // The account is stored before the parent builds the search criteria and before the scope
        // criteria are merged.
        mspCommonTemplateUtil.setListInfoAccountInThreadLocal(listInfo);
        return mspCommonTemplateUtil.mergeTemplateScopeCriteria(super.getSearchCriteria(listInfo, query));
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray userGroups, EntityBeanObject entity, APIRequest request) throws Exception{
        // The template check runs first and short-circuits, so the parent is never asked when it
        // fails.
        return mspCommonTemplateUtil.isAuthorizedForTemplate(info, entity, request) && super.isAuthorized(info, userGroups, entity, request);
    }

}
