// Stand-in for the service-desk platform's DefaultFilterImpl.
package com.calvodex.servicedesk.customfilter.module;

public class DefaultFilterImpl {
}
