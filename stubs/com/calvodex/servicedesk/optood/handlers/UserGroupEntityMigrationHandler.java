// Stand-in for the service-desk platform's UserGroupEntityMigrationHandler.
package com.calvodex.servicedesk.optood.handlers;

public class UserGroupEntityMigrationHandler extends DefaultEntityMigrationHandler {
}
