// Stand-in for the service-desk platform's WorkFlowExecutionIO: the entity a workflow run works on.
package com.calvodex.sdpod.v3api.workflow;

public class WorkFlowExecutionIO {
    public EntityDOHolder entityDOHolder;

    public WorkFlowExecutionIO(EntityDOHolder entityDOHolder) {
        this.entityDOHolder = entityDOHolder;
    }
}
