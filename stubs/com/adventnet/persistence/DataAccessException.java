// Stand-in for the service-desk platform's DataAccessException.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    private int errorCode = -1;

    public DataAccessException() {
        super();
    }

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
        if (cause instanceof java.sql.SQLException) {
            errorCode = ((java.sql.SQLException) cause).getErrorCode();
        }
    }

    public int getErrorCode() {
        return errorCode;
    }
}
