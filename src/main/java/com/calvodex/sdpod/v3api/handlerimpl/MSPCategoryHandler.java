/*
 * Routes each category-handler step through the MSPAGMappingUtil chosen by entity name: account
 * mappings on add and edit, template scope on search, template authorization, account-field search
 * criteria, and hiding entities with no account configured. A GET on the technician field gains an
 * UNAPPROVED status condition for users with ModifyUnapprovedRequester. Partial bean objects are
 * served from an LRU cache.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MSPCategoryHandler extends CategoryHandler {
	/**
	 * This field is set by the constructor, so each instance holds the util of the entity it was
	 * constructed for.
	 */
	private MSPAGMappingUtil mspCategoryUtil = null;
	public MSPCategoryHandler(Entity entity) {
		super(entity);
		mspCategoryUtil = MSPAGMappingUtil.getInstance(entity.getName());
	}
	
	/**
	 * The parent builds the DataObject first and the util then adjusts its account mappings.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {	//CREATE
		return mspCategoryUtil.handleTempAccMappingInAddOrEdit(apiRequest, super.convertToDO(apiRequest));
	}
	
	/**
	 * The parent updates dobj in place before the util runs, so the util works on the already
	 * edited data.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {	//EDIT
		super.updateDOForEdit(apiRequest, dobj);
		mspCategoryUtil.handleTempAccMappingInAddOrEdit(apiRequest, dobj);
	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		return mspCategoryUtil.mergeTemplateScopeCriteria(super.getSearchCriteria(input,sq));
	}
	
	/**
	 * The util check runs first and short-circuits, so the parent's check is skipped when it
	 * fails.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
	return mspCategoryUtil.isAuthorizedForTemplate(info, eob, apiRequest) && super.isAuthorized(info, definedRoles, eob, apiRequest); 
	}
	
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		return mspCategoryUtil.getSerchCriteriaForAccField(super.getCriteriaForField(field, val, comparator), field, val, comparator);
	}

	/**
	 * When a GET on the technician field comes from a user holding ModifyUnapprovedRequester, a
	 * criteria on SDUser STATUS with UNAPPROVED is merged into the parent's result.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		if("technician".equals(referringField.getName()) && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyUnapprovedRequester") && apiRequest.operation.equals(EntityOperation.GET)) {
			returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", 1));
		}
		return returnCrit;
	}
	
	/**
	 * The incoming criteria passes through hideEntitiesWithoutAccountConfigured before the parent
	 * sees it.
	 */
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField,
			Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception {
		return super.getBaseCriteriaForAllowedValues(mspCategoryUtil.hideEntitiesWithoutAccountConfigured(crit), referringEntity, referringField,  referringEntityId,  thisEntityData, currentValueInDB,  joins,  apiRequest);
	}

	/**
	 * The cache key is the entity's cache key plus _MAP, with the id as the entry. On a miss the
	 * method loads the record and returns null if the record is missing or empty. Otherwise it
	 * fills each non-dummy partial field with the first value of its column and caches the bean
	 * together with all the entity's tables. Callers get the clone rather than the cached
	 * instance.
	 */
	public EntityBeanObject getPartialData(Long id) throws Exception {
		String LRUCacheKey=this.entity.getCacheKey()+"_MAP";
		EntityBeanObject beanObj = (EntityBeanObject)CacheUtil.getFromLRUCache(LRUCacheKey, id);
		if(beanObj==null) {
			DataObject dataObject = getEntityDO(id);
			EntityFields.getIdentifierField(this.entity);
			if(dataObject==null || dataObject.isEmpty()) {
				return null;
			}
			List<Field> partialFields = EntityFields.getPartialFields(this.entity);
			beanObj = this.entity.getNewBeanObject();
			beanObj.setPartialObject(true);
			for(Field field: partialFields) {
				if(field.isDummyColumn()) {
					continue;
				}
				Object value =dataObject.getFirstValue(field.getTableName(), field.getColumnName());
				putInPartialObject(beanObj, field.getName(), value);
			}
			CacheUtil.addToLRUCache(LRUCacheKey, id, beanObj, this.entity.getAllTables());
		}
		return (EntityBeanObject) beanObj.clone();
	}	
}
