// Stand-in for the service-desk platform's MFADefaultProductImpl: the access-rule scope of two-factor sign-in; the
// base adds none.
package com.calvodex.wsmfw.ids.authn.base.common.interfaces.impl;

import com.adventnet.ds.query.Criteria;

import javax.servlet.http.HttpServletRequest;

public class MFADefaultProductImpl {
    public Criteria getAccessRuleSpaceCriteria(Long userAccountId, String moduleName, String operation, HttpServletRequest httpServletRequest) {
        return null;
    }
}
