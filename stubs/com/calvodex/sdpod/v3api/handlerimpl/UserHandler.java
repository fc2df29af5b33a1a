// Stand-in for the service-desk platform's user handler (users, technicians, requesters): the steps of each operation are UserAPIUtil's hooks.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.ArrayList;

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
        if (apiRequest.operation == EntityOperation.ADD) {
            allowed = util.isAuthorizedForAdd(info);
        } else if (apiRequest.convenienceOperationName != null && apiRequest.operation != EntityOperation.GET) {
            // a user operation checks the users it acts on itself
            allowed = true;
        } else if (apiRequest.operation == EntityOperation.UPDATE) {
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

    /** The operations of the user entity (/users/<id>/<operation>, or on the ids given): handed to UserAPIUtil. */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        UserAPIUtil util = UserAPIUtil.getInstance();
        switch (apiRequest.convenienceOperationName) {
            case "approve":
                return util.approveUsers(apiRequest);
            case "move_to_spam":
                return util.moveToSpam(apiRequest);
            case "block_unblock":
                return util.blockUnblockRequester(apiRequest);
            case "dissociate":
                util.dissociatePortalUsers(apiRequest.entityId != null ? new Long[]{apiRequest.entityId} : apiRequest.inputData.getEntityIDs(), apiRequest);
                return new APIResult(apiRequest.er);
            case "associate_to_instance":
                return util.associateTechnicianToInstance(apiRequest);
            case "change_as_technician":
                return util.changeAsTechnician(apiRequest);
            case "change_as_user":
                return util.changeAsUser(apiRequest);
            default:
                return super.handleOperation(apiRequest);
        }
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return UserAPIUtil.getInstance().getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, joins, thisEntityData, apiRequest, entity);
    }

    /**
     * The keys each user offered to a field referring to users shows: UserAPIUtil's default keys for a technician's or a
     * requester's sign-in, less its excluded keys and, for a requester, less the personal information keys.
     */
    @Override
    protected String[] getFieldsForAllowedValues() {
        try {
            UserAPIUtil util = UserAPIUtil.getInstance();
            boolean technicianLogin = !"Requester".equals(com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserType());
            java.util.List<String> keys = util.getDefaultIncludedAPIKeys(technicianLogin);
            keys.removeAll(util.getDefaultExcludedAPIKeys(technicianLogin));
            if (!technicianLogin) {
                keys.removeAll(util.getPersonalInfoAPIKeyList());
            }
            return keys.toArray(new String[0]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
        Object mail = bean.getId() == null ? null : com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserEMailID(bean.getId());
        bean.put("email_id", mail == null ? JSONObject.NULL : mail);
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
