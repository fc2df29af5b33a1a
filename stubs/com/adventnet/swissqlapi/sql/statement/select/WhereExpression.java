// Stand-in for the service-desk platform's WhereExpression.
package com.adventnet.swissqlapi.sql.statement.select;

public class WhereExpression {
}
