// Stand-in for the service-desk platform's SelectStatement.
package com.adventnet.swissqlapi.sql.statement.select;

public class SelectStatement {
}
