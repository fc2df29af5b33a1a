// Stand-in for the service-desk platform's task scheduler. No scheduler runs here: a task handed to it is logged and
// not run.
package com.adventnet.taskengine;

import java.util.logging.Logger;

public class Scheduler {
    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static Scheduler instance = new Scheduler();

    public static Scheduler getInstance() {
        return instance;
    }

    public void executeAsynchronously(String taskClass, long delay, Object schedule, Object taskInput, int retries, Object taskData, String pool) {
        LOGGER.info("Task not run (no scheduler here): " + taskClass);
    }
}
