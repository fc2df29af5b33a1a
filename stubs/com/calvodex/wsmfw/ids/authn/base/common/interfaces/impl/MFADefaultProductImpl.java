// Stand-in for the service-desk platform's MFADefaultProductImpl.
package com.calvodex.wsmfw.ids.authn.base.common.interfaces.impl;

import com.adventnet.ds.query.Criteria;
import javax.servlet.http.HttpServletRequest;

public class MFADefaultProductImpl {
    public Criteria getAccessRuleSpaceCriteria(Long userAccountId, String moduleName, String operation, HttpServletRequest httpServletRequest) {
        return null;
    }
}
