// Stand-in for the service-desk platform's UserBeanValidator: the order of the user checks; the platform's own checks add nothing here.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;

public class UserBeanValidator extends DefaultEntityValidator {
    public UserBeanValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest.operation == EntityOperation.ADD) {
            validateEntityForAdd(newBean, apiRequest);
        } else if (apiRequest.operation == EntityOperation.UPDATE) {
            if (apiRequest.isBulkOperation() && newBean instanceof UserBean) {
                handleBulkOperation((UserBean) newBean, (UserBean) oldBean, apiRequest);
            }
            validateEntityForUpdate(newBean, oldBean, apiRequest);
        }
        if (newBean.isUserGivenField("associated_roles")) {
            if (newBean instanceof UserBean) {
                associatedRolesValidation((UserBean) newBean, (UserBean) oldBean, apiRequest);
            }
            validatingAssociatedRolesForUser(newBean);
        }
        if (newBean.isUserGivenField("associated_sites")) {
            associatedSiteValidationBuildSpecific(newBean, apiRequest);
            if (newBean instanceof UserBean) {
                preProcessSiteChanges((UserBean) newBean);
            }
        }
        preProcess(newBean, apiRequest);
    }

    public void handleBulkOperation(UserBean newBean, UserBean oldBean, APIRequest apiRequest) throws Exception {
    }

    protected void validateEntityForAdd(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
    }

    protected void validateEntityForUpdate(EntityBeanObject newBean, EntityBeanObject oldBean, APIRequest apiRequest) throws Exception {
    }

    protected void associatedRolesValidation(UserBean newBean, UserBean oldBean, APIRequest apiRequest) throws Exception {
    }

    public void validatingAssociatedRolesForUser(EntityBeanObject newBean) throws Exception {
    }

    protected void associatedSiteValidationBuildSpecific(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
    }

    public void preProcessSiteChanges(UserBean newBean) throws Exception {
    }

    protected void preProcess(EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
    }
}
