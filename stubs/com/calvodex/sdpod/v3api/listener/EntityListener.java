// Stand-in for the service-desk platform's EntityListener: told before and after an entity is written.
package com.calvodex.sdpod.v3api.listener;

public interface EntityListener {
    default void beforeDBEvent(EntityEvent event) throws Exception {
    }

    default void afterDBEvent(EntityEvent event) throws Exception {
    }
}
