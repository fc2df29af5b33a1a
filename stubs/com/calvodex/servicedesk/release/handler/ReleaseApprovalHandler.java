// Stand-in for the service-desk platform's ReleaseApprovalHandler.
package com.calvodex.servicedesk.release.handler;

public class ReleaseApprovalHandler {
}
