// Stand-in for the service-desk platform's DefaultEntityMigrationHandler.
package com.calvodex.servicedesk.optood.handlers;

public class DefaultEntityMigrationHandler {
}
