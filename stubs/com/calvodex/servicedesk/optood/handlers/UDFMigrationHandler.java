// Stand-in for the service-desk platform's UDFMigrationHandler.
package com.calvodex.servicedesk.optood.handlers;

public class UDFMigrationHandler extends DefaultEntityMigrationHandler {
}
