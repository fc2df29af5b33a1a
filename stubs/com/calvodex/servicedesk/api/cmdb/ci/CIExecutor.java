// Stand-in for the service-desk platform's CIExecutor.
package com.calvodex.servicedesk.api.cmdb.ci;

public class CIExecutor {
}
