package com.pririrex.libs.commons.services;

import android.content.Context;
import android.widget.RemoteViewsService;

/**
 * A service that gives the rows of collection app widgets.
 */
public abstract class BaseAppWidgetRemoteViewsService extends RemoteViewsService {

    /**
     * Returns the service itself, which already is a Context.
     */
    public Context getContext() {
        return this;
    }
}
