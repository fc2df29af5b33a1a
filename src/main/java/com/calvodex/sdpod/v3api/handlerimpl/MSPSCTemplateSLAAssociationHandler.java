/*
 * Adds MSP template-to-account mapping to service catalog template SLA associations through one
 * MSPSCSLAAssociationUtil. Add and edit both let the parent build or update the DataObject first
 * and then pass it through handleTempAccMappingInAddOrEdit; searches merge the template scope into
 * the parent criteria, and authorization needs both the util's template check and the parent's.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.mspdesk.util.MSPSCSLAAssociationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class MSPSCTemplateSLAAssociationHandler extends SCTemplateSLAAssociationHandler
{
	/**
	 * Static, so it is shared by all instances and reassigned from the entity of whichever
	 * instance was constructed last.
	 */
	private static MSPSCSLAAssociationUtil mspSLATempAssociateUtil = null;
	
	public MSPSCTemplateSLAAssociationHandler(Entity entity) 
	{
		super(entity);
		mspSLATempAssociateUtil = MSPSCSLAAssociationUtil.getInstance(entity);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception 
	{
		return mspSLATempAssociateUtil.handleTempAccMappingInAddOrEdit(apiRequest, super.convertToDO(apiRequest));
	}
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception 
	{
		return mspSLATempAssociateUtil.mergeTemplateScopeCriteria(super.getSearchCriteria(input, sq));
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The template check runs first, and the inherited check is called only when it passes.
		return mspSLATempAssociateUtil.isAuthorizedForTemplate(info, eob, apiRequest) && super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		// Mapping runs after the inherited edit update, on the same dobj.
		mspSLATempAssociateUtil.handleTempAccMappingInAddOrEdit(apiRequest, dobj);
	}

	/**
	 * Loads all records of the entity with the entity scope applied, sorted by name.
	 */
	protected DataObject getFromCacheOrEntity() throws Exception {
		String personalityName = entity.getPersonalityName();
		Criteria crit = null;
		List<String> allTables = entity.getAllTables();
		List allTables1 = new ArrayList();
		SelectQuery sq = null;
		// crit stays null, so the query carries no filter beyond the entity scope added
		// afterwards.
		if(personalityName != null) {
			sq = QueryConstructor.getForPersonality(personalityName, crit);
		}
		else {
			allTables1.addAll(allTables);
			// Every table is left-joined, so records with no matching rows in the secondary tables
			// are still returned.
			boolean[] isLeftJoins = new boolean[allTables1.size()];
			Arrays.fill(isLeftJoins, true);
			sq = QueryConstructor.get(allTables1, isLeftJoins, crit);
		}
		applyEntityScope(sq);
		
		Field nameField = EntityFields.getFieldByName(entity, "name");
		// Sorting is by ascending name, and only when name maps to a real column.
		if(nameField != null && !nameField.isDummyColumn()) {
			sq.addSortColumn(new SortColumn(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), true));
		}
		DataObject dobj = ResourcesUtil.getInstance().get(sq);
		return dobj;
	}
}
