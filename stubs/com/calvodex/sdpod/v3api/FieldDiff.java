// Stand-in for the service-desk platform's FieldDiff.
package com.calvodex.sdpod.v3api;

public class FieldDiff {
}
