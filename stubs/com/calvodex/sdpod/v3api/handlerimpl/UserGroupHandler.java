// Stand-in for the service-desk platform's user group handler: a user group belongs to an account (UserGroupsAccMapping), which the MSP layer's AccountAPIUtil checks on an add or edit.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

public class UserGroupHandler extends DefaultEntityHandler {
    public UserGroupHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected void prepareNewBean(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
        super.prepareNewBean(apiRequest, bean);
        AccountAPIUtil.getInstance().validateAccountInBean(null, bean, apiRequest);
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        AccountAPIUtil.getInstance().validateAccountInBean(apiRequest.authInfo.oldBean, apiRequest.inputData.getCurrentBeanObject(), apiRequest);
        super.updateDOForEdit(apiRequest, dobj);
    }
}
