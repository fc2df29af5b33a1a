// Stand-in for the service-desk platform's WhereColumn.
package com.adventnet.swissqlapi.sql.statement.select;

public class WhereColumn {
}
