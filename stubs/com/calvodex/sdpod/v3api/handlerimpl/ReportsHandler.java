// Stand-in for the service-desk platform's reports API: GET /api/v3/reports/<sub-module> lists the sub-module's entities
// through the report util (API_REPORT_UTIL), for the account and site the request filters on ("account_id", "site_id", put
// into the report config by the report data util, REPORT_DATA_UTIL);
// GET /api/v3/reports/folders lists the report folders (CustomReport_Folder).
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIExecutor;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ReportsHandler extends DefaultEntityHandler {
    public ReportsHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if ("folders".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET) {
            // GET /api/v3/reports/folders: the report folders of the reports screen, as the report data util (REPORT_DATA_UTIL) scopes them.
            ReportDataUtil dataUtil = (ReportDataUtil) ServiceDeskUtil.getUtilClassInstance("REPORT_DATA_UTIL", null);
            Iterator<Row> rows = DataAccess.get("CustomReport_Folder", dataUtil.modifyCriteriaforReportFolders(null)).getRows("CustomReport_Folder");
            List<JSONObject> folders = new ArrayList<>();
            while (rows.hasNext()) {
                folders.add(new JSONObject().put("name", rows.next().get("FOLDER_NAME")));
            }
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("report_folders");
            er.setData(folders.toArray(new JSONObject[0]));
            er.setListName("report_folders");
            return new APIResult(er);
        }
        Entity subModule = Entity.getByPath(apiRequest.convenienceOperationName);
        if (apiRequest.operation != EntityOperation.GET || subModule == null || subModule.getTableName() == null) {
            throw new SDPAPIException("Invalid operation", 4007, apiRequest.convenienceOperationName);
        }
        JSONObject input = apiRequest.inputData.getInputJSON() == null ? new JSONObject() : new JSONObject(apiRequest.inputData.getInputJSON().toString());
        APIReportConfig config = APIReportConfig.getInstance().getAPIReportConfig();
        ReportDataUtil dataUtil = (ReportDataUtil) ServiceDeskUtil.getUtilClassInstance("REPORT_DATA_UTIL", null);
        dataUtil.updateAccountSiteInAPIReportConfig(config, input.has("site_id") ? input.get("site_id").toString() : null, input.has("account_id") ? input.get("account_id").toString() : null);
        try {
            APIReportUtil util = (APIReportUtil) ServiceDeskUtil.getUtilClassInstance("API_REPORT_UTIL", null);
            int rowCount = input.optJSONObject("list_info") == null ? 100 : input.getJSONObject("list_info").optInt("row_count", 100);
            JSONObject listInput = util.getAPIResponseObject(subModule.getName(), input, apiRequest.userId, false, rowCount);
            listInput.remove("account_id");
            listInput.remove("site_id");
            APIRequest list = APIExecutor.execute("/" + subModule.getPath(), EntityOperation.GET, listInput, apiRequest.userId, true, null);
            return new APIResult(list.er);
        } finally {
            config.setFilterAccountID(null);
            config.setFilterSiteID(null);
        }
    }
}
