package com.calvodex.sdpod.v3api.listener;

import com.adventnet.mspdesk.task.AccountGroupUpdateTask;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.Map;

/**
 * MSPAccountGroupEntityListener:
 *
 * The following listener is to enable the AGUpdateTask to update the filter
 * criteria of the current dynamic Account Groups in the system which will be
 * invoked as dynamic Account Groups' information has changed.
 */

public class MSPAccountGroupEntityListener implements EntityListener{

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		// Only updates that change all_accounts or associated_accounts queue a refresh of the
		// group's accounts.
		if(event.request.operation.equals(EntityOperation.UPDATE)){
			Map<String,FieldDiff> differingValues = event.differingValues;
			if(differingValues.containsKey("all_accounts") || differingValues.containsKey("associated_accounts")){
				DataObject agUpdateDetailsDO =	addAGUpdateDetails(event.request.entityId,event.request.userId);
				enableAGUpdateTaskSchedule(agUpdateDetailsDO);
			}
		}
	}

    /**
     * This method is used to add details of the Account Group that is updated when the Dynamic Account Group rule changes
     * so that AGUpdateTask gets the Account Groups that needs to be updated when the task runs
     * @return          DataObject containing AGUpdateDetails row
     */
	private DataObject addAGUpdateDetails(Long aGId, Long userId) throws Exception{
		DataObject agUpdateDetailsDO=DataAccessUtil.getInstance().constructDataObject();
		Row row	=	new Row("AGUpdateDetails");
		row.set("GROUPID", aGId);
		row.set("INITIATOR", userId);
		row.set("INITIATION_TIME", System.currentTimeMillis());
		agUpdateDetailsDO.addRow(row);
		// The row is saved before scheduling so the task can read it; the returned object holds
		// the saved row.
		agUpdateDetailsDO=DataAccessUtil.getInstance().add(agUpdateDetailsDO);
		return agUpdateDetailsDO;
	}

    /**
     * This method enable the schedule of the task to run immediately to refresh the Account Groups for the rules modified in the Account Group
     */
	private void enableAGUpdateTaskSchedule(DataObject agUpdateDetailsDO)throws Exception
	{
		// Nothing is scheduled when the add returns null or an empty object.
		if(agUpdateDetailsDO!=null && !agUpdateDetailsDO.isEmpty()){
			ResourcesUtil resourcesUtil=ResourcesUtil.getInstance();
			Scheduler schedulerObj=resourcesUtil.getTaskEngine();
			// Runs the update task asynchronously on "CommonActivities" with the saved row as
			// input, so the request doesn't wait for the refresh.
			schedulerObj.executeAsynchronously(AccountGroupUpdateTask.class.getName(), 1L, null, null, -1, agUpdateDetailsDO, "CommonActivities");
		}
	}
}
