// Stand-in for the service-desk platform's TableColumn.
package com.adventnet.swissqlapi.sql.statement.select;

public class TableColumn {
}
