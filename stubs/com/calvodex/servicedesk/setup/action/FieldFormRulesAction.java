// Stand-in for the service-desk platform's FieldFormRulesAction.
package com.calvodex.servicedesk.setup.action;

public class FieldFormRulesAction {
}
