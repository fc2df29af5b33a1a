/*
 * Extends the announcement handler for MSP use by routing add, edit, search and authorization
 * through the shared MSPAnnouncementUtil. These steps handle temporary account mappings,
 * template-scope search criteria and template authorization, each combined with the parent's
 * result. For the "user_groups" field the allowed values are further limited on
 * UserGroupsAccMapping.ISSUPERGROUP. Entity lookups that come back without an Announcement table
 * yield a fresh DataObject instead.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPAnnouncementUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAnnouncementHandler extends AnnouncementHandler {

    /**
     * Obtained once when the class loads and shared by every handler instance.
     */
    private static MSPAnnouncementUtil mspAnnouncementUtil = MSPAnnouncementUtil.getInstance();
    
    private static Logger logger = Logger.getLogger(MSPAnnouncementHandler.class.getName());
    

    public MSPAnnouncementHandler(Entity entity) {
		super(entity);
	}

	@Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The parent builds the DataObject first; the util then processes temporary account
        // mappings on it and its return value is the result.
        return mspAnnouncementUtil.handleTempAccMappingInAddOrEdit(apiRequest,super.convertToDO(apiRequest));
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // The parent edit runs before the mapping step, and the util's return value is ignored, so
        // its changes must be made in place.
        super.updateDOForEdit(apiRequest, dobj);
        mspAnnouncementUtil.handleTempAccMappingInAddOrEdit(apiRequest, dobj);
        
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        // Template scope is merged onto the parent's search criteria rather than replacing them.
        return mspAnnouncementUtil.mergeTemplateScopeCriteria(super.getSearchCriteria(input, sq));
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
            throws Exception {
        // The template check short-circuits, so the parent's role check runs only if it passes.
        return mspAnnouncementUtil.isAuthorizedForTemplate(info, eob, apiRequest) && super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
                                                                 Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // Only "user_groups" reaches the parent here; for every other field the base criteria come
        // back untouched, without the parent's changes.
        if("user_groups".equals(referringField.getName())) {
            baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
            Criteria crit = new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), true, 1);
            // The parent may return null, in which case the ISSUPERGROUP criterion is used on its
            // own instead of being ANDed.
            if (baseCrit != null) {
                baseCrit = baseCrit.and(crit);
            }
            else {
                baseCrit = crit;
            }
        }
        return baseCrit;
    }
    
    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        DataObject dobj = super.getEntityDO(id);
        // If the parent's DataObject has no Announcement table, for example when no announcement
        // matches the id, a newly constructed DataObject is returned in its place.
        if (!dobj.containsTable("Announcement")) {
            dobj = DataAccessUtil.getInstance().constructDataObject();
        }
        return dobj;
    }
}
