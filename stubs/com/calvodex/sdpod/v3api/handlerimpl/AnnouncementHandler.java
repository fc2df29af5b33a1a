// Stand-in for the service-desk platform's AnnouncementHandler.
package com.calvodex.sdpod.v3api.handlerimpl;

public class AnnouncementHandler {
}
