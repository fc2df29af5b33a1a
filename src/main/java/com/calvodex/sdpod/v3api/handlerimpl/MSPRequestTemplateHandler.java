/*
 * Adds account-group scoping to request templates through a mapping util chosen by entity name.
 * Listing stores the account in a thread local before merging scope criteria. Authorization needs
 * both the util's template check and the base check. Allowed-values criteria hide entities that
 * have no account configured. getPartialData serves partial beans from an LRU cache and fills it
 * from the database on a miss.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPRequestTemplateHandler extends RequestTemplateHandler {	
	private static Logger logger = Logger.getLogger(MSPRequestTemplateHandler.class.getName());
	/**
	 * Static but reassigned in every constructor, so all instances use the util for the entity
	 * name of the most recently constructed handler.
	 */
	private static MSPAGMappingUtil mspRequestTemplateUtil = null;
	public MSPRequestTemplateHandler(Entity entity) {
		super(entity);
		// Chooses the util by this handler's entity name.
		mspRequestTemplateUtil = MSPAGMappingUtil.getInstance(entity.getName());
	}
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		// The account must be set before the scope criteria are merged on the next line.
		mspRequestTemplateUtil.setListInfoAccountInThreadLocal(input);
		return mspRequestTemplateUtil.mergeTemplateScopeCriteria(super.getSearchCriteria(input, sq));
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
		// Short-circuits, so a failed template check returns false without running the base
		// authorization.
		return mspRequestTemplateUtil.isAuthorizedForTemplate(info, eob, apiRequest) && super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// The util filters the incoming criteria first, and the filtered criteria are what the
		// base method builds on.
		return super.getBaseCriteriaForAllowedValues(mspRequestTemplateUtil.hideEntitiesWithoutAccountConfigured(crit), referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
	}	
	
	public EntityBeanObject getPartialData(Long id) throws Exception {
		// The cache key is the entity's cache key plus "_MAP", and the id selects the entry within
		// it.
		String LRUCacheKey = this.entity.getCacheKey() + "_MAP";
		EntityBeanObject beanObj = (EntityBeanObject) CacheUtil.getFromLRUCache(LRUCacheKey, id);
		if(beanObj == null) {
			DataObject dataObject = getEntityDO(id);
			EntityFields.getIdentifierField(this.entity);
			// A missing or empty record returns null and caches nothing, so the next call queries
			// again.
			if(dataObject == null || dataObject.isEmpty()) {
			    return null;
			}
			List<Field> partialFields = EntityFields.getPartialFields(this.entity);
			beanObj = this.entity.getNewBeanObject();
			beanObj.setPartialObject(true);
			for (Field field : partialFields) {
				// Dummy columns have no stored value, so they are left out of the partial bean.
				if(field.isDummyColumn()) {
					continue;
				}
				// Takes only the first value of the field's table and column, even when the data
				// object holds several rows.
				Object value = dataObject.getFirstValue(field.getTableName(), field.getColumnName());	
				putInPartialObject(beanObj, field.getName(), value);
			}
			// The entry is stored together with all of the entity's tables; a cached hit skips
			// everything above.
			CacheUtil.addToLRUCache(LRUCacheKey, id, beanObj, this.entity.getAllTables());
		}
		// hand out a copy so callers cannot alter the cached bean
		return (EntityBeanObject) beanObj.clone();
	}	
}
