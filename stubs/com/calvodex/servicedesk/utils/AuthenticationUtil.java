// Stand-in for the service-desk platform's AuthenticationUtil: URL utilities of the login pages.
package com.calvodex.servicedesk.utils;

public class AuthenticationUtil {

    /** scheme://host[:port] with the scheme's default port (80 for http, 443 for https) left out. */
    public static String replaceDefaultPorts(String scheme, String hostAndPort) {
        String url = scheme + "://" + hostAndPort;
        if (("http".equalsIgnoreCase(scheme) && url.endsWith(":80")) || ("https".equalsIgnoreCase(scheme) && url.endsWith(":443"))) {
            url = url.substring(0, url.lastIndexOf(':'));
        }
        return url;
    }
}
