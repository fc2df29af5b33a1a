// Stand-in for the service-desk platform's SolutionListener.
package com.calvodex.sdpod.v3api.listener;

public class SolutionListener {
}
