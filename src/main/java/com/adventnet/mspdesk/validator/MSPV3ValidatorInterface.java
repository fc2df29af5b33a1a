/*
 * Declares one check that a V3 request must pass, given the validator's JSON settings, the map of
 * changed fields, the request and the current bean, and returns whether the check holds.
 */
package com.adventnet.mspdesk.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

import org.json.JSONObject;

/**
 * A validation of a V3 field that depends on the entity's accounts; validationJSON names the
 * field and the validator's settings.
 */
public interface MSPV3ValidatorInterface {

    boolean validate(JSONObject validationJSON, Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception;
}
