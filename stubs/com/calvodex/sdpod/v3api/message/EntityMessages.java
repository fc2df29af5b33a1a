// Stand-in for the service-desk platform's EntityMessages.
package com.calvodex.sdpod.v3api.message;

public class EntityMessages {
}
