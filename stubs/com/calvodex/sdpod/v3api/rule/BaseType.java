// Stand-in for the service-desk platform's BaseType.
package com.calvodex.sdpod.v3api.rule;

public class BaseType {
}
