// Stand-in for the service-desk platform's LicenseAgreementAction.
package com.adventnet.servicedesk.software.action;

public class LicenseAgreementAction {
}
