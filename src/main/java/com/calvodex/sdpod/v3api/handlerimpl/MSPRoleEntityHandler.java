/*
 * Narrows the inherited all-roles query: ReportConfigAdmin is hidden unless its feature flag is
 * on, SDReleaseManager is hidden under an SCP license, and SCPSalesRep is always hidden. Each
 * exclusion is ANDed as a NOT_EQUAL on AaaRole.NAME.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

public class MSPRoleEntityHandler extends RoleEntityHandler
{

	public MSPRoleEntityHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected Criteria getAllRolesCriteria() throws Exception 
	{
		// The base criteria must be non-null, since each exclusion is chained onto it with and.
		Criteria criteria =super.getAllRolesCriteria();
		if(!FeatureConfigurator.IS_REPORT_CONFIG_ADMIN_ROLE_ENABLED)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "ReportConfigAdmin", QueryConstants.NOT_EQUAL));
		}
		if(ServiceDeskUtil.isSCPLicense())
		{
			criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDReleaseManager", QueryConstants.NOT_EQUAL));
		}
		criteria = criteria.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SCPSalesRep", QueryConstants.NOT_EQUAL));
		return criteria;
	}
}
