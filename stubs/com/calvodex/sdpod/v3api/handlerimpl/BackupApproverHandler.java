// Stand-in for the service-desk platform's BackupApproverHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class BackupApproverHandler {
}
