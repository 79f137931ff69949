/*
 * Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * What a {@link JobService} is told of the job it runs.
 */
public interface JobParameters {

    String getTag();

    Bundle getExtras();
}
