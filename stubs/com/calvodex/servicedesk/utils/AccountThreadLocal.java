// Stand-in for the service-desk platform's AccountThreadLocal.
package com.calvodex.servicedesk.utils;

public class AccountThreadLocal {
}
