// Stand-in for the service-desk platform's CIExecutor: the CMDB module of the v1 API (/sdpapi/cmdb/ci[/<id>]), reading the configuration items of table CI with their type (CIType).
package com.calvodex.servicedesk.api.cmdb.ci;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CIExecutor extends SDPAPIModuleExecutor {

	public CIExecutor() {
		super(null, null);
	}

	/**
	 * GET of "ci" lists the CIs, GET of "ci/<id>" gives one. The answer is the v1 tree
	 * {"operation":{"name":..,"result":{"status":..,"message":..},"details":[..]}}, written out in the format
	 * of the call by the servlet.
	 */
	public Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws SDPAPIException, Exception {
		if (urlTokenList.isEmpty() || !"ci".equals(urlTokenList.get(0)) || !"GET".equalsIgnoreCase(operationName) || urlTokenList.size() > 2) {
			throw new SDPAPIException("Operation " + operationName + " is not supported");
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("CI"));
		query.addJoin(new Join("CI", "CIType", new String[]{"CITYPEID"}, new String[]{"TYPEID"}, 1));
		query.addSelectColumn(Column.getColumn("CI", "*"));
		query.addSelectColumn(Column.getColumn("CIType", "*"));
		Long ciId = null;
		if (urlTokenList.size() == 2) {
			try {
				ciId = Long.valueOf(urlTokenList.get(1));
			} catch (NumberFormatException e) {
				throw new SDPAPIException("Invalid CI id " + urlTokenList.get(1));
			}
			query.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), ciId, 0));
		}
		DataObject ciDO = DataAccess.get(query);
		JSONArray details = new JSONArray();
		if (ciDO.containsTable("CI")) {
			for (Iterator<Row> it = ciDO.getRows("CI"); it.hasNext();) {
				Row ciRow = it.next();
				JSONObject ci = new JSONObject();
				for (String column : ciRow.getColumns()) {
					ci.put(column.toLowerCase(), ciRow.get(column) == null ? "" : String.valueOf(ciRow.get(column)));
				}
				Row typeRow = ciRow.get("CITYPEID") == null ? null : ciDO.getRow("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), ciRow.get("CITYPEID"), 0));
				if (typeRow != null) {
					for (String column : typeRow.getColumns()) {
						ci.put("citype_" + column.toLowerCase(), typeRow.get(column) == null ? "" : String.valueOf(typeRow.get(column)));
					}
				}
				details.put(ci);
			}
		}
		if (ciId != null && details.length() == 0) {
			throw new SDPAPIException("CI with id " + ciId + " not found");
		}
		JSONObject result = new JSONObject().put("status", "Success").put("message", ciId == null ? "CIs listed successfully" : "CI details fetched successfully");
		JSONObject operation = new JSONObject().put("name", ciId == null ? "LIST" : "GET").put("result", result).put("details", details);
		return new JSONObject().put("operation", operation).toString();
	}
}
