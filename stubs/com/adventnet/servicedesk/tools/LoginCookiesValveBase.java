// Stand-in for the service-desk platform's LoginCookiesValveBase.
package com.adventnet.servicedesk.tools;

public class LoginCookiesValveBase {
}
