// Stand-in for the service-desk platform's AIModule: the bean of an AI-summary entity.
package com.calvodex.sdpod.v3api.bean;

public class AIModule extends EntityBeanObject {
}
