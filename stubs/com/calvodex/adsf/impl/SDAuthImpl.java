// Stand-in for the service-desk platform's SDAuthImpl.
package com.calvodex.adsf.impl;

public class SDAuthImpl {
}
