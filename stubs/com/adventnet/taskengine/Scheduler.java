// Stand-in for the service-desk platform's Scheduler.
package com.adventnet.taskengine;

public class Scheduler {
}
