package com.pririrex.dashboard.fragments.base;

import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

/**
 * A page of the dashboard: MainActivity shows it and titles itself with {@link #getTitle()}.
 */
public abstract class BasePageFragment extends Fragment {

    /**
     * Must return a string resource id; MainActivity passes it to setTitle.
     */
    public abstract @StringRes int getTitle();
}
