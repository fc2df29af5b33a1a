// Stand-in for the service-desk platform's NotificationContentForm.
package com.calvodex.servicedesk.notification.form;

public class NotificationContentForm {
}
