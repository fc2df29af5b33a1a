// Stand-in for the service-desk platform's OrgRolesMigrationHandler: the migration of organisation roles from an
// on-premise service desk.
package com.calvodex.servicedesk.optood.handlers;

public class OrgRolesMigrationHandler extends DefaultEntityMigrationHandler {
}
