/*
 * Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
 * serves: only the members this app calls, written from its callers.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * A job: the service that runs it, its tag and its extras.
 */
public final class Job implements JobParameters {

    private final Class<? extends JobService> mService;
    private final String mTag;
    private final Bundle mExtras;

    private Job(Builder builder) {
        mService = builder.mService;
        mTag = builder.mTag;
        mExtras = builder.mExtras;
    }

    public Class<? extends JobService> getService() {
        return mService;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }

    public static final class Builder {
        private Class<? extends JobService> mService;
        private String mTag;
        private Bundle mExtras;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        /** Only {@link Trigger#NOW} is known here. */
        public Builder setTrigger(Trigger trigger) {
            return this;
        }

        /** A job handed on at once replaces nothing. */
        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        /**
         * The strategy is dropped, so jobs built here never retry, unlike in the library.
         */
        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        /**
         * @throws IllegalStateException without a service or a tag
         */
        public Job build() {
            if (mService == null || mTag == null) {
                throw new IllegalStateException("A job needs a service and a tag");
            }
            return new Job(this);
        }
    }
}
