// Stand-in for the service-desk platform's SDAuthImpl: the sign-in implementation the MSP layer extends.
package com.calvodex.adsf.impl;

public class SDAuthImpl {
}
