// Stand-in for the service-desk platform's MFADefaultProductImpl.
package com.calvodex.wsmfw.ids.authn.base.common.interfaces.impl;

public class MFADefaultProductImpl {
}
