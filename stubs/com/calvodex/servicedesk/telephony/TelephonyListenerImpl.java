// Stand-in for the service-desk platform's TelephonyListenerImpl: no phone system (CTI) runs here, so a call event
// is only logged.
package com.calvodex.servicedesk.telephony;

import java.util.logging.Logger;

public class TelephonyListenerImpl implements TelephonyListener {
    private static final Logger LOGGER = Logger.getLogger(TelephonyListenerImpl.class.getName());
    private static TelephonyListenerImpl instance = new TelephonyListenerImpl();

    public static TelephonyListenerImpl getInstance() {
        return instance;
    }

    @Override
    public void incomingCall(String callerNumber, String technician) {
        LOGGER.info("Incoming call from " + callerNumber + " for " + technician);
    }

    @Override
    public void callHungUp(String callerNumber, String technician) {
        LOGGER.info("Call from " + callerNumber + " for " + technician + " hung up");
    }
}
