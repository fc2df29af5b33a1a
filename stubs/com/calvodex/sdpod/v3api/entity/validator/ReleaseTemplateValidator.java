// Stand-in for the service-desk platform's ReleaseTemplateValidator: a release template made the default one (is_default) is checked by the MSP layer's MSPProjectAndChangeAPIValidationUtil.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import java.util.Map;

public class ReleaseTemplateValidator extends DefaultEntityValidator {
    public ReleaseTemplateValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        MSPProjectAndChangeAPIValidationUtil.getInstance().validateForDefaultTemplate(diff, currentBean);
        return super.validate(diff, currentBean, apiRequest);
    }
}
