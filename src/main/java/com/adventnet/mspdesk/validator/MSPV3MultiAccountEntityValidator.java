/*
 * Decides whether a base field on an entity agrees with the entity's single associated account.
 * The field name comes from the validation JSON, and its "validator" object names the account-list
 * field and the all-accounts flag field. The check applies only when the user supplied the base
 * field with a non-null value; otherwise validation passes.
 */
package com.adventnet.mspdesk.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPV3MultiAccountEntityValidator implements MSPV3ValidatorInterface {
	private static Logger logger = Logger.getLogger(MSPV3MultiAccountEntityValidator.class.getName());

	@Override
	public boolean validate(JSONObject validationJSON, Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		
		String baseField = (String) validationJSON.optString("field");
		Object baseFieldObj = currentBean.opt(baseField);		
		
		if(currentBean.isUserGivenField(baseField) && baseFieldObj != null && !JSONObject.NULL.equals(baseFieldObj)) {
			JSONObject validatorJSON = validationJSON.getJSONObject("validator");
			String accountFieldName = validatorJSON.getString("accountFieldName");
			String isAllAccountsFieldName = validatorJSON.getString("allAccountsFieldName");			

			boolean isAllAccounts = currentBean.optBoolean(isAllAccountsFieldName);
			JSONArray associatedAccounts = currentBean.getJSONArray(accountFieldName);
			// Passes only when the entity is limited to exactly one account. Setting the
			// all-accounts flag, or giving zero or several accounts, fails. Example: base site id
			// 7 maps to account 3 and the account list is [{id:3}], so the result is true.
			if(!isAllAccounts && associatedAccounts.length() == 1) {
				Long baseFieldValue = ((JSONObject)baseFieldObj).getLong("id");
				Long accountID = null;
				Long associatedAccountID = ((JSONObject)associatedAccounts.get(0)).getLong("id"); 
				// Only "site" has a case here. For any other base field, accountID stays null, so
				// the equals check below is false and the method returns false.
				switch(baseField) {
				case "site":
					Map siteAccountMap = AccountUtil.getInstance().getSiteAccountMap();
					accountID = (Long) siteAccountMap.get(baseFieldValue);
				}
				if(associatedAccountID.equals(accountID)) {
					return true;
				}
			}
			return false;
		}
		
		return true;
	}
}
