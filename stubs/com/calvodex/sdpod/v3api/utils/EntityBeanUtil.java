// Stand-in for the service-desk platform's EntityBeanUtil.
package com.calvodex.sdpod.v3api.utils;

public class EntityBeanUtil {
}
