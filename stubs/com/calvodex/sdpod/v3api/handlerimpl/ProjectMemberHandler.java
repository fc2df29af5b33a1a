// Stand-in for the service-desk platform's project member handler (ProjectMembers): the users a project may take as members are those the MSP layer's MSPProjectUtil allows for the project of the path.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

import java.util.ArrayList;

public class ProjectMemberHandler extends DefaultEntityHandler {
    public ProjectMemberHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        if (!"user".equals(referringField.getName()) || apiRequest.navigationInfo == null) {
            return baseCrit;
        }
        return and(baseCrit, MSPProjectUtil.getInstance().getAllowedProjectMembersCriteria(apiRequest.navigationInfo.getParentId()));
    }
}
