/*
 * Adjusts a request's per-field update JSON before the parent's validation runs, which always
 * follows. A contract given by name is resolved to an active contract id of the request's current
 * account. A change of account prunes linked assets that would no longer fit the new account.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSPRequestFieldUpdateActionDispatcher extends RequestFieldUpdateActionDispatcher {

	public MSPRequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		super(workFlowExecutionIO, actionDetail);
	}

	public MSPRequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String actionName, JSONObject inputJSONFromScript) throws JSONException {
		super(workFlowExecutionIO, actionName, inputJSONFromScript);
	}

	@Override
	protected EntityBeanObject validateAndPreProcessJSONForField(EntityDOHolder entityDOHolder, Entity entityOfUpdateField, Field field, EntityBeanObject updateJSONForField, EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception {
		if(field != null) {
			if("accountcontract".equals(field.getName())) {
				// The existing clone is read for the old contract and account, so the lookup uses
				// the account before this update.
				Long oldContractId = ((MSPWorkOrder)existingEntityBeanObjectClone).getAccountcontractID();

				if(!updateJSONForField.isNull("accountcontract")) {

					JSONObject contractJSON = updateJSONForField.getJSONObject("accountcontract");
					if(!contractJSON.isNull("name")){
						String contractName = contractJSON.getString("name");
						Long accountId = ((MSPWorkOrder)existingEntityBeanObjectClone).getAccountID();
						if(accountId != null) {
							Long contractId =  MSPBillingUtil.getInstance().getActiveContractId(accountId, contractName);
							// An unknown name, or the same contract the request already has,
							// leaves the update JSON untouched.
							if(contractId != null && !contractId.equals(oldContractId)) {
								// An existing contract is replaced only when the action's override
								// flag is set; otherwise only an empty contract is filled.
								if(fieldUpdateActionDetail.isOverride || oldContractId == null) {
									((MSPWorkOrder)updateJSONForField).setAccountcontractID(contractId);
								}
							}
						}
					}
				}
			} else if("account".equals(field.getName())){
				// Asset pruning runs only while the Assets module is enabled.
				if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){

					MSPWorkOrder originalBean = (MSPWorkOrder) existingEntityBeanObjectClone;
					final JSONArray assets = originalBean.getAssets();

					if(assets != null && !assets.isEmpty()){
						MSPWorkOrder updateBean = (MSPWorkOrder) updateJSONForField;
						Long updateToAccount = updateBean.getAccountID();
						final ArrayList<Long> assetsToRemove = new ArrayList<>();
						final int originalNumberOfAssets = assets.length();
						for(int i=0; i<originalNumberOfAssets; i++){
							final JSONObject asset = assets.getJSONObject(i);
							Long assetId = asset.getLong("id");
							Long assetAccount = MSPDeskUtil.getInstance().getAssetAccountID(assetId);
							// First pass: every asset whose owning account differs from the target
							// account is marked for removal.
							if(!updateToAccount.equals(assetAccount)){
								assetsToRemove.add(assetId);
							}
						}

						// Assets shared with the target account are taken back off the removal
						// list.
						final Vector<Long> sharedAssets = MSPDeskUtil.getInstance().getSharedAssets(updateToAccount, null, assetsToRemove.toArray());
						for(Long sharedAsset : sharedAssets){
							assetsToRemove.remove(sharedAsset);
						}

						final Long requesterId = originalBean.getRequesterID();
						final Hashtable userAssets = MSPAssetUtil.getInstance().getAssetsByUser(requesterId);
						if(!userAssets.isEmpty()){
							final Set userAssetIds = userAssets.keySet();
							for(Object userAssetId : userAssetIds){
								// Assets held by the requester are kept even when they belong to
								// another account.
								assetsToRemove.remove((Long) userAssetId);
							}
						}

						if(!assetsToRemove.isEmpty()){
							final int numberOfAssetsToRemove = assetsToRemove.size();
							// When every asset is removed, an empty array is set. Otherwise
							// survivors keep their original order, e.g. 3 assets with 1 removed
							// leaves the other 2.
							if(numberOfAssetsToRemove == originalNumberOfAssets){
								updateBean.setAssets(new JSONArray());
							} else {
								JSONArray validatedAssets = new JSONArray();
								for(int i=0; i<originalNumberOfAssets; i++){
									final JSONObject asset = assets.getJSONObject(i);
									if(!assetsToRemove.contains(asset.getLong("id"))){
										validatedAssets.put(asset);
									}
								}
								updateBean.setAssets(validatedAssets);
							}
						}
					}
				}
			}
		}
		// The parent's validation always runs on the possibly modified update bean.
		return super.validateAndPreProcessJSONForField(entityDOHolder, entityOfUpdateField, field, updateJSONForField, finalEntityJSONToUpdate, existingEntityBeanObjectClone);
	}
	
	
}
