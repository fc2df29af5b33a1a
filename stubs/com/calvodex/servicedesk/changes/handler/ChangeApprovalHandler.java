// Stand-in for the service-desk platform's ChangeApprovalHandler.
package com.calvodex.servicedesk.changes.handler;

public class ChangeApprovalHandler {
}
