/*
 * Shows the home page's list of banners and, above it, a card that offers to install, update or
 * open a companion app. onCreateView sets up the list and, on its first run for this fragment,
 * hides the card, starts EmbeddedAppActionUpdater and registers PackageEventReceiver. The updater
 * reads the companion app's installed version code in the background, then picks an
 * EmbeddedAppAction, inflates the card if needed and fills in its text and icon. The receiver
 * reruns the updater when a matching package is added, replaced or removed. The card's click
 * handler acts on whichever action the updater last stored, and onDestroy unregisters the
 * receiver.
 */
package com.pririrex.dashboard.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pririrex.dashboard.BuildConfig;
import com.pririrex.dashboard.MainActivity;
import com.pririrex.dashboard.R;
import com.pririrex.dashboard.adapters.BannersAdapter;
import com.pririrex.dashboard.fragments.base.BasePageFragment;
import com.pririrex.libs.embedded_apk_installer.activities.ActivityEmbeddedApkInstaller;

public class HomeBannersFragment extends BasePageFragment implements BannersAdapter.BannersClickListener {

    /**
     * Holds the ViewStub from the layout until inflateCard replaces it with the inflated view; the
     * code checks instanceof ViewStub to tell which of the two it currently holds.
     */
    private View mCard;

    /**
     * Used both to build the IntentFilter and to filter actions in onReceive, so the registered
     * actions and the handled actions stay the same.
     */
    private static final String[] PACKAGE_EVENT_ACTIONS = new String[]{
            Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_REMOVED};
    /**
     * onCreateView searches these ids for the container package to decide whether the card and
     * package receiver are set up.
     */
    private static final String[] CONTAINER_APP_IDS = new String[] {
    };

