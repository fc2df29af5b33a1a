// Stand-in for the service-desk platform's WorklogListener.
package com.calvodex.sdpod.v3api.listener;

public class WorklogListener {
}
