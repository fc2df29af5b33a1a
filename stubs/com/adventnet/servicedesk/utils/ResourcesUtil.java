// Stand-in for the service-desk platform's ResourcesUtil: message bundle, persistence (DataAccessUtil),
// task engine and user transaction.
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class ResourcesUtil extends DataAccessUtil {
    private static ResourcesUtil instance = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return instance;
    }

    public ResourceBundle getResourceBundle() {
        return SDResourceBundle.bundle(Locale.getDefault());
    }

    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        return SDResourceBundle.bundle(request != null ? request.getLocale() : Locale.getDefault());
    }

    public ResourceBundle getResourceBundle(Locale locale) {
        return SDResourceBundle.bundle(locale != null ? locale : Locale.getDefault());
    }

    /** The locale of a user: users keep no locale of their own here, so the server's. */
    public Locale getLocale(Long userId) {
        return Locale.getDefault();
    }

    public String getString(ResourceBundle bundle, String key, Object[] args) {
        String text = bundle != null && key != null && bundle.containsKey(key) ? bundle.getString(key) : key;
        return args != null && args.length > 0 && text != null ? MessageFormat.format(text, args) : text;
    }

    public Scheduler getTaskEngine() {
        return Scheduler.getInstance();
    }

    /** The class that runs a named task: the name itself (the scheduler stand-in runs nothing). */
    public String getTaskClassName(String taskName) {
        return taskName;
    }

    public UserTransaction getUserTransaction() {
        return new UserTransaction();
    }

    /** The persistence the platform calls "lite": the same DataAccess methods. */
    public ResourcesUtil getPersistenceLite() {
        return this;
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    /**
     * The platform's user transaction. Each DataAccess write here commits on its own connection, so
     * begin, commit and rollback mark the bounds only.
     */
    public static class UserTransaction {
        public void begin() {
        }

        public void commit() {
        }

        public void rollback() {
        }
    }
}
