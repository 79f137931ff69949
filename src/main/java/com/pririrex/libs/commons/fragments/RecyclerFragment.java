package com.pririrex.libs.commons.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririrex.libs.commons.R;

import bratania.android.fad7.Fad7;
import bratania.android.underdogs.CallSuper;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.StringRes;

/**
 * Fragment hosting a {@link RecyclerView}, with an embedded {@link ProgressBar} and a {@link TextView} which will be
 * shown when there is no data set.
 * <p>
 * This screen contains 3 elements:
 * <ul>
 * <li>the content view, which displays content of the {@link #getRecyclerView()}.</li>
 * <li>the progress bar view, shown when {@link #getRecyclerView()} data set is empty and there is no empty text.</li>
 * <li>the empty-list text view, shown when {@link #getRecyclerView()} data set is empty and the empty text is set.</li>
 * </ul>
 *
 * @see RecyclerView.Adapter
 */
public abstract class RecyclerFragment
        extends Fad7 {

    @LayoutRes
    protected int getLayoutResourceId() {
        return R.layout.nw_commons__fragment__recycler;
    }

    /**
     * Gets new implementation of {@link RecyclerView.LayoutManager}. Default is {@link LinearLayoutManager}.
     *
     * @return a new {@link RecyclerView.LayoutManager}.
     */
    @NonNull
    protected RecyclerView.LayoutManager newLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    /**
     * Updates {@link RecyclerView#getLayoutManager()} of {@link #getRecyclerView()} with new one created by {@link
     * #newLayoutManager()}.
     */
    protected void updateLayoutManager() {
        if (recyclerView != null)
            recyclerView.setLayoutManager(newLayoutManager());
    }

    /**
     * Default implementation returns {@code true}. Override this method to return {@code false} to disable updating
     * layout manager when screen orientation of this fragment changed.
     */
    protected boolean shouldUpdateLayoutManagerWhenScreenOrientationChanged() {
        return true;
    }

    /**
     * Adapter backed by a Cursor that it owns: it closes the old cursor whenever a new one is set.
     */
    public abstract static class BaseCursorAdapter<T extends RecyclerView.ViewHolder>
            extends RecyclerView.Adapter<T> {
        private static final int MSG_UPDATE_DATA_SET = 0;

        /**
         * Milliseconds. Many smoothNotifyDataSetChanged calls within this window produce a single
         * refresh.
         */
        private static final long MIN_PERIOD_DATA_SET_SMOOTH_UPDATE = 250;

        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_DATA_SET:
                        notifyDataSetChanged();
                        break;
                }
            }
        };

        private final Context context;

        public BaseCursorAdapter(@Nullable Context context) {
            this.context = context;
        }

        private Cursor cursor;

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        public Context getContext() {
            return context;
        }

        /**
         * The previous cursor is closed here, so callers must not use it after passing a new one;
         * passing null just clears the data, and passing the same cursor again keeps it open.
         */
        public synchronized void changeCursor(@Nullable Cursor cursor) {
            if (this.cursor != null && this.cursor != cursor)
                this.cursor.close();
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        @Nullable
        public Cursor getCursor() {
            return cursor;
        }

        public void smoothNotifyDataSetChanged() {
            // While a refresh is pending, further calls do nothing, which groups bursts of changes
            // into one notifyDataSetChanged.
            if (!handler.hasMessages(MSG_UPDATE_DATA_SET))
                handler.sendEmptyMessageDelayed(MSG_UPDATE_DATA_SET, MIN_PERIOD_DATA_SET_SMOOTH_UPDATE);
        }
    }

    private int screenOrientation;

    /**
     * Keeps the progress, empty-text and list visibility in step with the adapter's contents.
     */
    private final RecyclerView.AdapterDataObserver mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateUI();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateUI();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateUI();
        }
    };

    private View contentView;

    private RecyclerView recyclerView;

    private TextView textMessage;

    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved so that onConfigurationChanged rebuilds the layout manager only on a real
        // orientation change, not on other changes.
        screenOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    @CallSuper
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutResourceId(), container, false);

        contentView = view.findViewById(R.id.nw_commons__fragment__recycler__content);
        recyclerView = (RecyclerView) view.findViewById(R.id.nw_commons__fragment__recycler__recycler);
        textMessage = (TextView) view.findViewById(R.id.nw_commons__fragment__recycler__text__message);
        progressBar = (ProgressBar) view.findViewById(R.id.nw_commons__fragment__recycler__progress_bar);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout manager is created here and not in onCreateView, so a subclass's
        // newLayoutManager sees the fragment with its views bound.
        updateLayoutManager();
    }

    @Override
    public void onDestroyView() {
        // The observer leaves the adapter with the view, so the next view can take the same
        // adapter again.
        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().unregisterAdapterDataObserver(mAdapterDataObserver);
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (shouldUpdateLayoutManagerWhenScreenOrientationChanged() && screenOrientation != newConfig.orientation) {
            screenOrientation = newConfig.orientation;
            updateLayoutManager();
        }
    }

    /** @return the recycler view which is embedded in this fragment. */
    @Nullable
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** Sets adapter which will provide data set for {@link #getRecyclerView()}. */
    public void setAdapter(@Nullable RecyclerView.Adapter<?> adapter) {
        final RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
        // The observer moves from the old adapter to the new one, so a replaced adapter no longer
        // drives this fragment's UI.
        if (oldAdapter != null)
            oldAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
        if (adapter != null)
            adapter.registerAdapterDataObserver(mAdapterDataObserver);

        recyclerView.setAdapter(adapter);

        updateUI();
    }

    /** Shows the progress bar. */
    public void showProgressBar() {
        if (contentView != null && progressBar != null) {
            contentView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /** Hides the progress bar. */
    public void hideProgressBar() {
        if (contentView != null && progressBar != null) {
            progressBar.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /** Sets empty text. */
    public void setEmptyText(@StringRes int res) {
        textMessage.setText(res);
        updateUI();
    }

    /** Sets empty text. */
    public void setEmptyText(@Nullable CharSequence text) {
        textMessage.setText(text);
        updateUI();
    }

    /** Updates UI. */
    protected void updateUI() {
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null || adapter.getItemCount() == 0) {
            // An empty list with no empty text is treated as still loading, so the progress bar is
            // shown instead of a blank screen.
            if (TextUtils.isEmpty(textMessage.getText())) {
                showProgressBar();
            } else {
                hideProgressBar();
                recyclerView.setVisibility(View.GONE);
                textMessage.setVisibility(View.VISIBLE);
            }

        } else {
            hideProgressBar();
            textMessage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
