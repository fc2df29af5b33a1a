// Stand-in for the service-desk platform's RoleEntityMigrationHandler.
package com.calvodex.servicedesk.optood.handlers;

public class RoleEntityMigrationHandler {
}
