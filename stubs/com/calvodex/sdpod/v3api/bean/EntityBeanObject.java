// Stand-in for the service-desk platform's EntityBeanObject.
package com.calvodex.sdpod.v3api.bean;

public class EntityBeanObject {
}
