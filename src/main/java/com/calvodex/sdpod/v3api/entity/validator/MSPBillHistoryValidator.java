/*
 * Rejects a bill history entry whose paid flag and paid date disagree, then runs the default field
 * checks.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.logging.Logger;

public class MSPBillHistoryValidator extends DefaultEntityValidator
{
    private static final Logger LOGGER = Logger.getLogger(MSPBillHistoryValidator.class.getName());

    public MSPBillHistoryValidator(Entity entity)
	{
		super(entity);
	}
    
    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean)
            throws Exception {
        // When bill_paid is present, true needs a bill_paid_date and false forbids one. For
        // example, bill_paid=false with a date gives error 4001 on bill_paid_date. Without
        // bill_paid no pairing check is made.
        Long billPaidValue = currentBean.getDateTimeValue("bill_paid_date");
        Boolean billPaid = null;
        if(currentBean.has("bill_paid")) {
            billPaid = currentBean.getBoolean("bill_paid");
        }

        if(billPaid != null && (billPaid && billPaidValue == null || !billPaid && billPaidValue != null)) {
            //bill_paid is true and bill_paid_date is not given, bill_paid is false and bill_paid_date is given
            throw new SDPAPIException(4001, "bill_paid_date");
        }
        return super.doFieldValidation(diff, apiRequest, currentBean);
    }
}
