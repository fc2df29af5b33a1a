// Stand-in for the service-desk platform's WorklogTransformer.
package com.calvodex.sdpod.v3api.transformer;

public class WorklogTransformer {
}
