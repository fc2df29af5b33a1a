// Stand-in for the service-desk platform's DCAPIException (an error answered by the endpoint manager).
package com.calvodex.servicedesk.asset.dc;

public class DCAPIException extends Exception {
    public DCAPIException() {
    }

    public DCAPIException(String message, long errorCode) {
        super(message);
    }
}
