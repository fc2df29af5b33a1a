// Stand-in for the service-desk platform's AssetEntityHandler: the assets a field referring to assets offers, with their
// product and product type; they start from every asset (the platform's own asset-state filter is not known here).
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONObject;

public class AssetEntityHandler extends DefaultEntityHandler {
    public AssetEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        SelectQuery sq = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
        sq.addJoin(new Join(entity.getTableName(), "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.LEFT_JOIN));
        return sq;
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return toReturn != null ? toReturn : new Criteria(Column.getColumn(entity.getTableName(), entity.getPkColumn()), null, QueryConstants.NOT_EQUAL);
    }
}
