/*
 * Narrows the AI work order queries for account scoping. The shared instance comes from the lazily
 * run holder: the class configured under "AIWORKORDER_UTIL" is used when present, and a plain
 * instance otherwise. getQuery takes the query built by the superclass and merges a template-scope
 * condition into its criteria, then writes the resulting SQL to the log at FINE.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPAIWorkOrderUtil extends AIWorkOrderUtil {

    private static Logger logger = Logger.getLogger(MSPAIWorkOrderUtil.class.getName());

    protected MSPAIWorkOrderUtil() {
    }

    
    private static class ObjectHolder {

        public static MSPAIWorkOrderUtil instance = null;

        static {
            try {
                // The result is discarded. The call only forces ServiceDeskUtil's own class
                // initialisation before the configured class is looked up.
                ServiceDeskUtil.getInstance();
                instance = (MSPAIWorkOrderUtil) ServiceDeskUtil.getUtilClassInstance("AIWORKORDER_UTIL", null);
                if (instance == null) {
                    instance = new MSPAIWorkOrderUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPAIWorkOrderUtil:", e);
            }
        }
    }

    public static MSPAIWorkOrderUtil getInstance() {

        return ObjectHolder.instance;
    }
    
    @Override
    protected SelectQueryImpl getQuery(QueryInfo info, AIModule aimodule, String operation, boolean isDataSetRequired) throws Exception {
        SelectQueryImpl sqlImpl = super.getQuery(info, aimodule, operation, isDataSetRequired);
        
        Criteria woCriteria = sqlImpl.getCriteria();
        
        // Category prediction actions, matched case-insensitively, are scoped through the
        // "category" mapping. Every other action uses the "request_template" mapping, and both
        // pass null as the second argument.
        if("categoryprediction".equalsIgnoreCase(aimodule.getAction())) {
            MSPAGMappingUtil mspCategoryUtil = MSPAGMappingUtil.getInstance("category");
            woCriteria = mspCategoryUtil.mergeTemplateScopeCriteria(woCriteria,null);
        } else {
            MSPAGMappingUtil mspTemplate = MSPAGMappingUtil.getInstance("request_template");
            woCriteria = mspTemplate.mergeTemplateScopeCriteria(woCriteria,null);
        }
        // The merged criteria must be set back, because mergeTemplateScopeCriteria returns a
        // criteria object rather than changing the query.
        sqlImpl.setCriteria(woCriteria);
        logger.log(Level.FINE, "query: {0}", RelationalAPI.getInstance().getSelectSQL(sqlImpl));
        
        return sqlImpl;
    }
}
