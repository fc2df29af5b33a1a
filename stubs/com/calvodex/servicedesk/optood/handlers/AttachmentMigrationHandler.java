// Stand-in for the service-desk platform's AttachmentMigrationHandler.
package com.calvodex.servicedesk.optood.handlers;

public class AttachmentMigrationHandler extends DefaultEntityMigrationHandler {
}
