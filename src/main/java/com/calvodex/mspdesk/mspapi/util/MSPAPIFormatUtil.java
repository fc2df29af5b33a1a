/*
 * Turns v1 API input into field values and results into response text. Subclasses supply parse and
 * write, while everything else works on org.json trees. Input is parsed on each call, searched for
 * the details element and flattened into Properties, from which single fields are read. Output is
 * an operation object with a status and a message; toValue and toRecord convert the payload into
 * strings, objects and arrays, and render wraps it under "operation" and passes it to write.
 */
package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.TreeNode;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the input of the v1 API and writes its output. The input is held as a tree of
 * {"operation":{"details":{...}}} whatever its format; the output is built as
 * {"operation":{"name":..,"result":{"status":..,"message":..},"details":..}} and written out by
 * the xml, json or html subclass.
 */
public abstract class MSPAPIFormatUtil {

	/** The input data as a JSON tree. */
	protected abstract JSONObject parse(String data) throws Exception;

	/** Writes the output tree in the format of the subclass. */
	protected abstract String write(JSONObject output) throws Exception;

	public String getData(HttpServletRequest request) {
		// INPUT_DATA takes precedence; "data" is read only when INPUT_DATA is absent.
		String data = request.getParameter("INPUT_DATA");
		if (data == null) {
			data = request.getParameter("data");
		}
		return data;
	}

