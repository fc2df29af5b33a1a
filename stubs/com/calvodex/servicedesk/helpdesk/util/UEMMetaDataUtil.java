// Stand-in for the service-desk platform's UEMMetaDataUtil.
package com.calvodex.servicedesk.helpdesk.util;

public class UEMMetaDataUtil {
}
