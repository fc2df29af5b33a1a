// Stand-in for the service-desk platform's AccountDisplay.
package com.adventnet.servicedesk.utils;

public class AccountDisplay {
}
