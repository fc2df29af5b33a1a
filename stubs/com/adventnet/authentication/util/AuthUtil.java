// Stand-in for the service-desk platform's AuthUtil.
package com.adventnet.authentication.util;

public class AuthUtil {
}
