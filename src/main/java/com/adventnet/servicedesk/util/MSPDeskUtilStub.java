package com.adventnet.servicedesk.util;

public class MSPDeskUtilStub {
}
