// Stand-in for the service-desk platform's AIModule: the bean of an AI-summary call (which action it asks for).
package com.calvodex.sdpod.v3api.bean;

public class AIModule extends EntityBeanObject {
    public String getAction() {
        return optString("action", null);
    }
}
