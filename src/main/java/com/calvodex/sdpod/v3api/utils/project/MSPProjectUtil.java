/*
 * Narrows the users offered for project fields to the customer account stored on the current
 * thread, and drops blocked users from project template member lists. getCriteriaForAllowedValues
 * starts from the parent class's criteria and, based on the field name, adds an account filter
 * through applyThreadLocalAccountBasedScopingForAllowedValues. That scoping reads
 * AccountThreadLocal, so the account must be set on the thread before these calls.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPProjectUtil extends ProjectUtil {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MSPProjectUtil mspProjectUtil;

    public static MSPProjectUtil getInstance(){
        if(mspProjectUtil == null)
            mspProjectUtil = new MSPProjectUtil();
        return mspProjectUtil;
    }

    @Override
    public Criteria getCriteriaForAllowedValues(
            Criteria cri, Long referringEntityId, Field referringField
            , Object refEntData, APIRequest apiRequest
    ) throws Exception {
        Criteria returnCri = super.getCriteriaForAllowedValues(cri, referringEntityId, referringField, refEntData, apiRequest);

        String referringFieldName = referringField.getName();

        // "owner" is checked first, so a name containing both words takes the owner path. Other
        // fields keep the parent's criteria unchanged.
        if(referringFieldName.contains("owner")){
            // return only users from threaded customer and it's parent (only for MSP)...
            returnCri = applyThreadLocalAccountBasedScopingForAllowedValues(returnCri, true);
        }else if(referringFieldName.contains("requester")){
            returnCri = applyThreadLocalAccountBasedScopingForAllowedValues(returnCri, false);
        }
        return returnCri;
    }

    public JSONArray removeProjectTemplateBlockedUsers(JSONArray templateRespArray) throws Exception {
        JSONArray validTemplateUsers = new JSONArray();
        for (int i = 0; i < templateRespArray.length(); i++) {
            JSONObject member = templateRespArray.getJSONObject(i);
            // Each member must hold a "user" object with a numeric "id", or the JSON getters
            // throw. Members that are kept stay in their original order.
            if (!HdUserAdminUtil.getInstance().isBlockedUser(
                    member.getJSONObject("user").getLong("id")
            )) validTemplateUsers.put(member);
        }
        return validTemplateUsers;
    }

    public Criteria applyThreadLocalAccountBasedScopingForAllowedValues(Criteria baseCriteria, boolean allowMSPUsers){
        Long threadLocalAccountID = AccountThreadLocal.getAccountId();
        // A missing or zero thread account adds no filter, so the base criteria are returned as
        // they are.
        if(threadLocalAccountID != null && !threadLocalAccountID.equals(0L)) {
            Long[] allowedAccounts;
            if(allowMSPUsers) {
                Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
                // With thread account 5 and MSP organization 1, the result is {5, 1}. When the
                // thread account is already 1, it is {1}, so the ID is not listed twice.
                allowedAccounts = mspAccountId.equals(threadLocalAccountID) ? new Long[]{mspAccountId} : new Long[]{threadLocalAccountID, mspAccountId};
            }else allowedAccounts = new Long[]{threadLocalAccountID};
            // 8: "in" comparator
            baseCriteria = APIFrameworkUtil.mergeCriteria(baseCriteria, new Criteria(
                    Column.getColumn("RequesterAccountMapping", "ACCOUNTID")
                    , allowedAccounts, 8));
        }
        return baseCriteria;
    }
}
