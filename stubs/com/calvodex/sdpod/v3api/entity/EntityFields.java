// Stand-in for the service-desk platform's EntityFields: field look-ups of a registry entity.
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityFields {
    public static Field getFieldByName(Entity entity, String name) {
        return entity == null ? null : entity.getFieldByName(name);
    }

    public static List<Field> getFields(Entity entity) {
        return entity.getFields();
    }

    public static Map<String, Field> getFieldMap(Entity entity) {
        Map<String, Field> map = new LinkedHashMap<>();
        for (Field f : entity.getFields()) {
            map.put(f.getName(), f);
        }
        return map;
    }

    /** The fields shown in a partial (reference) object: id and name. */
    public static List<Field> getPartialFields(Entity entity) {
        List<Field> partial = new ArrayList<>();
        for (String name : new String[]{"id", "name"}) {
            Field f = entity.getFieldByName(name);
            if (f != null) {
                partial.add(f);
            }
        }
        return partial;
    }

    public static Field getIdentifierField(Entity entity) {
        return entity.getFieldByName("id");
    }

    /** The field of the parent entity that holds a collection of the child entity; else the child's field holding a collection of the parent (its mapping to the parent, e.g. associated_account_groups). */
    public static Field getCollectionFieldFromParentEntity(Entity parent, Entity child) {
        for (Field f : parent.getFields()) {
            if (f.isCollection() && child.getName().equals(f.getReferredEntityName())) {
                return f;
            }
        }
        for (Field f : child.getFields()) {
            if (f.isCollection() && parent.getName().equals(f.getReferredEntityName())) {
                return f;
            }
        }
        return null;
    }
}
