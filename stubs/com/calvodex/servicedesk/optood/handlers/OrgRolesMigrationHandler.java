// Stand-in for the service-desk platform's OrgRolesMigrationHandler.
package com.calvodex.servicedesk.optood.handlers;

public class OrgRolesMigrationHandler extends DefaultEntityMigrationHandler {
}
