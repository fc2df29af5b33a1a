// Stand-in for the service-desk platform's ForeignKeyDefinition.
package com.adventnet.db.persistence.metadata;

public class ForeignKeyDefinition {
}
