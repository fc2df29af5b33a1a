// Stand-in for the service-desk platform's NotificationFactory: notification mails. Their texts come from the table
// NotificationContent (NAME, SUBJECT, CONTENT) and addresses from the users' contact rows; no mail server runs here,
// so a mail is logged and not sent.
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
            sq.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*"));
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
        LOGGER.info("Notification not sent (no mail server here) to " + toAddress + ": " + title);
        return null;
    }

    /** Subject and text of a notification template. */
    public String[] getNotificationContent(String templateName, DataObject dObj) throws Exception {
        List<Object[]> rows = SDQueryUtil.rows("SELECT SUBJECT, CONTENT FROM NotificationContent WHERE NAME = ?", templateName);
        return rows.isEmpty() ? new String[]{"", ""} : new String[]{(String) rows.get(0)[0], (String) rows.get(0)[1]};
    }

    /** The mail address a user is notified at. */
    public String getNotifyToAddress(Long userID, String type) throws ServiceDeskException, Exception {
        Object mail = ServiceDeskUtil.getInstance().getUserEMailID(userID);
        return mail != null ? mail.toString() : null;
    }
}
