// Stand-in for the service-desk platform's DynamicEntityBean: the bean of an entity with additional fields.
package com.calvodex.sdpod.v3api.bean;

public class DynamicEntityBean extends EntityBeanObject {
}
