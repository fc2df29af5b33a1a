// Stand-in for the service-desk platform's user handler (users, technicians, requesters): the steps of each operation are UserAPIUtil's hooks.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserHandler extends DefaultEntityHandler {
    public UserHandler(Entity entity) {
        super(entity);
    }

    private boolean isTechnician() {
        return "technician".equals(entity.getName());
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        UserAPIUtil util = UserAPIUtil.getInstance();
        boolean allowed;
        if (apiRequest.operation == EntityOperation.UPDATE) {
            allowed = util.isAuthorizedForUpdate(eob, apiRequest.userId, info, apiRequest);
        } else if (apiRequest.operation == EntityOperation.DELETE) {
            allowed = util.isAuthorizedForDelete(info, apiRequest.entityId, entity);
        } else if (apiRequest.operation == EntityOperation.GET && eob != null) {
            allowed = util.isAuthorizedForCommonGet(eob, entity, apiRequest.convenienceOperationName);
        } else {
            allowed = true;
        }
        return allowed && super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        UserAPIUtil.getInstance().userAddHandler(dobj, apiRequest, entity);
        if (isTechnician()) {
            UserAPIUtil.getInstance().technicianAddHandler(dobj, apiRequest);
        }
        return dobj;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        UserAPIUtil.getInstance().userUpdateHandler(apiRequest, dobj, entity);
        if (isTechnician()) {
            UserAPIUtil.getInstance().technicianUpdateHandler(dobj, apiRequest);
        }
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        UserAPIUtil.getInstance().deleteUser(entityDO, apiRequest, entity);
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        APIRequest apiRequest = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
        return UserAPIUtil.getInstance().getCriteriaForGetList(sq, input, apiRequest == null ? null : apiRequest.navigationInfo, super.getSearchCriteria(input, sq), entity);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        UserAPIUtil.getInstance().applyScopingRulesForSelectQuery(query, entity, apiRequest);
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        UserAPIUtil.getInstance().transformEntityJSONForGet(apiRequest, bean, entity, apiRequest.inputData == null ? null : apiRequest.inputData.listInfoObj);
        return bean;
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject meta = super.getMetaInfoFor(apiRequest);
        UserAPIUtil.getInstance().modifyMetaInfo(meta, entity.getName(), apiRequest);
        return meta;
    }
}
