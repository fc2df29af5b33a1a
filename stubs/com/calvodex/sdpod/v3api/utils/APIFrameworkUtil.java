// Stand-in for the service-desk platform's APIFrameworkUtil: utilities of the V3 API framework.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class APIFrameworkUtil {
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return mergeCriteria(first, second, true);
    }

    public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return isAnd ? first.and(second) : first.or(second);
    }

    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, Boolean isGetList) {
        AuthInfo info = new AuthInfo(entity, operation);
        info.parentInfo = navigationInfo;
        info.operationName = operationName;
        info.isGetList = isGetList != null && isGetList;
        return info;
    }

    /** The parents in a path such as "/requests/5/worklogs". */
    public static NavigationInfo getNavigationInfo(String path) {
        return EntityLocator.getURIParseResult(path).navigationInfo;
    }

    /** Entity name to id, for the parents in the request's path and the entity itself. */
    public static Map<String, Long> getEntityIDMap(APIRequest apiRequest) {
        Map<String, Long> map = new LinkedHashMap<>();
        for (NavigationInfo n = apiRequest.navigationInfo; n != null; n = n.getGrandParentInfo()) {
            map.put(n.getParentEntity().getName(), n.getParentId());
        }
        if (apiRequest.entity != null && apiRequest.entityId != null) {
            map.put(apiRequest.entity.getName(), apiRequest.entityId);
        }
        return map;
    }

    /**
     * The id a reference field's JSON names: its "id", or the row of the referred entity's table whose
     * name column holds its "name". A name that matches nothing is refused on the field.
     */
    public static Long checkAllowedValueAndGetId(Entity entity, Field field, Long entityId, JSONObject refJSON, Object currentValue) throws Exception {
        if (refJSON == null) {
            return null;
        }
        if (refJSON.has("id") && !refJSON.isNull("id")) {
            return Long.valueOf(refJSON.get("id").toString());
        }
        Entity referred = field == null || field.getReferredEntityName() == null ? null : Entity.getByName(field.getReferredEntityName());
        Field nameField = referred == null ? null : referred.getFieldByName("name");
        if (nameField != null && refJSON.has("name")) {
            // The name may be held in another table of the entity (a site's in SDOrganization), keyed by the entity's id.
            String table = nameField.getTableName() != null ? nameField.getTableName() : referred.getTableName();
            String idColumn = table.equals(referred.getTableName()) ? referred.getPkColumn() : referred.getIdColumnOf(table);
            DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, nameField.getColumnName()), refJSON.get("name"), QueryConstants.EQUAL));
            if (dobj.containsTable(table)) {
                return Long.valueOf(dobj.getFirstValue(table, idColumn).toString());
            }
        }
        throw new SDPAPIException("sdp.api.invalid.fields", 4001, field == null ? null : field.getName());
    }
}
