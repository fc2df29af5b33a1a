// Stand-in for the service-desk platform's SamlAction.
package com.calvodex.servicedesk.authentication.saml.action;

public class SamlAction {
}
