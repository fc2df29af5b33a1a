// Stand-in for the service-desk platform's TelephonyListenerImpl.
package com.calvodex.servicedesk.telephony;

public class TelephonyListenerImpl {
}
