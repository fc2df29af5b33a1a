/*
 * Handles the notification API for the user the request runs as. It parses the request body with a
 * JSON or XML helper, works out the operation from the operation name and URL tokens, and then
 * either acts on the whole notification list or on the sub-resource named by the first token:
 * "device", "count" or a numeric notification id. Listing and mark-as-read go straight to the
 * DynamicNotifications and UserNotifications tables. Device registration and the per-user count go
 * through SDPAPIMobileDeviceUtil and MobilePushNotification. Each success is rendered through the
 * same format helper that parsed the input, and each failure surfaces as an SDPAPIException.
 */
package com.calvodex.mspdesk.mspapi.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIFormatUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIJSONUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIXMLUtil;
import com.calvodex.mspdesk.mspapi.util.MSPSDPAPIConstants;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Module executor for notification requests; one instance caches the notify-type to message-key
 * map in notificationAttributes for its lifetime.
 */
public class MSPAPINotificationExecutor extends SDPAPIModuleExecutor{

	public MSPAPINotificationExecutor (String operationName,Long tid){
		super(operationName,tid);
	}
	
	@SuppressWarnings("static-access")
	public Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format)throws SDPAPIException, Exception{
		String input = (String)inputData;
		try{
			MSPAPIFormatUtil apiUtil = null;
			// Any format other than "json", including null, is parsed and rendered as XML.
			if("json".equals(format)){
				apiUtil = MSPAPIJSONUtil.getInstance();
			}
			else{
				apiUtil = MSPAPIXMLUtil.getInstance();
			}
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			MSPSDPAPIConstants.Operation operation =MSPAPIUtil.getInstance().getOperation(operationName, urlTokenList);
			logger.log(Level.INFO,"Operation:::::::"+operation.toString());
			// No tokens means the request addresses the notification collection rather than a
			// single sub-resource.
			if(urlTokenList == null || urlTokenList.size() == 0){
				switch(operation){
					case LIST:
						int startRange = 0;
						String filter = null;
						// A missing details element or startindex makes parseInt throw, so paging
						// restarts at 0. Because filter is assigned after the parse, it also stays
						// null in that case and the mobile filter is not applied.
						try{
							Properties props = apiUtil.getElementAsProperties(input, "details");
                            startRange = Integer.parseInt(props.getProperty("startindex"));
                            filter = props.getProperty("filter");
						}
						catch(Exception npe){
							startRange = 0;
						}
						return getNotificationList(apiUtil,startRange,filter);

					case PUT:
                        try{
                            Properties props = apiUtil.getElementAsProperties(input,"details");
                            // Boolean.parseBoolean gives false for null or any text other than
                            // "true" (any case), so an absent isread is treated as not read.
                            boolean isRead = Boolean.parseBoolean(props.getProperty("isread"));
                            if(isRead){
                                SDPAPIForm apiform = new SDPAPIForm();
                                Long[] notificationIds = getNotificationIds(props.getProperty("notificationids"));
                                // The database update must match at least one row before the
                                // push-notification state is mirrored and the user's count is
                                // reset. When nothing matched, the request fails.
                                if(setNotificationsRead(notificationIds,userId)){
                                    MobilePushNotification.getInstance().setNotificationsRead(notificationIds,userId,apiform);
                                    MobilePushNotification.getInstance().resetNotificationCount(userId,apiform);
                                    logger.log(Level.INFO,"Notification Count Reset Successfully");
                                    return apiUtil.renderSuccessMessage(new String[]{Arrays.toString(notificationIds)},new String[]{"NOTIFICATIONIDS"}, "notification","Notifications set as read",operationName);
                                }
                                throw new SDPAPIException("Error performing operation");
                            }
                        }
                        catch(Exception e){
                            // Every failure in this block, including the one thrown just above,
                            // reaches the caller as the same generic message.
                            e.printStackTrace();
                            throw new SDPAPIException("Error performing operation");
                        }
                        break;

					case DELETE:
                        Long[] notificationIds = getNotificationIds(apiUtil.getElementAsProperties(input,"details").getProperty("notificationids"));
                        return apiUtil.renderSuccessMessage(new String[]{Arrays.toString(notificationIds)},new String[]{"NOTIFICATIONIDS"}, "notification","Notifications deleted",operationName);

					default:
						throw new SDPAPIException("Error performing operation");

				}
			}
			String submoduleStr = urlTokenList.get(0);
			Long notificationId = null;
			// A non-numeric token such as "device" or "count" leaves notificationId null, so the
			// submodule checks below decide the route.
			try{
				notificationId = Long.parseLong (submoduleStr);
			}
			catch(NumberFormatException nf){
				logger.log(Level.FINE,"Notification ID not passed");
			}
			catch(NullPointerException npe){
				throw new SDPAPIException("Invalid operation");
			}

			// Device requests read their fields from the "device" element; the deviceid in it is
			// echoed back in the response for both register and unregister.
			if("device".equals(submoduleStr)){
				Properties props = apiUtil.getElementAsProperties(input, "device");
				String returnMessage = null;
				logger.log(Level.INFO,"Inside Device Submodule");
				switch(operation){
					case POST:
                        logger.log(Level.INFO,"Inside Add Device");
                        SDPAPIMobileDeviceUtil.getInstance().registerDevice(props, userId, null);
                        returnMessage = "Mobile device registered successfully";
                        break;
					case DELETE:
                        logger.log(Level.INFO,"Inside Delete Device");
                        // A null result from unregisterDevice is reported as an unknown device id,
                        // but the response is still a success message.
                        if(SDPAPIMobileDeviceUtil.getInstance().unregisterDevice(props,userId,null) != null){
                            returnMessage ="Mobile device unregistered successfully";
                            logger.log(Level.INFO,"Inside Delete Device::::true");
                        }
                        else{
                            returnMessage ="Mobile deviceid not found";
                            logger.log(Level.INFO,"Inside Delete Device::::false");
                        }
                        break;

					default:
						throw new SDPAPIException("Invalid operation - "+operation);
				}
				return apiUtil.renderSuccessMessage(new String[]{String.valueOf(props.get("deviceid"))},new String[]{"DEVICEID"}, "device",returnMessage,operationName);
			}
			else if("count".equals(submoduleStr)){
				switch(operation){
					case LIST:
                        // Returns the count kept by MobilePushNotification for the user, not a
                        // count computed from the tables this class queries.
                        return apiUtil.renderSuccessMessage(new String[]{String.valueOf(MobilePushNotification.getInstance().getNotificationCount(userId))},new String[]{"count"}, "notificationcount","Notification count",operationName);

					case PUT:
                        Properties props = apiUtil.getElementAsProperties(input,"details");
                        // A reset happens only when resetcount is present and parses as true. A
                        // present but false value, or a failed reset, raises an error, while an
                        // absent value drops out of the switch.
                        if(props.getProperty("resetcount") != null){
                            boolean resetCount = Boolean.parseBoolean(props.getProperty("resetcount"));
                            if(resetCount && MobilePushNotification.getInstance().resetNotificationCount(userId,new SDPAPIForm()))return apiUtil.renderSuccessMessage(new String[]{},new String[]{}, "notification","Notificaton count reset",operationName);
                            else throw new SDPAPIException("Error performing operation");
                        }
                        break;
				}
			}
			else if(notificationId != null){
				switch(operation){
					case PUT:
                        // Single-notification updates read isread from the "notification" element,
                        // not from "details" as the collection update does.
                        Properties props = apiUtil.getElementAsProperties(input,"notification");
                        try{
                            boolean isRead = Boolean.parseBoolean(props.getProperty("isread"));
                            if(isRead){
                                // Only the database flag is changed here; unlike the collection
                                // update, push state and the count are left untouched.
                                if(setNotificationsRead(new Long[]{notificationId},userId))return apiUtil.renderSuccessMessage(new String[]{String.valueOf(notificationId)},new String[]{"NOTIFICATIONID"}, "notification","Notification set as read",operationName);
                            }
                        }
                        catch(Exception e){
                            throw new SDPAPIException("Unable to set isRead for notification");
                        }
                        break;

					case DELETE:
                        return apiUtil.renderSuccessMessage(new String[]{String.valueOf(notificationId)},new String[]{"NOTIFICATIONID"}, "notification","Notification deleted successfully",operationName);

					default:
						throw new SDPAPIException("Invalid operation - "+operation);
				}
			}
			else throw new SDPAPIException("Invalid submodule - "+submoduleStr);
		}
		catch(SDPAPIException sdpex){
			throw sdpex;
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Error when performing "+operationName,e);
			throw new SDPAPIException("Error when performing - "+operationName+" - "+e.getMessage());
		}
        // Reached when a case breaks without returning, for example a count PUT without resetcount
        // or a single-notification PUT whose isread is false; the caller then receives null.
        return null;
    }

    /**
     * Expects a bracketed, comma-separated list. For "[12, 34]", the first and last characters are
     * dropped, giving "12, 34", which splits into "12" and " 34" and yields 12 and 34 after
     * trimming. "[]" leaves one empty piece and Long.valueOf throws, and a null input throws as
     * soon as trim is called.
     */
    private Long[] getNotificationIds(String input) throws Exception{
        String[] strIds = input.trim().substring(1, input.length()-1).split(",");
        Long[] notificationIds = new Long[strIds.length];
        for(int i=0;i<strIds.length;i++){
            notificationIds[i] = Long.valueOf(strIds[i].trim());
        }
        return notificationIds;
    }

    /**
     * Builds one page of the current user's notifications, newest first, and renders each as a row
     * of seven string columns.
     */
    private Object getNotificationList(MSPAPIFormatUtil apiUtil,int startRange,String filter)throws Exception{
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
        query.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
        query.addSelectColumn(Column.getColumn("UserNotifications", "*"));
        query.addJoin(new Join("DynamicNotifications", "UserNotifications", new String[]{"DYNAMICNOTIFICATIONID"}, new String[]{"DYNAMICNOTIFICATIONID"}, 1));

        // Restricts the join to UserNotifications rows of the calling user, so each notification
        // appears only for users it was delivered to.
        Criteria criteria = new Criteria(Column.getColumn("UserNotifications", "USERID"), ServiceDeskUtil.getInstance().getUserId(), 0);
        // The "mobile" filter adds joins through NotificationAttributes to
        // MobileNotificationConfig and keeps only types whose mobile setting has ISENABLED true.
        if("mobile".equals(filter)){
            query.addJoin(new Join("DynamicNotifications", "NotificationAttributes", new String[]{"NOTIFY_TYPE"}, new String[]{"NOTIFY_TYPE"}, 2));
            query.addJoin(new Join("NotificationAttributes", "MobileNotificationConfig", new String[]{"NOTIF_ATTR_ID"}, new String[]{"NOTIF_ATTR_ID"}, 2));
            criteria = criteria.and(new Criteria(Column.getColumn("MobileNotificationConfig", "ISENABLED"), true, 0));
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"), false));

        // A window of at most 10 rows beginning at startRange; with startindex 20 the next call
        // should pass 30 to continue.
        Range notifLimit = new Range(startRange, 10);
        query.setRange(notifLimit);

        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        Iterator notificationsIter = dataObject.getRows("DynamicNotifications");
        Row notificationRow = null;
        ArrayList<String[]> data=new ArrayList<String[]>();
        // An empty result has no DynamicNotifications table, and the list is then rendered with
        // headers only.
        if(dataObject.containsTable("DynamicNotifications")){
            while(notificationsIter.hasNext()){
                notificationRow = (Row) notificationsIter.next();
                String notifyType = (String) notificationRow.get("NOTIFY_TYPE");
                // The notify type is mapped to a resource-bundle key, and the text is then
                // localised with the inherited bnd locale, using MODULEID as the message argument.
                String description = (String)getNotificationAttributes().get(notifyType);
                SDResourceBundle sbnd=new SDResourceBundle(bnd.getLocale());
                description = sbnd.getString(description, new String[]{notificationRow.get("MODULEID").toString()});
                // Fetches the UserNotifications row joined to this notification row, which is
                // where the per-user read flag lives.
                Row userRow = dataObject.getRow("UserNotifications", notificationRow);
                Boolean isRead = (Boolean) userRow.get("ISREAD");
                String[] rowData = new String[]{notificationRow.get("DYNAMICNOTIFICATIONID").toString(),description,notifyType,(String)notificationRow.get("MODULE"),notificationRow.get("MODULEID").toString(),notificationRow.get("NOTIFY_TIME").toString(),isRead.toString()};
                data.add(rowData);
            }
        }

        // Header names must stay in the same order as the values built in rowData above.
        return apiUtil.renderTable(new String[]{"notificationid","description","notificationtype","module","moduleid","notificationtime","isread"}, data,"notification","list");
    }

    /**
     * Loads NOTIFY_TYPE to MESSAGE_KEY pairs once per instance; synchronized so concurrent list
     * calls do not build the map twice.
     */
    private synchronized HashMap<String, String> getNotificationAttributes(){
        if(notificationAttributes != null){
            return notificationAttributes;
        }
        try {
            // The map is created before the query runs. If the load fails, the empty or partly
            // filled map stays cached and later calls return it without querying again.
            notificationAttributes = new HashMap<String,String>();
            SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationAttributes"));
            query.addSelectColumn(Column.getColumn("NotificationAttributes", "NOTIF_ATTR_ID"));
            query.addSelectColumn(Column.getColumn("NotificationAttributes", "NOTIFY_TYPE"));
            query.addSelectColumn(Column.getColumn("NotificationAttributes", "MESSAGE_KEY"));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            if(dataObject.containsTable("NotificationAttributes")) {
                Iterator attrIterator = dataObject.getRows("NotificationAttributes");
                Row attrRow = null;
                while(attrIterator.hasNext()) {
                    attrRow = (Row) attrIterator.next();
                    // A duplicate NOTIFY_TYPE keeps the message key of the last row read.
                    notificationAttributes.put((String)attrRow.get("NOTIFY_TYPE"),(String) attrRow.get("MESSAGE_KEY"));
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,e.toString());
        }
        return notificationAttributes;
    }

    /**
     * Marks the calling user's UserNotifications rows for the given ids as read in a single
     * update. It returns true when at least one row matched, even if some ids had no row, and
     * false when none matched.
     */
    private boolean setNotificationsRead(Long[] notificationIds,Long userId)throws Exception{
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserNotifications"));
        Criteria criteria = new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), notificationIds, 8);
        // The user criterion keeps one user's request from changing another user's read flags for
        // the same notification ids.
        criteria = criteria.and(new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, 0));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("UserNotifications", "*"));
        DataObject notificationDO = DataAccessUtil.getInstance().get(query);
        if(notificationDO.containsTable("UserNotifications")){
            Iterator notificationsIter = notificationDO.getRows("UserNotifications");
            Row notificationRow = null;
            while(notificationsIter.hasNext()){
                notificationRow = (Row) notificationsIter.next();
                notificationRow.set("ISREAD", true);
                notificationDO.updateRow(notificationRow);
            }
            // All modified rows are written back together after the loop rather than one by one.
            DataAccessUtil.getInstance().update(notificationDO);
            return true;
        }
        else{
            return false;
        }
    }
	
	/**
	 * Per-instance cache filled lazily by getNotificationAttributes; null means not yet loaded.
	 */
	private HashMap<String, String> notificationAttributes = null;
	private static Logger logger = Logger.getLogger(MSPAPINotificationExecutor.class.getName());
}
