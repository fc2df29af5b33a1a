// Stand-in for the service-desk platform's SDPAPIException: a V3 API failure with its status code and field.
package com.calvodex.sdpod.v3api;

public class SDPAPIException extends Exception {
    private int statusCode = 4000;
    private String field;
    private Object[] args;

    public SDPAPIException(int statusCode) {
        super((String) null);
        this.statusCode = statusCode;
    }

    public SDPAPIException(int statusCode, String field) {
        super((String) null);
        this.statusCode = statusCode;
        this.field = field;
    }

    public SDPAPIException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public SDPAPIException(String message, int statusCode, String field) {
        super(message);
        this.statusCode = statusCode;
        this.field = field;
    }

    public SDPAPIException(String message, int statusCode, String field, Boolean localized) {
        this(message, statusCode, field);
    }

    public SDPAPIException(String message, Object[] args, int statusCode, String field) {
        this(message, statusCode, field);
        this.args = args;
    }

    public SDPAPIException(String message, String arg, int statusCode, String field) {
        this(message, new Object[]{arg}, statusCode, field);
    }

    /** The message's text in the bundle, with its arguments (the message itself where it is no key). */
    @Override
    public String getMessage() {
        String key = super.getMessage();
        return key == null ? null : com.calvodex.sdpod.v3api.utils.SDResourceBundle.getI18nMsg(key, args);
    }

    public int getErrorCode() {
        return statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getField() {
        return field;
    }

    public Object[] getArgs() {
        return args;
    }
}
