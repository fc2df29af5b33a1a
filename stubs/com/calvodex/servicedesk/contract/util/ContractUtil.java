// Stand-in for the service-desk platform's ContractUtil.
package com.calvodex.servicedesk.contract.util;

public class ContractUtil {
}
