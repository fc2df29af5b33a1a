// Stand-in for the service-desk platform's ServiceDeskException: the service desk's checked error (message and error
// code).
package com.adventnet.servicedesk;

public class ServiceDeskException extends Exception {
    private int errorCode;

    public ServiceDeskException() {
    }

    public ServiceDeskException(String message) {
        super(message);
    }

    public ServiceDeskException(String message, Exception cause) {
        super(message, cause);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
