// Stand-in for the service-desk platform's SecurityUtil.
package com.adventnet.iam.security;

public class SecurityUtil {
}
