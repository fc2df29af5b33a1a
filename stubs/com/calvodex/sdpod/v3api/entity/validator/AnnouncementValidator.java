// Stand-in for the service-desk platform's AnnouncementValidator.
package com.calvodex.sdpod.v3api.entity.validator;

public class AnnouncementValidator {
}
