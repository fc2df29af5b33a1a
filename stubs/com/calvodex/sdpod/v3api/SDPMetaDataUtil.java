// Stand-in for the service-desk platform's SDPMetaDataUtil: how tables refer to each other.
package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

public class SDPMetaDataUtil {
    /** The column of the mapping table that refers to the template (entity) table, from the foreign keys of the schema. */
    public static String getReferringColumnName(String referredTable, String referringTable, Entity entity) throws Exception {
        List<ForeignKeyDefinition> fks = MetaDataUtil.getForeignKeys(referredTable, referringTable);
        if (fks == null || fks.isEmpty()) {
            return null;
        }
        return fks.get(0).getFkColumns().get(0);
    }
}
