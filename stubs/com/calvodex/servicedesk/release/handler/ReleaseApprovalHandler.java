// Stand-in for the service-desk platform's ReleaseApprovalHandler: approvals of releases; the base keeps the
// allowed-values criteria as given.
package com.calvodex.servicedesk.release.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

public class ReleaseApprovalHandler {
    public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }
}
