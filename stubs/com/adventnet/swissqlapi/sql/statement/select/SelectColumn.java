// Stand-in for the service-desk platform's SelectColumn.
package com.adventnet.swissqlapi.sql.statement.select;

public class SelectColumn {
}
