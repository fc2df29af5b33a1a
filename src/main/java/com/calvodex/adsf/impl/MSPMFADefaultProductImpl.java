/*
 * Chooses the access rule criteria per module: login keeps the default behaviour, and every other
 * module is limited to the access rule assigned to the given user.
 */
package com.calvodex.adsf.impl;

import com.adventnet.ds.query.Criteria;
import com.calvodex.adsf.utils.MSPTFAUtil;
import com.calvodex.wsmfw.ids.authn.base.common.accessrule.AccessRuleUtil;
import com.calvodex.wsmfw.ids.authn.base.common.interfaces.impl.MFADefaultProductImpl;

import javax.servlet.http.HttpServletRequest;

public class MSPMFADefaultProductImpl extends MFADefaultProductImpl
{
	@Override
	public Criteria getAccessRuleSpaceCriteria(final Long userAccountId, final String moduleName, final String operation, HttpServletRequest httpServletRequest)
	{
		if ("Login".equals(moduleName))
		{
			return super.getAccessRuleSpaceCriteria(userAccountId, moduleName, operation, httpServletRequest);
		}

		try
		{
			// Checked exceptions from the rule lookup are wrapped in RuntimeException, because
			// this override cannot declare them.
			return AccessRuleUtil.getRuleIdSpaceCriteria(0, MSPTFAUtil.getInstance().getAccessRuleIdForGivenUser(userAccountId), null, null, false);
		}
		catch(final Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
