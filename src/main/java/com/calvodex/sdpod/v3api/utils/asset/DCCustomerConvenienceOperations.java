/*
 * Maps each dcassociation convenience-operation URL suffix to the one EntityOperation it allows.
 * The five count operations accept only GET, and _add_account_mapping accepts only ADD.
 * getOperation resolves a suffix through a lookup map built once from values(), and returns null
 * for an unknown suffix or a disallowed operation.
 */
package com.calvodex.sdpod.v3api.utils.asset;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum DCCustomerConvenienceOperations {
	

	GET_ALL_COUNT("_get_all_count")
	{
		@Override
		public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
			return ((entityOperation == EntityOperation.GET));
		}
	},
	
	GET_UNMAPPED_ACCOUNTS("_get_unmapped_accounts") 
   {
   	@Override
   	public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
   		return ((entityOperation == EntityOperation.GET));
   	}
   },
   
   GET_MAPPED_ACCOUNTS("_get_mapped_accounts") 
   {
   	@Override
   	public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
   		return ((entityOperation == EntityOperation.GET));
   	}
   },
   GET_TOTAL_ACCOUNTS("_get_total_accounts") 
   {
   	@Override
   	public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
   		return ((entityOperation == EntityOperation.GET));
   	}
   },
   GET_TOTAL_CUSTOMERS("_get_total_customers") 
   {
   	@Override
   	public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
   		return ((entityOperation == EntityOperation.GET));
   	}
   },
   ADD_ACCOUNT_MAPPING("_add_account_mapping") 
   {
   	@Override
   	public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
   		return ((entityOperation == EntityOperation.ADD));
   	}
   };  
   
   private String urlString = null;

   DCCustomerConvenienceOperations(String urlString){
       this.urlString = urlString;
   }

   public String getURLString() {
       return urlString;
   }

   /**
    * Every constant is built with the one-argument constructor, so jsonKeyString stays null and
    * getJSONKeyString returns null for all of them.
    */
   private String jsonKeyString = null;
   private static final Map<String, DCCustomerConvenienceOperations> DC_CUSTOMER_OPERATIONS;

   static {
	   // The map is built after all constants exist and is keyed by urlString. Two constants
	   // sharing a suffix would leave only the later one, and the map cannot be changed after this
	   // block.
	   Map<String, DCCustomerConvenienceOperations> urlStrToOperationMap = new HashMap<>();
       for (DCCustomerConvenienceOperations op : values()) {
           urlStrToOperationMap.put(op.urlString, op);
       }
       DC_CUSTOMER_OPERATIONS = Collections.unmodifiableMap(urlStrToOperationMap);
   }

   DCCustomerConvenienceOperations (String urlString, String jsonKeyString){
       this.urlString = urlString;
       this.jsonKeyString = jsonKeyString;
   }

   public String getJSONKeyString() {
       return jsonKeyString;
   }

   public abstract boolean isSupportedEntityOperation(EntityOperation entityOperation);

   /**
    * For example, "_add_account_mapping" with GET returns null, as does any suffix that is not in
    * the map.
    */
   public static DCCustomerConvenienceOperations getOperation(String convenienceOperationURLString,
		   EntityOperation entityOperation) {
       DCCustomerConvenienceOperations accConvenienceOp = DC_CUSTOMER_OPERATIONS.get(convenienceOperationURLString);

       if (accConvenienceOp != null && accConvenienceOp.isSupportedEntityOperation(entityOperation)) {
           return accConvenienceOp;
       }

       return null;
   }

  
}
