// Stand-in for the service-desk platform's MFAConfigAuditImpl.
package com.calvodex.adsf.impl;

public class MFAConfigAuditImpl {
}
