// Stand-in for the service-desk platform's ProjectHandler: a new project is mapped to the account of its site (ProjectAccMapping), a stored one's account is the first of those, and the users a project's fields may refer to are narrowed by ProjectUtil; a project added from a template takes the template's members (project_templates/<id>/members) that ProjectUtil keeps; the rest is DefaultEntityHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIExecutor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectHandler extends DefaultEntityHandler {
    public ProjectHandler(Entity entity) {
        super(entity);
    }

    /** The project's account is the account of its site, kept in its associated accounts. */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        JSONObject site = bean.optJSONObject("site");
        if (site != null && site.has("id") && bean.optJSONArray("associated_accounts") == null) {
            Long accountId = AccountUtil.getInstance().getAccountForSite(site.getLong("id"));
            if (accountId != null) {
                bean.put("associated_accounts", new JSONArray().put(new JSONObject().put("id", accountId)));
            }
        }
        return super.convertToDO(apiRequest);
    }

    /** A stored project's account is the first of its associated accounts. */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        JSONArray accounts = bean.optJSONArray("associated_accounts");
        if (bean.optJSONObject("account") == null && accounts != null && accounts.length() > 0) {
            bean.put("account", accounts.getJSONObject(0));
        }
        return bean;
    }

    @Override
    public APIResult processRequest(APIRequest apiRequest) throws Exception {
        APIResult result = super.processRequest(apiRequest);
        JSONObject template = apiRequest.operation == EntityOperation.ADD && apiRequest.convenienceOperationName == null && apiRequest.entityId != null
                ? apiRequest.inputData.getCurrentBeanObject().optJSONObject("template") : null;
        if (template != null && template.has("id")) {
            APIRequest members = APIExecutor.execute("/project_templates/" + template.get("id") + "/members", EntityOperation.GET, null, apiRequest.userId, true, null);
            JSONArray kept = ProjectUtil.getInstance().removeProjectTemplateBlockedUsers(members.er.getResultJSON(EntityOperation.GET).optJSONArray("members"));
            for (int i = 0; i < kept.length(); i++) {
                JSONObject member = new JSONObject().put("user", new JSONObject().put("id", kept.getJSONObject(i).getJSONObject("user").get("id")));
                APIExecutor.execute("/projects/" + apiRequest.entityId + "/members", EntityOperation.ADD, new JSONObject().put("project_member", member), apiRequest.userId, true, null);
            }
        }
        return result;
    }

    /** The users a project's field may refer to: as ProjectUtil narrows them (by the requesters' accounts). */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        Criteria narrowed = ProjectUtil.getInstance().getCriteriaForAllowedValues(crit, id, referringField, referEntData, apiRequest);
        if (narrowed != crit && narrowed != null && narrowed.toString().contains("RequesterAccountMapping") && referEnt.getTableName() != null
                && !referEnt.getJoinedTables().containsKey("RequesterAccountMapping")) {
            joins.add(new Join(referEnt.getTableName(), "RequesterAccountMapping", new String[]{referEnt.getPkColumn()}, new String[]{"USERID"}, Join.LEFT_JOIN));
        }
        return narrowed;
    }
}
