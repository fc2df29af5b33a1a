// Stand-in for the service-desk platform's project template member handler: the users a template may take as members are those the MSP layer's MSPProjectTemplateUtil allows for the template of the path.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;

import java.util.ArrayList;

public class ProjectTemplateMemberHandler extends DefaultEntityHandler {
    public ProjectTemplateMemberHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        if (!"user".equals(referringField.getName()) || apiRequest.navigationInfo == null) {
            return baseCrit;
        }
        return and(baseCrit, MSPProjectTemplateUtil.getInstance().getAllowedProjectTemplateMembersCriteria(apiRequest.navigationInfo.getParentId()));
    }
}
