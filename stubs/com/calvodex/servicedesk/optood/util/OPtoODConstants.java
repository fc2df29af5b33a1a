// Stand-in for the service-desk platform's OPtoODConstants: constants of the migration from an on-premise service desk.
package com.calvodex.servicedesk.optood.util;

public class OPtoODConstants {
    public static final int BATCH_SIZE = 100;
}
