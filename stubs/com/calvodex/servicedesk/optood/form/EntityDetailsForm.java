// Stand-in for the service-desk platform's EntityDetailsForm: the migration state of one entity (the last id
// migrated, the parent's key, values passed between migration steps).
package com.calvodex.servicedesk.optood.form;

import java.util.HashMap;
import java.util.Map;

public class EntityDetailsForm {
    private Long lastProcessedID;
    private Object primaryKeyValue;
    private final Map<String, Object> transientValues = new HashMap<>();

    public Long getLastProcessedID() {
        return lastProcessedID;
    }

    public Object getTransientValue(String name) {
        return transientValues.get(name);
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
