// Stand-in for the service-desk platform's TelephonyListener.
package com.calvodex.servicedesk.telephony;

public class TelephonyListener {
}
