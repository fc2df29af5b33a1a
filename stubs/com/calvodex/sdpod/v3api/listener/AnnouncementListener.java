// Stand-in for the service-desk platform's AnnouncementListener.
package com.calvodex.sdpod.v3api.listener;

public class AnnouncementListener {
}
