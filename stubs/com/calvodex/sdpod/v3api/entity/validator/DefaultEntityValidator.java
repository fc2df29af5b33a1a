// Stand-in for the service-desk platform's DefaultEntityValidator: the validation steps the V3 API runs before a write.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class DefaultEntityValidator {
    protected Entity entity;

    public DefaultEntityValidator(Entity entity) {
        this.entity = entity;
    }

    /** First step, on the stored bean (null on add) and the bean to be written. */
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    }

    /** Second step, on the fields that change. */
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    }

    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        return true;
    }

    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        return true;
    }
}
