// Stand-in for the service-desk platform's EntityTransformer.
package com.calvodex.sdpod.v3api.handler;

public class EntityTransformer {
}
