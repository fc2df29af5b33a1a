// Stand-in for the service-desk platform's WhereItem.
package com.adventnet.swissqlapi.sql.statement.select;

public class WhereItem {
}
