package com.calvodex.mspdesk.integ;

public class IntegrationUtil {
}
