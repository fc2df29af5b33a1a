// Stand-in for the service-desk platform's EntityListener.
package com.calvodex.sdpod.v3api.listener;

public interface EntityListener {
}
