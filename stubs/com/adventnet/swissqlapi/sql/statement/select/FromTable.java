// Stand-in for the service-desk platform's FromTable.
package com.adventnet.swissqlapi.sql.statement.select;

public class FromTable {
}
