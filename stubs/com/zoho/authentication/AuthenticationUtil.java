// Stand-in for the service-desk platform's AuthenticationUtil.
package com.zoho.authentication;

public class AuthenticationUtil {
}
