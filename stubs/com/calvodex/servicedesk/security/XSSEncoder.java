// Stand-in for the service-desk platform's XSSEncoder.
package com.calvodex.servicedesk.security;

public class XSSEncoder {
}
