/*
 * Loads job sheet templates and fills their $Table.COLUMN variables from a request's DataObject.
 * It renders filled HTML as plain text in an A4 PDF, attaches that PDF to the request, and stores
 * each module's column-chooser lists in GlobalConfig. getJobSheetDescription gives the template
 * text, replaceVariablesForJobSheet fills it, and generatePDFAndAttach writes the file and then
 * its two attachment rows. The rendering itself is done by writePDF and printable. Apart from a
 * lazily made single instance the class keeps no state; everything else goes to the database or
 * the attachment folder.
 */
package com.adventnet.mspdesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Job sheets: printable request templates (JobSheet: JOBSHEETID, JOBSHEET_NAME,
 * JOBSHEETDESCRIPTION, ISDEFAULT) whose $Table.COLUMN variables take the request's values, and
 * the fields shown in their column chooser (GlobalConfig category JobSheetFields).
 */
public class JobSheetUtil {

    private static final Logger LOGGER = Logger.getLogger(JobSheetUtil.class.getName());

    /**
     * Group 1 is the table name and group 2 an upper-case column name. Each brace is optional on
     * its own, so $WorkOrder.TITLE, ${WorkOrder.TITLE} and $WorkOrder.TITLE} all match.
     * $WorkOrder.title does not match and stays in the text.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{?([A-Za-z_]+)\\.([A-Z_0-9]+)\\}?");

    private static JobSheetUtil instance = null;

    /**
     * Made on the first call; synchronized so threads calling at once share one instance.
     */
    public static synchronized JobSheetUtil getInstance() {
        if (instance == null) {
            instance = new JobSheetUtil();
        }
        return instance;
    }

    /** The default job sheet, else the first one. */
    public Long getDefaultJobSheetId() throws Exception {
        // Sorting ISDEFAULT descending puts a sheet marked default first, and JOBSHEETID ascending
        // breaks ties. With no default the lowest id is taken, and with no sheets at all the
        // result is null.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("JobSheet"));
        sq.addSelectColumn(Column.getColumn("JobSheet", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("JobSheet", "ISDEFAULT"), false));
        sq.addSortColumn(new SortColumn(Column.getColumn("JobSheet", "JOBSHEETID"), true));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        Object id = dobj.containsTable("JobSheet") ? dobj.getFirstValue("JobSheet", "JOBSHEETID") : null;
        return (id == null) ? null : Long.valueOf(id.toString());
    }