	/** The first element of the given name (null: "details") at any depth of the input. */
	protected Object findElement(Object node, String elementName) {
		// At each object the search checks its own keys first, ignoring case, then descends
		// depth-first into the values in key order. A shallow match therefore beats a deeper one
		// in the same object, but a match deep in an earlier value beats one in a later value.
		if (node instanceof JSONObject) {
			JSONObject obj = (JSONObject) node;
			for (String key : obj.keySet()) {
				if (key.equalsIgnoreCase(elementName)) {
					return obj.get(key);
				}
			}
			for (String key : obj.keySet()) {
				Object found = findElement(obj.get(key), elementName);
				if (found != null) {
					return found;
				}
			}
		} else if (node instanceof JSONArray) {
			for (Object item : (JSONArray) node) {
				Object found = findElement(item, elementName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public Properties getElementAsProperties(String data, String elementName) throws Exception {
		Properties props = new Properties();
		// Null or blank input gives empty properties, and parse is not called.
		if (data == null || data.trim().length() == 0) {
			return props;
		}
		// The whole input is parsed again on every call, so each getElementValue parses it once
		// more.
		Object element = findElement(parse(data.trim()), elementName == null ? "details" : elementName);
		// Only an object yields fields; a missing element, an array or a scalar gives empty
		// properties.
		if (element instanceof JSONObject) {
			JSONObject obj = (JSONObject) element;
			for (String key : obj.keySet()) {
				Object value = obj.get(key);
				// JSON nulls are dropped, so such fields read as missing. Nested objects are
				// stored as their JSON text.
				if (value != null && !JSONObject.NULL.equals(value)) {
					props.setProperty(key, String.valueOf(value));
					// Also under its name in lower case, as the executors read it (the "siteId" MSPAPIServlet adds as "siteid"), unless given so.
					if (!obj.has(key.toLowerCase())) {
						props.setProperty(key.toLowerCase(), String.valueOf(value));
					}
				}
			}
		}
		return props;
	}

	public String getElementValue(String elementName, String data) throws Exception {
		return getElementValue(elementName, data, false, null);
	}

	/** The value of a field of the details; a missing mandatory field fails, a missing optional one gives defaultValue. */
	public String getElementValue(String elementName, String data, boolean mandatory, String defaultValue) throws Exception {
		// Keys are matched exactly. "siteId" finds a field sent as siteId, but not one sent as
		// SITEID, which is stored as SITEID and siteid.
		String value = getElementAsProperties(data, null).getProperty(elementName);
		if (value == null) {
			if (mandatory) {
				// An empty string counts as present, so it passes the mandatory check.
				throw new SDPAPIException("The field " + elementName + " is mandatory");
			}
			return defaultValue;
		}
		return value;
	}

	/** The account id MSPAPIServlet adds to the details. */
	public String getAccountId(String data) throws Exception {
		return getElementValue("accountId", data);
	}

	/** The site id MSPAPIServlet adds to the details. */
	public String getSiteId(String data) throws Exception {
		return getElementValue("siteId", data);
	}

	protected JSONObject newOutput(String status, String message, String operation) {
		JSONObject result = new JSONObject();
		result.put("status", status);
		// A null message or operation becomes an empty string, so the output always carries both
		// fields.
		result.put("message", message == null ? "" : message);
		JSONObject op = new JSONObject();
		op.put("name", operation == null ? "" : operation);
		op.put("result", result);
		return op;
	}

	protected Object render(JSONObject op) {
		try {
			return write(new JSONObject().put("operation", op));
		} catch (Exception e) {
			// Checked exceptions from write are rethrown unchecked, so the render methods need not
			// declare them.
			throw new RuntimeException(e);
		}
	}

	/** A record of a list: a map as it is, an array or list by position. */
	protected Object toRecord(Object item, String[] names) {
		if (item instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Object e : ((Map) item).entrySet()) {
				Map.Entry entry = (Map.Entry) e;
				obj.put(String.valueOf(entry.getKey()), toValue(entry.getValue()));
			}
			return obj;
		}
		// Arrays and lists are mapped to names by position; anything else is converted as a single
		// value.
		Object[] values = item instanceof Object[] ? (Object[]) item : item instanceof List ? ((List) item).toArray() : null;
		if (values == null) {
			return toValue(item);
		}
		JSONObject obj = new JSONObject();
		for (int i = 0; i < values.length; i++) {
			// Positions past the end of names, or every position when names is null, get the keys
			// value0, value1 and so on. For example, three values with names {"a","b"} give a, b
			// and value2.
			obj.put(names != null && i < names.length ? names[i] : "value" + i, toValue(values[i]));
		}
		return obj;
	}

	protected Object toValue(Object value) {
		if (value == null) {
			// null becomes an empty string, so absent fields still appear in the output.
			return "";
		}
		if (value instanceof Map || value instanceof Object[]) {
			return toRecord(value, null);
		}
		if (value instanceof List) {
			JSONArray arr = new JSONArray();
			for (Object item : (List) value) {
				arr.put(toRecord(item, null));
			}
			return arr;
		}
		// All other values, numbers and booleans included, are written as strings.
		return String.valueOf(value);
	}

	public Object renderSuccessMessage(List data, String detailsElement, String message, String operation) {
		JSONObject op = newOutput("Success", message, operation);
		op.put(detailsElement, toValue(data));
		return render(op);
	}

	public Object renderSuccessMessage(Map data, String detailsElement, String message, String operation) {
		JSONObject op = newOutput("Success", message, operation);
		op.put(detailsElement, toValue(data));
		return render(op);
	}

	public Object renderSuccessMessage(String[] values, String[] names, String detailsElement, String message, String operation) {
		JSONObject op = newOutput("Success", message, operation);
		op.put(detailsElement, toRecord(values, names));
		return render(op);
	}

	public Object renderHashMap(Map data, String message, String detailsElement, String operation) {
		return renderSuccessMessage(data, detailsElement, message, operation);
	}

	public Object renderFailureMessage(String message, String operation) {
		return render(newOutput("Failed", message, operation));
	}

	public Object renderTable(String[] columnNames, List data, String elementName, String operation) {
		// The element name also serves as the result message.
		JSONObject op = newOutput("Success", elementName, operation);
		JSONArray rows = new JSONArray();
		for (Object row : data) {
			rows.put(toRecord(row, columnNames));
		}
		op.put("details", new JSONObject().put(elementName, rows));
		return render(op);
	}

	/** Id and name pairs; an AccountBasedMap gives them per account. */
	public Object renderOutputAsIDName(String operation, Map data, String elementName, String message) {
		JSONObject op = newOutput("Success", message, operation);
		op.put("details", new JSONObject().put(elementName, idNames(data, elementName)));
		return render(op);
	}

	protected JSONArray idNames(Map data, String elementName) {
		JSONArray arr = new JSONArray();
		for (Object e : data.entrySet()) {
			Map.Entry entry = (Map.Entry) e;
			JSONObject obj = new JSONObject();
			// A nested map value is read as an account's sites, the way AccountBasedMap stores
			// them: its key goes out as accountid, and the inner pairs are listed under
			// elementName again.
			if (entry.getValue() instanceof Map) {
				obj.put("accountid", String.valueOf(entry.getKey()));
				obj.put(elementName, idNames((Map) entry.getValue(), elementName));
			} else {
				obj.put("id", String.valueOf(entry.getKey()));
				obj.put("name", toValue(entry.getValue()));
			}
			arr.put(obj);
		}
		return arr;
	}

	/** Technician groups with their technicians, as MSPAPIAdminUtil.getGroupTechniciansDS gives them. */
	public Object renderGroupTechs(List groupTechs) {
		JSONObject op = newOutput("Success", "Technicians of the groups listed", "LIST");
		op.put("details", new JSONObject().put("group", toValue(groupTechs)));
		return render(op);
	}

	/** levelLabels[0] names the details, levelLabels[i] the nodes of depth i. */
	public Object renderTree(TreeNode root, String[] levelLabels, String message, String operation) {
		JSONObject op = newOutput("Success", message, operation);
		// levelLabels[0] holds the whole tree under the operation, and the root's children go
		// under levelLabels[1].
		op.put(levelLabels[0], treeLevel(root, levelLabels, 1));
		return render(op);
	}

	protected JSONObject treeLevel(TreeNode node, String[] levelLabels, int depth) {
		JSONObject obj = new JSONObject();
		// Only CSINode trees are rendered; any other TreeNode comes out as an empty object.
		if (node instanceof MSPAPIAdminUtil.CSINode) {
			MSPAPIAdminUtil.CSINode csi = (MSPAPIAdminUtil.CSINode) node;
			if (csi.getId() != null) {
				obj.put("id", String.valueOf(csi.getId()));
				obj.put("name", csi.getName());
			}
			// Recursion stops when depth reaches the number of labels, so deeper nodes are left
			// out. With the labels {details, category, subcategory}, subcategories are written at
			// depth 3 but their items are not.
			if (depth < levelLabels.length && !csi.getChildren().isEmpty()) {
				JSONArray children = new JSONArray();
				for (MSPAPIAdminUtil.CSINode child : csi.getChildren()) {
					children.put(treeLevel(child, levelLabels, depth + 1));
				}
				obj.put(levelLabels[depth], children);
			}
		}
		return obj;
	}

	/** The rows of the module's table, with the selected columns of that table. */
	public Object renderDataObjectAsList(String module, DataObject data, String tableName, List<Column> columns, String operation) throws Exception {
		JSONObject op = newOutput("Success", "List of " + module, operation);
		JSONArray rows = new JSONArray();
		if (data.containsTable(tableName)) {
			Iterator<Row> it = data.getRows(tableName);
			while (it.hasNext()) {
				Row row = it.next();
				JSONObject obj = new JSONObject();
				for (Column column : columns) {
					// Only columns whose alias is this table are written, a "*" column is skipped,
					// and names are lower-cased.
					if (tableName.equals(column.getTableAlias()) && !"*".equals(column.getColumnName())) {
						obj.put(column.getColumnName().toLowerCase(), toValue(row.get(column.getColumnName())));
					}
				}
				rows.put(obj);
			}
		}
		op.put("details", new JSONObject().put(module, rows));
		return render(op);
	}

	/** Every column of the first row of the table. */
	public Object renderDataObjectDetails(String module, DataObject data, String tableName, String operation) throws Exception {
		if (!data.containsTable(tableName)) {
			// A missing table is reported as a failure, not as empty details.
			return renderFailureMessage("No " + module + " found", operation);
		}
		JSONObject op = newOutput("Success", module + " details", operation);
		// Only the first row is written, even when the table holds more.
		Row row = data.getFirstRow(tableName);
		JSONObject obj = new JSONObject();
		for (String column : row.getColumns()) {
			obj.put(column.toLowerCase(), toValue(row.get(column)));
		}
		op.put("details", obj);
		return render(op);
	}
}
