// Stand-in for the service-desk platform's MFAConfigurationUtil.
package com.calvodex.adsf.authfactor.impl;

public class MFAConfigurationUtil {
}
