// Stand-in for the service-desk platform's PreDefaultEntityHandler: a handler that also records child updates in the parent's history.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;
import java.util.Map;

public class PreDefaultEntityHandler extends DefaultEntityHandler {
    public PreDefaultEntityHandler(Entity entity) {
        super(entity);
    }

    /** The platform keeps no separate history of child updates here. */
    public void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operation, String desc, List<FieldDiff> diffs, DataObject childDO, Map<String, Long> entityIDMap, Object additionalInfo) throws Exception {
    }
}
