/*
 * Adds to each top-up plan in a list response the number of service plans it is mapped to.
 * initListRendering must run before the per-entity transforms. It counts
 * ServicePlanTopUpPlanMapping rows per top-up id in one grouped query. It then stores the
 * id-to-count map as a transient value on the current request, which transformEntityJSON reads for
 * each record.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MSPTopUpTransformer extends EntityTransformer {

        public MSPTopUpTransformer(Entity entity) {
                super(entity);
        }

        public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) {

            List<Map.Entry<Long, Object[]>> resultList = new ArrayList<>(resultObj.entrySet());

            ArrayList<Long> topupList = new ArrayList<>();
            // Collection starts at index 1, so the entry the map's iterator yields first is not
            // part of the query's id list.
            for (int i=1;i<resultList.size();i++)
            {
                Long entityId = resultList.get(i).getKey();
                topupList.add(entityId);
            }

            try
            {
                HashMap topupMap = new HashMap();
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ServicePlanTopUpPlanMapping"));
                Column topUpColumn = Column.getColumn("ServicePlanTopUpPlanMapping", "TOPUPPLANID");
                sql.addSelectColumn(topUpColumn);
                sql.addSelectColumn(Column.getColumn("ServicePlanTopUpPlanMapping", "SERVICEPLANID").count());

                // Grouping by top-up id with a count of service plan ids gives one row per top-up
                // plan that has at least one mapping.
                sql.addGroupByColumn(topUpColumn);
                sql.setCriteria(new Criteria(Column.getColumn("ServicePlanTopUpPlanMapping", "TOPUPPLANID"), topupList.toArray(), 8));
                sql.setRange(new Range(1, -1));
                //Execute the query
                CVTableModelImpl sqlImpl=(CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
                for(int i=0; i< sqlImpl.getTotalRecordsCount(); i++)
                {
                    // Rows with a null id or count are skipped; ids are parsed into Long keys so
                    // they match the Long lookup in transformEntityJSON.
                    if(sqlImpl.getValueAt(i, 0) != null && sqlImpl.getValueAt(i, 1) != null){
                        Long topupId = new Long(sqlImpl.getValueAt(i, 0).toString());
                        Long count=new Long(sqlImpl.getValueAt(i, 1).toString());
                        topupMap.put(topupId, count);
                    }

                }

                // The map is stored on the context's request, not on the apiRequest parameter,
                // under the key transformEntityJSON reads.
                APIContext.getAPIRequest().setTransientValue("topup_associated_serviceplan_count",topupMap);
            }
            catch(Exception e)
            {
                // On any failure the map is not stored, so the transforms find no map and add no
                // count.
                e.printStackTrace();
            }

        }

        @Override
        public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {


            // Only list rendering adds the count; this override does not call the base
            // transformation.
            if(listInfo!=null) {
            List<String> requiredFields = listInfo.getRequiredFields();
            // The count is shown when no required fields are given or when
            // associated_serviceplan_count is among them.
            boolean showServicePlanCnt = ((requiredFields == null) || (requiredFields.size() == 0)) || listInfo.getRequiredFields().contains("associated_serviceplan_count"); //No I18N
            if (showServicePlanCnt) {
                HashMap topupMap = (HashMap) APIContext.getAPIRequest().getTransientValue("topup_associated_serviceplan_count");//No I18N
                Long topupId = entityJSON.optLong("id");//No I18N
                // With a stored map, a top-up missing from it gets 0; e.g. map {7=3} gives 3 for
                // id 7 and 0 for id 9. Without a map the field is not added.
                if (topupMap != null) {
                    Long spCount = new Long("0");
                    if (topupMap.containsKey(topupId)) {
                        spCount = (Long) topupMap.get(topupId);
                    }
                    JSONObject serviceplanCount = new JSONObject();
                    serviceplanCount.put("associated_serviceplan_count", spCount);//No I18N
                    entityJSON.merge(serviceplanCount);
                }
              }
            }
        }
}
