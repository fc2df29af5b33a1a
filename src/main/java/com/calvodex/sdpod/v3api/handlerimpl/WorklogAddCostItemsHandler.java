/*
 * Handles worklog additional cost items so that their history is recorded on the grandparent
 * entity, the one above the worklog, tagged with the worklog and item ids. addHistoryForOperation
 * only computes diffs. propagateHistoryToParent writes history through the grandparent's handler.
 * Access is limited to technicians.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorklogAddCostItemsHandler extends DefaultEntityHandler
{

    public WorklogAddCostItemsHandler(Entity entity)
    {
        super(entity);
    }

    /**
     * Acts only when the grandparent entity needs both its own history and sub-entity history. Add
     * and delete go through addHistoryForChildOperation, carrying the reference in the partial
     * bean. Any other operation appends a FieldDiff and uses addHistoryForChildUpdate.
     */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String,Long> entityIDMap,JSONObject additionalInfo) throws Exception
    { 
	    if(info != null && info.getGrandParentInfo().getParentEntity() != null && info.getGrandParentInfo().getParentEntity().isHistoryNeeded() 
	    && info.getGrandParentInfo().getParentEntity().isSubEntityHistoryNeeded())
	    {
	        // Builds a new map before adding this entity's id, so the caller's map is left
	        // unchanged.
	        if(!entityIDMap.containsKey(entity)){
                Map tmp = new LinkedHashMap();
                tmp.putAll(entityIDMap);
                entityIDMap = tmp;
                entityIDMap.put(entity.getName(), (Long) id);
            }
            APIHandler handler = info.getGrandParentInfo().getParentEntity().getHandlerInstance();
            // For example, worklog 12 and item 7 give "WorklogId: 12
            // WorklogAdditionalCostItemId:7".
            String description = "WorklogId: "+ info.getParentId().toString() + " WorklogAdditionalCostItemId:" + id.toString() ;
	        if(operation.equals("add") || operation.equals("delete")){
                // If the grandparent handler is not of the expected type, nothing is recorded.
                if(handler instanceof DefaultEntityHandler){
	            	partialObj.putOpt("InternalReference", description);
	                ((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getGrandParentInfo().getParentId(), entity, entity.getName() + "_" + operation, desc, partialObj, childDO, entityIDMap);
                }
	        } else{
                if(handler instanceof PreDefaultEntityHandler){
                    // The reference is appended to the caller's diff list, so it travels with the
                    // other diffs passed on.
                    historyDiffValues.add(new FieldDiff("InternalReference", "", description));
                    ((PreDefaultEntityHandler)handler).addHistoryForChildUpdate(info.getGrandParentInfo().getParentId(), 
                        entity, entity.getName() + "_" + operation, desc, historyDiffValues, childDO, entityIDMap,null);
                }
            }
	    }
    }

    /**
     * Returns null for delete, or when the grandparent does not need history. Otherwise returns
     * the column diffs between the old and new data objects, extended by getDiffForHtmlField.
     */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        Long accId = APIContext.getLoggedInUserId();
        String historyTable = entity.getHistoryTable();
        String historyDiffFields = entity.getHistoryDiffTable();
        List<FieldDiff> historyDiffValues = null;    
        if(!operation.equals("delete") && info != null && info.getGrandParentInfo().getParentEntity().isHistoryNeeded())
	    {
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
	    }
	    return historyDiffValues;
    }
    
    /**
     * Dynamic fields use their display value. Other fields capitalise only the first letter, so
     * WORKHOURS becomes Workhours.
     */
    public String getColumnNameForHistoryDiff(Field field)
    {
		if(field.isDynamicField())
		{
			return field.getDisplayValue();
		}
		String columnName = field.getColumnName();
		columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
		return columnName;
	}
	
	/**
	 * Non-technicians are refused before any role check runs; technicians still pass through the
	 * parent's checks.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
   	{		
			if(!ServiceDeskUtil.getInstance().isTechnician())
			{
				return false;
			}
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
    
}
