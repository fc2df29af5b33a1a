// Stand-in for the service-desk platform's UDFMigrationHandler: the migration of additional fields from an
// on-premise service desk.
package com.calvodex.servicedesk.optood.handlers;

public class UDFMigrationHandler extends DefaultEntityMigrationHandler {
}
