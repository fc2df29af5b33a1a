// Stand-in for the service-desk platform's SolutionTransformer.
package com.calvodex.sdpod.v3api.transformer;

public class SolutionTransformer {
}
