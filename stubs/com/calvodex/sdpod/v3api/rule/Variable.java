// Stand-in for the service-desk platform's Variable.
package com.calvodex.sdpod.v3api.rule;

public class Variable {
}
