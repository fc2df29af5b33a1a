// Stand-in for the service-desk platform's ForeignKeyDefinition: a foreign key of the H2 schema.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {
    private final String slaveTableName;
    private final List<String> slaveColumns = new ArrayList<>();
    private final List<String> masterColumns = new ArrayList<>();

    public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName) {
        this.slaveTableName = slaveTableName;
    }

    /** The referring table. */
    public String getSlaveTableName() {
        return slaveTableName;
    }

    public List<String> getFkColumns() {
        return slaveColumns;
    }

    public List<String> getFkRefColumns() {
        return masterColumns;
    }
}
