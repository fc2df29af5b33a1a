// Stand-in for the service-desk platform's EntityBeanUtil: compares beans and makes reference objects.
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class EntityBeanUtil {
    /** The fields whose value differs between the old bean (null on add) and the new one. */
    public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
        Map<String, FieldDiff> diff = new LinkedHashMap<>();
        if (newBean == null) {
            return diff;
        }
        for (String key : newBean.keySet()) {
            Object newValue = newBean.opt(key);
            Object oldValue = oldBean == null ? null : oldBean.opt(key);
            if (!sameValue(oldValue, newValue)) {
                diff.put(key, new FieldDiff(key, oldValue, newValue));
            }
        }
        return diff;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a == null || JSONObject.NULL.equals(a)) {
            return b == null || JSONObject.NULL.equals(b);
        }
        if (b == null) {
            return false;
        }
        if (a instanceof JSONObject && b instanceof JSONObject) {
            Object idA = ((JSONObject) a).opt("id");
            Object idB = ((JSONObject) b).opt("id");
            if (idA != null && idB != null) {
                return idA.toString().equals(idB.toString());
            }
            return ((JSONObject) a).similar(b);
        }
        if (a instanceof org.json.JSONArray && b instanceof org.json.JSONArray) {
            return ((org.json.JSONArray) a).similar(b);
        }
        return Objects.equals(a.toString(), b.toString());
    }

    /** A reference object {"id": id} of the entity. */
    public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception {
        Entity entity = Entity.getByName(entityName);
        EntityBeanObject bean = entity == null ? new EntityBeanObject() : entity.getNewBeanObject();
        bean.put("id", id == null ? JSONObject.NULL : id);
        return bean;
    }
}
