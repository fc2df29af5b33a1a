// Stand-in for the service-desk platform's AnnouncementTransformer.
package com.calvodex.sdpod.v3api.transformer;

public class AnnouncementTransformer {
}
