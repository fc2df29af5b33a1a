// Stand-in for the service-desk platform's WorklogListener: the platform's own listener adds nothing here.
package com.calvodex.sdpod.v3api.listener;

public class WorklogListener implements EntityListener {
}
