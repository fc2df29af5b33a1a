// Stand-in for the service-desk platform's AccessRuleUtil.
package com.calvodex.wsmfw.ids.authn.base.common.accessrule;

public class AccessRuleUtil {
}
