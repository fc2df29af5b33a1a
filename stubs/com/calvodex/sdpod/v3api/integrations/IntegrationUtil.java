// Stand-in for the service-desk platform's IntegrationUtil.
package com.calvodex.sdpod.v3api.integrations;

public class IntegrationUtil {
}
