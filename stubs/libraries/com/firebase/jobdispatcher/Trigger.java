/*
 * Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.firebase.jobdispatcher;

public final class Trigger {

    /** Run the job as soon as possible. */
    public static final Trigger NOW = new Trigger();

    private Trigger() {
    }
}
