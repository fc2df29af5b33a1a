// Stand-in for the service-desk platform's UserCallState.
package com.calvodex.servicedesk.asset.util;

public class UserCallState {
}
