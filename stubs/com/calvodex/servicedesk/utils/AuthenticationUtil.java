// Stand-in for the service-desk platform's AuthenticationUtil.
package com.calvodex.servicedesk.utils;

public class AuthenticationUtil {
}
