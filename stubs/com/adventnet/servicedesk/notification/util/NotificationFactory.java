// Stand-in for the service-desk platform's NotificationFactory: notification mails. Their texts come from the table
// NotificationContent (NAME, SUBJECT, CONTENT), filled through the notification form (NOTIFICATION_CONTENT_FORM), and
// addresses from the users' contact rows; no mail server runs here, so a mail is logged and not sent.
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;

import java.util.List;
import java.util.logging.Logger;

public class NotificationFactory {
    private static final Logger LOGGER = Logger.getLogger(NotificationFactory.class.getName());
    private static NotificationFactory instance = new NotificationFactory();

    public static NotificationFactory getInstance() throws Exception {
        return instance;
    }

    /** The rows a notification of a module is built from: a request with its account, a contract. */
    public SelectQueryImpl getSelectQuery(String moduleName, Object id) {
        String table = "Contract".equals(moduleName) ? "MaintenanceContract" : "WorkOrder";
        String key = "Contract".equals(moduleName) ? "CONTRACTID" : "WORKORDERID";
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        if ("WorkOrder".equals(table)) {
            sq.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("WorkOrderAccountMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
            sq.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*"));
            sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        }
        sq.setCriteria(new Criteria(Column.getColumn(table, key), id, 0));
        return sq;
    }

    public String sendMail(OutgoingMail mail) throws ServiceDeskException {
        LOGGER.info("Mail not sent (no mail server here) to " + mail.toAddress);
        return null;
    }

    public String sendMailNotification(String sender, String toAddress, String title, String description, String ccAddress, String bccAddress,
            String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo, String reportTitle, String module, Long moduleId,
            boolean sendPartial) throws ServiceDeskException {
        LOGGER.info("Notification to " + toAddress + ": " + title);
        OutgoingMail mail = new OutgoingMail();
        mail.queueId = queueId;
        mail.toAddress = toAddress;
        mail.ccAddress = ccAddress;
        mail.userId = userId;
        return sendMail(mail);
    }

    /** Subject and text of a notification template, filled through the notification form from the entity's rows (its account's name). */
    public String[] getNotificationContent(String templateName, DataObject dObj) throws Exception {
        List<Object[]> rows = SDQueryUtil.rows("SELECT SUBJECT, CONTENT FROM NotificationContent WHERE NAME = ?", templateName);
        if (rows.isEmpty()) {
            return new String[]{"", ""};
        }
        NotificationContentForm form = (NotificationContentForm) ServiceDeskUtil.getUtilClassInstance("NOTIFICATION_CONTENT_FORM", null);
        form.setModule(dObj.containsTable("MaintenanceContract") ? "Contract" : "Request");
        if (dObj.containsTable("AccountDefinition")) {
            form.setValue("AccountName", dObj.getFirstValue("AccountDefinition", "ORG_NAME"));
        }
        return new String[]{form.replaceVariables((String) rows.get(0)[0]), form.replaceVariables((String) rows.get(0)[1])};
    }

    /** The mail address a user is notified at. */
    public String getNotifyToAddress(Long userID, String type) throws ServiceDeskException, Exception {
        Object mail = ServiceDeskUtil.getInstance().getUserEMailID(userID);
        return mail != null ? mail.toString() : null;
    }
}
