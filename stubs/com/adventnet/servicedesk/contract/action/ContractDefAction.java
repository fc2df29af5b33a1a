// Stand-in for the service-desk platform's ContractDefAction.
package com.adventnet.servicedesk.contract.action;

public class ContractDefAction {
}
