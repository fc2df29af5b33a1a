// Stand-in for the service-desk platform's FromClause.
package com.adventnet.swissqlapi.sql.statement.select;

public class FromClause {
}