    /** The job sheet's row (the default one when the id is null). */
    public DataObject getJobSheetDO(Long jobSheetId) throws Exception {
        // A null id falls back to getDefaultJobSheetId.
        if (jobSheetId == null) {
            jobSheetId = getDefaultJobSheetId();
        }
        return DataAccessUtil.getInstance().get("JobSheet", new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), jobSheetId, QueryConstants.EQUAL));
    }

    public String getJobSheetDescription(Long jobSheetId) throws Exception {
        DataObject dobj = getJobSheetDO(jobSheetId);
        // A missing sheet and a null description both give an empty string, never null.
        Object descr = dobj.containsTable("JobSheet") ? dobj.getFirstValue("JobSheet", "JOBSHEETDESCRIPTION") : null;
        return (descr == null) ? "" : descr.toString();
    }

    /** The user may print the request's job sheet when he may work on its account or owns it. */
    public Boolean isUserPermittedForJobSheetPrintWO(Long siteId, Long accountId, Long queueId, Long technicianId) throws Exception {
        // The request's own technician passes before any account lookup. Otherwise the account
        // comes from the site when it isn't given, and the check passes when neither yields an
        // account.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (userId != null && userId.equals(technicianId)) {
            return Boolean.TRUE;
        }
        if (accountId == null) {
            accountId = AccountUtil.getInstance().getAccountForSite(siteId);
        }
        return accountId == null || AccountUtil.getInstance().isUserPermittedForAccount(accountId, "JobSheet");
    }

    /** Replaces each $Table.COLUMN (or ${Table.COLUMN}) with the request's value ("" when it has none). */
    public String replaceVariablesForJobSheet(String descr, DataObject requestDO, Long workOrderId, Long jobSheetId, HttpServletRequest request) throws Exception {
        // Null stays null; an empty string comes back empty.
        if (descr == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(descr);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            Object value = null;
            // Only the first row of the named table is read. A table the DataObject lacks, a null
            // requestDO or a null column value all put an empty string in place of the variable.
            if (requestDO != null && requestDO.containsTable(matcher.group(1))) {
                value = requestDO.getFirstValue(matcher.group(1), matcher.group(2));
            }
            // quoteReplacement keeps a $ or \ inside a value from being read as a group reference.
            // For example, with TITLE holding Printer, "Title: $WorkOrder.TITLE" becomes "Title:
            // Printer".
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        // Copies the text after the last match; without it the template's tail would be lost.
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * Makes the job sheet's PDF (the text of its HTML) and attaches it to the request, named fileName, as its attachments are kept:
     * the file under the attachment folder, its SDeskAttachment row (path relative to that folder, "..") and the
     * request's WorkOrderAttachments row. Answers the attachment (id, name, content_type, size), or null when it
     * can't be made.
     */
    public JSONObject generatePDFAndAttach(Long requestId, String fileName, Object attachmentPath, Object userId, JSONArray cookies, Object options, String descr) {
        try {
            // The stored path starts with ".." standing for the attachment folder:
            // ..<sep>WorkOrder<sep><requestId><sep><current millis>_<fileName>. The millis prefix
            // puts repeated prints of the same name for one request in different files.
            String relativePath = ".." + File.separator + "WorkOrder" + File.separator + requestId + File.separator + System.currentTimeMillis() + "_" + fileName;
            // The absolute file is that path with ".." swapped for the attachment folder.
            File file = new File(relativePath.replace("..", ServiceDeskUtil.getInstance().getAttachmentPath()));
            // Creates the request's folder on its first attachment.
            file.getParentFile().mkdirs();
            // A null description renders as an empty document, which writePDF turns into one blank
            // page.
            writePDF(Jsoup.parse(descr == null ? "" : descr), file);
            Row attachment = new Row("SDeskAttachment");
            attachment.set("ATTACHMENTPATH", relativePath);
            attachment.set("FILENAME", fileName);
            // The size is read after writing, so it is the PDF's byte length.
            attachment.set("FILESIZE", file.length());
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            dobj.addRow(attachment);
            DataAccessUtil.getInstance().add(dobj);
            // The mapping takes the ATTACHMENTID of the attachment row, so the SDeskAttachment row
            // is written first.
            Row mapping = new Row("WorkOrderAttachments");
            mapping.set("WORKORDERID", requestId);
            mapping.set("ATTACHMENTID", attachment.get("ATTACHMENTID"));
            dobj = DataAccessUtil.getInstance().constructDataObject();
            dobj.addRow(mapping);
            DataAccessUtil.getInstance().add(dobj);
            return new JSONObject().put("id", attachment.get("ATTACHMENTID").toString()).put("name", fileName).put("content_type", "application/pdf").put("size", file.length());
        } catch (Exception e) {
            // A failure in writing the file or either row is logged and reported to the caller as
            // null instead of thrown.
            LOGGER.log(Level.SEVERE, "Job sheet PDF of request " + requestId + " could not be made", e);
            return null;
        }
    }

    /** The page's text, a line for each block and line break (blank ones left out), wrapped to A4 pages. */
    private static void writePDF(Document html, File file) throws IOException {
        // Newline text nodes after each <br> and before each block element make wholeText break
        // the body where the page breaks lines.
        html.select("br").after("\n");
        html.select("p, div, tr, li, h1, h2, h3, h4, table").before("\n");
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        float fontSize = 10, leading = 14, margin = 50;
        // The usable line width is the A4 width less both margins, about 595 - 100 = 495 points.
        float width = PDRectangle.A4.getWidth() - 2 * margin;
        List<String> lines = new ArrayList<>();
        // Blank pieces, such as the empty ones two adjacent newlines leave, are skipped.
        for (String paragraph : html.body().wholeText().split("\n")) {
            if (paragraph.isBlank()) {
                continue;
            }
            StringBuilder line = new StringBuilder();
            // Unprintable characters become "?" before the words are split on any whitespace, so
            // runs of spaces collapse to one.
            for (String word : printable(font, paragraph).trim().split("\\s+")) {
                // Glyph widths are in thousandths of the font size, so /1000 * 10 gives points. A
                // word moves to a new line once the line with it would pass 495 points. A single
                // word wider than that stays whole on its own line.
                if (line.length() > 0 && font.getStringWidth(line + " " + word) / 1000 * fontSize > width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                line.append(line.length() == 0 ? "" : " ").append(word);
            }
            if (line.length() > 0) {
                lines.add(line.toString());
            }
        }
        try (PDDocument pdf = new PDDocument()) {
            PDPageContentStream content = null;
            float y = 0;
            // With no lines at all, one empty line still opens a page. That way content is never
            // null when the text is ended below, and the PDF always has a page.
            for (String line : lines.isEmpty() ? List.of("") : lines) {
                // A new page starts on the first line and whenever y has fallen below the bottom
                // margin. Starting from y = 841.89 - 50 = 791.89 at 14 points a line, 53 lines fit
                // a page.
                if (content == null || y < margin) {
                    // The previous page's text block and stream are closed before the next page's
                    // stream is opened.
                    if (content != null) {
                        content.endText();
                        content.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    pdf.addPage(page);
                    content = new PDPageContentStream(pdf, page);
                    content.beginText();
                    content.setFont(font, fontSize);
                    y = page.getMediaBox().getHeight() - margin;
                    content.newLineAtOffset(margin, y);
                }
                content.showText(line);
                content.newLineAtOffset(0, -leading);
                y -= leading;
            }
            // Closes the last page's text and stream before saving.
            content.endText();
            content.close();
            // try-with-resources closes the document after saving, also when writing fails.
            pdf.save(file);
        }
    }

    /** The text with each character the font can't show replaced by "?". */
    private static String printable(PDType1Font font, String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            try {
                font.encode(String.valueOf(c));
                out.append(c);
            } catch (IllegalArgumentException | IOException e) {
                out.append('?');
            }
        }
        return out.toString();
    }

    private static String parameter(Long moduleId, String variable) {
        // Key of a module's field lists in GlobalConfig.PARAMETER: module 3 and variable request
        // give "3_request".
        return moduleId + "_" + variable;
    }

    /** Selected and hidden fields of the module's variable: {"showList": [...], "hideList": [...]}. */
    public JSONObject getTemplateFields(Long moduleId, String variable) throws Exception {
        // Looks up the row by category JobSheetFields and that key. With none saved, both lists
        // come back empty rather than null.
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "JobSheetFields", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter(moduleId, variable), QueryConstants.EQUAL));
        DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        if (!dobj.containsTable("GlobalConfig")) {
            return new JSONObject().put("showList", new JSONArray()).put("hideList", new JSONArray());
        }
        // The stored text is the JSON object written by addOrUpdateTemplateFields.
        return new JSONObject(dobj.getFirstValue("GlobalConfig", "PARAMVALUE").toString());
    }

    public void addOrUpdateTemplateFields(Long moduleId, String variable, String selectedList, String unSelectedList) throws Exception {
        // selectedList must be JSON array text, and a null or empty unSelectedList is stored as an
        // empty array. Both lists are saved together as one JSON object.
        String value = new JSONObject().put("showList", new JSONArray(selectedList)).put("hideList", new JSONArray(unSelectedList == null || "".equals(unSelectedList) ? "[]" : unSelectedList)).toString();
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "JobSheetFields", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter(moduleId, variable), QueryConstants.EQUAL));
        DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
        // There is one row per module and variable: an existing row is overwritten, else a new one
        // is added.
        if (dobj.containsTable("GlobalConfig")) {
            Row row = dobj.getFirstRow("GlobalConfig");
            row.set("PARAMVALUE", value);
            dobj.updateRow(row);
            DataAccessUtil.getInstance().update(dobj);
        } else {
            dobj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", "JobSheetFields");
            row.set("PARAMETER", parameter(moduleId, variable));
            row.set("PARAMVALUE", value);
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
        }
    }
}
