// Stand-in for the service-desk platform's UserGroupEntityMigrationHandler: the migration of user groups from an
// on-premise service desk.
package com.calvodex.servicedesk.optood.handlers;

public class UserGroupEntityMigrationHandler extends DefaultEntityMigrationHandler {
}
