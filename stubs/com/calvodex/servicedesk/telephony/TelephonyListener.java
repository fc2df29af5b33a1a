// Stand-in for the service-desk platform's TelephonyListener: events of a phone system (CTI).
package com.calvodex.servicedesk.telephony;

public interface TelephonyListener {
    void incomingCall(String callerNumber, String technician);

    void callHungUp(String callerNumber, String technician);
}
