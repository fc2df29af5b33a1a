// Stand-in for the service-desk platform's ImportCIAction: the CI import action: shows the import form; a CSV posted as "csv" is kept
// in a file while its rows are imported.
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.ImportCIForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ImportCIAction {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ImportCIForm sForm = (ImportCIForm) form;
        String csv = request.getParameter("csv");
        if (csv != null && "post".equalsIgnoreCase(request.getMethod())) {
            File csvFile = File.createTempFile("import", ".csv");
            Files.write(csvFile.toPath(), csv.getBytes(StandardCharsets.UTF_8));
            try {
                importDataFromCSV(csvFile.getPath(), request, sForm);
            } finally {
                csvFile.delete();
            }
            return mapping.findForward("importDone");
        }
        return mapping.findForward("showImportCIForm");
    }

    /** Reads the CSV (header line first) and hands each data row to the row hooks; with "assetName" (the column of the
     * asset's name) each row is an asset at the site "siteId". */
    protected void importDataFromCSV(String csvfile, HttpServletRequest req, ImportCIForm sForm) throws Exception {
        int total = 0;
        String assetColumn = req.getParameter("assetName");
        try (BufferedReader reader = new BufferedReader(new FileReader(csvfile))) {
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                Vector data = new Vector(Arrays.asList(line.split(",", -1)));
                if (assetColumn != null) {
                    importAsset(String.valueOf(data.get(Integer.parseInt(assetColumn))), req.getParameter("siteId"));
                } else {
                    convertCSVDataToJson(req, data, new JSONObject(), sForm.getDateFormat());
                }
                total++;
            }
        }
        req.setAttribute("totalRecords", Long.valueOf(total));
    }

    /** A new asset at the site (Resources, ResourceLocation), unless getAssetIdToUpdate finds the one the row is of. */
    private void importAsset(String name, String siteId) throws Exception {
        if (getAssetIdToUpdate(name, siteId) != null) {
            return;
        }
        Long site = siteId == null ? null : Long.valueOf(siteId);
        Row asset = new Row("Resources");
        asset.set("RESOURCENAME", name);
        asset.set("SITEID", site);
        Row location = new Row("ResourceLocation");
        location.set("RESOURCEID", DataAccess.add(asset).getLong("RESOURCEID"));
        location.set("SITEID", site);
        DataAccess.add(location);
    }

    /** The site named in the CSV column at index (empty when the row has no such column). */
    protected String getSiteName(Vector data, HttpServletRequest req, String index) throws Exception {
        int i = index == null ? -1 : Integer.parseInt(index);
        return i >= 0 && i < data.size() ? String.valueOf(data.get(i)) : "";
    }

    /** The asset of that name, or null. */
    protected Long getAssetIdToUpdate(String strData, String siteId) throws Exception {
        Object id = DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCENAME"), strData, 0), "RESOURCEID");
        return id == null ? null : Long.valueOf(id.toString());
    }

    /** The plain default: the row's JSON as given. */
    protected JSONObject convertCSVDataToJson(HttpServletRequest req, Vector data, JSONObject userInputData, String dateFormat) throws Exception {
        return userInputData;
    }

    /** The CI attribute values of a row: request parameter "ciAttr_<name>" gives the CSV column of attribute <name>. */
    protected HashMap getCIAttributeValuesAsHashMap(HttpServletRequest req, Vector data, String dateFormat) throws Exception {
        HashMap values = new HashMap();
        Enumeration names = req.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (name.startsWith("ciAttr_")) {
                int i = Integer.parseInt(req.getParameter(name));
                if (i >= 0 && i < data.size()) {
                    values.put(name.substring("ciAttr_".length()), data.get(i));
                }
            }
        }
        return values;
    }

    /** A CSV row as one line of text. */
    protected String getStringData(Vector data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(data.get(i));
        }
        return sb.toString();
    }
}
