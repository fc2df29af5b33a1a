// Stand-in for the service-desk platform's FeatureConfigurator.
package com.calvodex.servicedesk.utils;

public class FeatureConfigurator {
}
