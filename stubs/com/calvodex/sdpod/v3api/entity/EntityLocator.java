// Stand-in for the service-desk platform's EntityLocator.
package com.calvodex.sdpod.v3api.entity;

public class EntityLocator {
}
