// Stand-in for the service-desk platform's RelationalAPI.
package com.adventnet.db.api;

public class RelationalAPI {
}
