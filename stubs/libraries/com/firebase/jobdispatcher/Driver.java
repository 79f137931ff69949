/*
 * Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.firebase.jobdispatcher;

/**
 * Hands jobs to whatever runs them.
 */
public interface Driver {

    int SCHEDULE_RESULT_SUCCESS = 0;
    int SCHEDULE_RESULT_NO_DRIVER_AVAILABLE = 1;

    int schedule(Job job);
}
