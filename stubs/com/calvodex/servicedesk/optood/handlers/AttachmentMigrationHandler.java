// Stand-in for the service-desk platform's AttachmentMigrationHandler: the migration of attachments from an
// on-premise service desk.
package com.calvodex.servicedesk.optood.handlers;

public class AttachmentMigrationHandler extends DefaultEntityMigrationHandler {
}
