// Stand-in for the service-desk platform's SoftwareListViewController.
package com.adventnet.servicedesk.software.action;

public class SoftwareListViewController {
}
