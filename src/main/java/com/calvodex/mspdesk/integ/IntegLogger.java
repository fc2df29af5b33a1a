/*
 * Writes per-integration log files under the attachment path. newLogger must run for a software
 * name before log is called: it finds the integration's id, makes a month folder and records a new
 * timestamped file path for that software. log appends one timestamped line per call. It drops
 * messages whose level exceeds the single static logLevel, which is set by the latest newLogger
 * call for any software. The exception overload turns the stack trace into a message and keeps the
 * exception text for getLastError.
 */
package com.calvodex.mspdesk.integ;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegLogger {

    private static Logger logger = Logger.getLogger(IntegLogger.class.getName());
    /**
     * Maps each integration software to its log file path relative to the attachment path, filled
     * only by newLogger.
     */
    private static HashMap<IntegrationUtil.IntegrationSoftware, String> integLoggers = null;
    private static SimpleDateFormat dateFormat = null;
    private static SimpleDateFormat folderFormat = null;
    private static int logLevel;
    public static final int INFO = 1;
    public static final int DETAIL = 2;
    private static String lastError;

    static {
        integLoggers = new HashMap<IntegrationUtil.IntegrationSoftware, String>();
        // The date pattern ends in ": " so a message can be appended directly after it.
        dateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]: ", Locale.US);
        folderFormat = new SimpleDateFormat("MMMyyyy", Locale.US);
    }

    public static void newLogger(IntegrationUtil.IntegrationSoftware name) throws Exception {
        // Looks up the INTEGSWID of the ThirdpartyIntegration row whose SOFTWARENAME matches; the
        // id names both the folder and the file.
        long integId = (Long) DBUtilities.getInstance().getResultObject(
                "ThirdpartyIntegration",
                new Criteria(Column.getColumn("ThirdpartyIntegration", "SOFTWARENAME"), name.toString(), 0),
                "INTEGSWID");

        // Shared by every software, so a later newLogger call changes the filter for all
        // integrations.
        logLevel = IntegrationUtil.getInstance().getLogLevel(name);

        Date date = new Date();
        String folder = folderFormat.format(date);
        // Log files are kept per integration and per month under the attachment path
        StringBuilder filePath = new StringBuilder(File.separator);
        filePath.append("fileAttachments");
        filePath.append(File.separator);
        filePath.append("Integration");
        filePath.append(integId);
        filePath.append(File.separator);
        filePath.append(folder);
        // Creates the folders up to the month level before the file name is added; the file itself
        // is created on the first log call.
        new File(ServiceDeskUtil.getInstance().getAttachmentPath() + filePath.toString()).mkdirs();
        filePath.append(File.separator);
        filePath.append(integId);
        filePath.append("_log_");
        // The millisecond suffix makes each newLogger call start a new file, giving a path shaped
        // like /fileAttachments/Integration7/<month><year>/7_log_<millis>.
        filePath.append(System.currentTimeMillis());
        integLoggers.put(name, filePath.toString());
    }

    public static void log(IntegrationUtil.IntegrationSoftware software, int level, Object message) {
        PrintWriter out = null;
        // With logLevel INFO (1), DETAIL (2) messages are skipped, and with DETAIL both levels are
        // written.
        if (level > logLevel) {
            return;
        }
        try {
            Date date = new Date();
            String dateString = dateFormat.format(date);
            // Opens in append mode and closes in finally on each call, so lines from repeated
            // calls go to the same file.
            out = new PrintWriter(new FileWriter(ServiceDeskUtil.getInstance().getAttachmentPath() + integLoggers.get(software), true));
            out.println(dateString + message);
        } catch (Exception e) {
            // Write failures go to the server log and are not passed to the caller.
            logger.log(Level.SEVERE, "Exception", e);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public static void log(IntegrationUtil.IntegrationSoftware software, int level, Exception e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        IntegLogger.log(software, level, errors.toString());
        // Set after the level check inside log, so lastError is updated even when the trace itself
        // is filtered out.
        IntegLogger.lastError = e.toString();
    }

    public static String getLastError() {
        return lastError;
    }


    public static String getLogFilePath(IntegrationUtil.IntegrationSoftware software) {
       // Returns the relative path, or null if newLogger was never called for this software.
       return integLoggers.get(software);
    }


}
