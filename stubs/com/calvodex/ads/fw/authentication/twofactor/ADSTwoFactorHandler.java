// Stand-in for the service-desk platform's ADSTwoFactorHandler.
package com.calvodex.ads.fw.authentication.twofactor;

public class ADSTwoFactorHandler {
}
