/*
 * Adds account handling to project templates through one shared MSPProjectTemplateUtil. Add and
 * edit let the parent build or update the data object, and the utility then applies the request's
 * template-account mapping. List searches store the account in a thread-local and wrap the
 * parent's criteria with template scope criteria. Authorization needs both checks. Allowed-value
 * lookups hide entities without a configured account before the parent builds its base criteria.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;

import java.util.ArrayList;

import org.json.JSONArray;

public class MSPProjectTemplateHandler extends ProjectTemplateHandler
{
    /**
     * A single static instance, shared by every handler instance and thread.
     */
    private static MSPProjectTemplateUtil mspProjectTemplateUtil = MSPProjectTemplateUtil.getInstance();

    public MSPProjectTemplateHandler (Entity entity)
    {
        super(entity);
    }

    @Override
    protected DataObject convertToDO (APIRequest request) throws Exception
    {
        // On add, the data object the utility returns replaces the one the parent built.
        return mspProjectTemplateUtil.handleTempAccMappingInAddOrEdit(request, super.convertToDO(request));
    }

    @Override
    protected void updateDOForEdit (APIRequest request, DataObject dobj)
            throws Exception
    {
        super.updateDOForEdit(request, dobj);
        // The utility's return value is discarded, so on edit only changes it makes to dobj in
        // place take effect.
        mspProjectTemplateUtil.handleTempAccMappingInAddOrEdit(request, dobj);
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo listInfo, SelectQuery baseQuery) throws Exception
    {
        // The account is stored before the parent's search criteria are built and the scope
        // criteria are merged.
        mspProjectTemplateUtil.setListInfoAccountInThreadLocal(listInfo);
        return mspProjectTemplateUtil.mergeTemplateScopeCriteria(super.getSearchCriteria(listInfo, baseQuery));
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray userGroups, EntityBeanObject entity, APIRequest request) throws Exception{
        // The template check runs first and short-circuits past the parent check when it fails.
        return mspProjectTemplateUtil.isAuthorizedForTemplate(info, entity, request) && super.isAuthorized(info, userGroups, entity, request);
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joinTables, APIRequest request) throws Exception
    {
        // The filtering happens before the parent call, so the parent builds on criteria that
        // already hide entities without an account configured.
        return super.getBaseCriteriaForAllowedValues(mspProjectTemplateUtil.hideEntitiesWithoutAccountConfigured(crit),referringEntity,referringField,referringEntityId,thisEntityData,currentValueInDB,joinTables,request);
    }
}
