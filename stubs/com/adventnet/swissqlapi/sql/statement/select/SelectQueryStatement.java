// Stand-in for the service-desk platform's SelectQueryStatement.
package com.adventnet.swissqlapi.sql.statement.select;

public class SelectQueryStatement {
}
