// Stand-in for the service-desk platform's SolutionListener: the platform's own listener adds nothing here.
package com.calvodex.sdpod.v3api.listener;

public class SolutionListener implements EntityListener {
}