    /**
     * Non-null only after registration in onCreateView, so it also marks that the first view
     * creation for this instance has already happened.
     */
    private PackageEventReceiver mPackageEventReceiver;
    private RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recyclerview_bare, container, false);
        mRecyclerView = ButterKnife.findById(rootView, android.R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        BannersAdapter adapter = new BannersAdapter(getActivity(), this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);

        // getActivity() returns null while the fragment is detached, so registration below is
        // skipped in that case.
        Activity a = getActivity();
        boolean containerAppDetected = false;
        for (String containerAppId : CONTAINER_APP_IDS) {
            if ("com.pririrex.pastyicons".equals(containerAppId)) {
                containerAppDetected = true;
                break;
            }
        }

        // Looked up again from the new root view on every call, so mCard points at this view
        // hierarchy's card or stub.
        mCard = ButterKnife.findById(rootView, R.id.card);
        ButterKnife.findById(rootView, R.id.moreApps).setVisibility(View.VISIBLE);
        // First creation: the card stays hidden until the updater has chosen an action and
        // inflates it.
        if (mPackageEventReceiver == null) {
            mCard.setVisibility(View.GONE);
            if (containerAppDetected && a != null) {
                new EmbeddedAppActionUpdater().execute();

                mPackageEventReceiver = new PackageEventReceiver();
                IntentFilter intentFilter = new IntentFilter();
                // Package broadcasts carry a package: URI, and an IntentFilter that declares no
                // data scheme does not match intents that carry data, so the scheme is required
                // for delivery.
                intentFilter.addDataScheme("package");
                for (String action : PACKAGE_EVENT_ACTIONS) {
                    intentFilter.addAction(action);
                }
                // Registered on the activity, which is why onDestroy unregisters it through the
                // activity.
                a.registerReceiver(mPackageEventReceiver, intentFilter);
            }
        } else {
            // The receiver already exists from an earlier creation, so the card is shown again
            // without rerunning the updater, reusing the action already stored in
            // mEmbeddedAppAction.
            if (containerAppDetected) {
                if (mCard instanceof ViewStub) {
                    mCard = inflateCard();
                } else {
                    mCard.setVisibility(View.VISIBLE);
                }
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        Activity activity = getActivity();
        // Skipped when the fragment is detached or when no receiver was registered.
        if (mPackageEventReceiver != null && activity != null) {
            activity.unregisterReceiver(mPackageEventReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Casts the host to MainActivity, so this fragment requires that host; a different
        // activity would raise ClassCastException.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showChangelogIfNecessary(false);
            ((MainActivity) getActivity()).showTutorialIfNecessary();
        }
    }

    @Override
    public void onBannerClick(String openUrl) {
        // Opens the banner's URL with ACTION_VIEW and lets the system pick the handler.
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(openUrl)));
    }

    private class PackageEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            for (String supportedAction : PACKAGE_EVENT_ACTIONS) {
                if (supportedAction.equals(action)) {
                    // For data "package:com.example.app" the scheme-specific part is
                    // "com.example.app".
                    String packageName = intent.getData().getSchemeSpecificPart();
                    if (TextUtils.isEmpty(packageName)) {
                        break;
                    }

                    // Reruns the updater only when the changed package is the embedded app of an
                    // action for this container; the inner break prevents starting several tasks
                    // for one broadcast.
                    for (EmbeddedAppAction eaa : EmbeddedAppAction.values()) {
                        if ("com.pririrex.pastyicons".equals(eaa.containerAppId) && eaa.embeddedAppId.equals(packageName)) {
                            new EmbeddedAppActionUpdater().execute();
                            break;
                        }
                    }
                    // Once the broadcast's action has matched, no other supported action needs
                    // checking.
                    break;
                }
            }
        }
    }

    /**
     * mCard must still be a ViewStub here, otherwise the cast fails; afterwards mCard is the
     * inflated view.
     */
    public View inflateCard() {
        mCard = ((ViewStub) mCard).inflate();
        mCard.findViewById(R.id.card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity a = getActivity();
                // Reads mEmbeddedAppAction at click time, so the handler follows the latest
                // updater result, not the one current at inflation.
                if (mEmbeddedAppAction != null && a != null) {
                    switch (mEmbeddedAppAction) {
                        case INSTALL_PIPTEC_CLASSIC:
                        case UPDATE_PIPTEC_CLASSIC:
                        case INSTALL_MURDERED_OUT_MIDNIGHT:
                        case UPDATE_MURDERED_OUT_MIDNIGHT: {
                            // Install and update take the same path: the bundled APK named by
                            // rawIdApkFile is extracted and installed, with resInstallingText
                            // shown while that runs.
                            ActivityEmbeddedApkInstaller.startToExtractAndInstallApkFile(a, mEmbeddedAppAction.rawIdApkFile,
                                    getString(mEmbeddedAppAction.resInstallingText));
                            break;
                        }
                        case OPEN_PIPTEC_CLASSIC:
                        case OPEN_MURDERED_OUT_MIDNIGHT: {
                            // Builds a launch intent for the activity whose class name equals the
                            // host activity's class name, inside the embedded package.
                            Intent result = IntentCompat.makeMainActivity(new ComponentName(mEmbeddedAppAction.embeddedAppId, a.getClass().getName()));
                            try {
                                startActivity(result);
                                // The host finishes only after the launch succeeds; if no such
                                // activity exists, the exception is printed and the host stays
                                // open.
                                a.finish();
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            }
        });
        // Once the card is measured, push the list down below it
        mCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the margin is set once, from the first measured height, and
                // later layouts leave it alone.
                mCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mRecyclerView.getLayoutParams();
                // For example, a card measured at 240 px gives the list a 240 px top margin, so
                // the list starts just below the card.
                lp.topMargin = mCard.getMeasuredHeight();
                mRecyclerView.setLayoutParams(lp);
            }
        });
        return mCard;
    }

    @Override
    public int getTitle() {
        return R.string.home;
    }

    /**
     * Null until the updater's first onPostExecute; written there and read by the card's click
     * handler.
     */
    private EmbeddedAppAction mEmbeddedAppAction;

    /**
     * Each constant pairs a container package with an embedded package, the raw APK resource and
     * the card's icon, title, hint and installing text; each embedded app has an install, an open
     * and an update constant.
     */
    private enum EmbeddedAppAction {
        INSTALL_PIPTEC_CLASSIC("com.pririrex.piptecgreen", "com.pririrex.piptecclassic", 0, R.drawable.app_ic_drawer_file_download_dark,
                R.string.text__install_piptec_classic, R.string.text__install_hint, R.string.text__installing_piptec_classic),
        OPEN_PIPTEC_CLASSIC("com.pririrex.piptecgreen", "com.pririrex.piptecclassic", 0, R.drawable.app_ic_drawer_launch_dark,
                R.string.text__open_piptec_classic, R.string.text__open_hint, R.string.text__installing_piptec_classic),
        UPDATE_PIPTEC_CLASSIC("com.pririrex.piptecgreen", "com.pririrex.piptecclassic", 0, R.drawable.app_ic_drawer_update_dark,
                R.string.text__update_piptec_classic, R.string.text__update_hint, R.string.text__installing_piptec_classic),
        INSTALL_MURDERED_OUT_MIDNIGHT("com.pririrex.murderedout", "com.pririrex.murderedoutmidnight", 0, R.drawable.app_ic_drawer_file_download_dark,
                R.string.text__install_murdered_out_midnight, R.string.text__install_hint, R.string.text__installing_murdered_out_midnight),
        OPEN_MURDERED_OUT_MIDNIGHT("com.pririrex.murderedout", "com.pririrex.murderedoutmidnight", 0, R.drawable.app_ic_drawer_launch_dark,
                R.string.text__open_murdered_out_midnight, R.string.text__open_hint, R.string.text__installing_murdered_out_midnight),
        UPDATE_MURDERED_OUT_MIDNIGHT("com.pririrex.murderedout", "com.pririrex.murderedoutmidnight", 0, R.drawable.app_ic_drawer_update_dark,
                R.string.text__update_murdered_out_midnight, R.string.text__update_hint, R.string.text__installing_murdered_out_midnight),
        ;
        public final String containerAppId;
        public final String embeddedAppId;
        public final int rawIdApkFile;
        public final int resIcon;
        public final int resTitle;
        public final int resHint;
        public final int resInstallingText;

        EmbeddedAppAction(String containerAppId, String embeddedAppId, int rawIdApkFile, int resIcon, int resTitle, int resHint, int resInstallingText) {
            this.containerAppId = containerAppId;
            this.embeddedAppId = embeddedAppId;
            this.rawIdApkFile = rawIdApkFile;
            this.resIcon = resIcon;
            this.resTitle = resTitle;
            this.resHint = resHint;
            this.resInstallingText = resInstallingText;
        }

        /**
         * Maps any action of an embedded app to that app's install action; the trailing return
         * null is there because the Java compiler does not treat an enum switch as exhaustive.
         */
        public EmbeddedAppAction getInstallAction() {
            switch (this) {
                case INSTALL_MURDERED_OUT_MIDNIGHT:case OPEN_MURDERED_OUT_MIDNIGHT:case UPDATE_MURDERED_OUT_MIDNIGHT:
                    return INSTALL_MURDERED_OUT_MIDNIGHT;
                case INSTALL_PIPTEC_CLASSIC: case OPEN_PIPTEC_CLASSIC: case UPDATE_PIPTEC_CLASSIC:
                    return INSTALL_PIPTEC_CLASSIC;
            }
            return null;
        }

        /**
         * Same mapping as getInstallAction, but to the open action of the same embedded app.
         */
        public EmbeddedAppAction getOpenAction() {
            switch (this) {
                case INSTALL_MURDERED_OUT_MIDNIGHT:case OPEN_MURDERED_OUT_MIDNIGHT:case UPDATE_MURDERED_OUT_MIDNIGHT:
                    return OPEN_MURDERED_OUT_MIDNIGHT;
                case INSTALL_PIPTEC_CLASSIC: case OPEN_PIPTEC_CLASSIC: case UPDATE_PIPTEC_CLASSIC:
                    return OPEN_PIPTEC_CLASSIC;
            }
            return null;
        }

        /**
         * Same mapping as getInstallAction, but to the update action of the same embedded app.
         */
        public EmbeddedAppAction getUpdateAction() {
            switch (this) {
                case INSTALL_MURDERED_OUT_MIDNIGHT:case OPEN_MURDERED_OUT_MIDNIGHT:case UPDATE_MURDERED_OUT_MIDNIGHT:
                    return UPDATE_MURDERED_OUT_MIDNIGHT;
                case INSTALL_PIPTEC_CLASSIC: case OPEN_PIPTEC_CLASSIC: case UPDATE_PIPTEC_CLASSIC:
                    return UPDATE_PIPTEC_CLASSIC;
            }
            return null;
        }

    }

    /**
     * Queries the package manager off the main thread, then updates the card on the main thread.
     */
    private class EmbeddedAppActionUpdater extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // Stays -1 if no action matches the container id or the activity is null.
            int versionCode = -1;
            Activity a = getActivity();
            try {
                // Only the first action for the container is read; the actions for one embedded
                // app share its embeddedAppId, so any of them gives the same version.
                for (EmbeddedAppAction appAction : EmbeddedAppAction.values()) {
                    if ("com.pririrex.pastyicons".equals(appAction.containerAppId)) {
                        if (a != null) {
                            // getPackageInfo throws NameNotFoundException when the package is not
                            // installed, which the catch below turns into -1.
                            versionCode = a.getPackageManager().getPackageInfo(appAction.embeddedAppId, 0).versionCode;
                        }
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
            return versionCode;
        }

        @Override
        protected void onPostExecute(Integer versionCode) {
            super.onPostExecute(versionCode);
            Activity a = getActivity();
            // Stops if the fragment was detached, the activity is closing or the task was
            // cancelled, so the views are not touched.
            if (a == null || a.isFinishing() || isCancelled() || mCard == null) {
                return;
            }

            View card = mCard;
            if (card == null) {
                return;
            }
            // Cleared first so that a previous run's choice is never reused.
            mEmbeddedAppAction = null;
            // Not installed -> install, older than this build's version code -> update, otherwise open
            for (EmbeddedAppAction eaa : EmbeddedAppAction.values()) {
                // Compares against this build's own BuildConfig.VERSION_CODE: with a build code of
                // 7, an installed version of 5 gives update, 7 or 9 gives open, and -1 gives
                // install.
                if ("com.pririrex.pastyicons".equals(eaa.containerAppId)) {
                    // NameNotFoundException and a missing activity both give -1, so any value of
                    // zero or below is treated as not installed.
                    if (versionCode <= 0) {
                        mEmbeddedAppAction = eaa.getInstallAction();
                    } else if (versionCode < BuildConfig.VERSION_CODE) {
                        mEmbeddedAppAction = eaa.getUpdateAction();
                    } else {
                        mEmbeddedAppAction = eaa.getOpenAction();
                    }
                    break;
                }
            }
            // The first run inflates the stub (which also attaches the click and layout
            // listeners); later runs only show the card again before title, hint and icon are set
            // from the chosen action.
            if (card instanceof ViewStub) {
                card = inflateCard();
            } else {
                card.setVisibility(View.VISIBLE);
            }
            ((TextView) card.findViewById(R.id.title)).setText(mEmbeddedAppAction.resTitle);
            ((TextView) card.findViewById(R.id.subtitle)).setText(mEmbeddedAppAction.resHint);
            ((ImageView) card.findViewById(R.id.icon)).setImageResource(mEmbeddedAppAction.resIcon);
        }
    }

}
