// Stand-in for the service-desk platform's MFAMigrationHandler.
package com.calvodex.ads.fw.authentication.mfa;

public class MFAMigrationHandler {
}
