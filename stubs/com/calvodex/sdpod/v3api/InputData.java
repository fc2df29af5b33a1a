// Stand-in for the service-desk platform's InputData.
package com.calvodex.sdpod.v3api;

public class InputData {
}
