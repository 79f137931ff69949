/*
 * Runs a list of ContentProviderOperations against one authority as a single
 * ContentResolver.applyBatch call on the intent service's worker thread. newBatchOperations fixes
 * the service class and authority. Each addOperations call appends to a list held by the builder
 * and rewrites the operations extra, so the intent always carries the full list built so far.
 * onHandleIntent reads both extras back and logs any failure instead of rethrowing it, so callers
 * get no result or error back.
 */
package bratania.android.simpleprovider.services;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bratania.android.res.intents.ServiceBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Applies a batch of {@link ContentProviderOperation}s to a provider's authority, off the
 * caller's thread.
 */
public class CPOExecutor extends BaseIntentService {

    private static final String CLASSNAME = CPOExecutor.class.getName();

    public static final String EXTRA_AUTHORITY = CLASSNAME + ".AUTHORITY";
    public static final String EXTRA_OPERATIONS = CLASSNAME + ".OPERATIONS";

    public CPOExecutor() {
        super(CLASSNAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The list keeps the order in which the operations were added, and applyBatch runs them in
        // that order.
        ArrayList<ContentProviderOperation> operations = intent.getParcelableArrayListExtra(EXTRA_OPERATIONS);
        try {
            getContentResolver().applyBatch(intent.getStringExtra(EXTRA_AUTHORITY), operations);
        } catch (Exception e) {
            Log.e("SP::EAFFE9CF::31.9.1", e.getMessage(), e);
        }
    }

    public static class IntentBuilder extends ServiceBuilder {

        private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        /**
         * Private, so builders come only from newBatchOperations, which also sets the authority.
         */
        private IntentBuilder(@NonNull Context context, @NonNull Class<? extends CPOExecutor> serviceClass) {
            super(context, serviceClass);
        }

        /**
         * @param serviceClass the executor service; {@code null} for {@link CPOExecutor} itself
         */
        @NonNull
        public static IntentBuilder newBatchOperations(@NonNull Context context,
                                                       @Nullable Class<? extends CPOExecutor> serviceClass,
                                                       @NonNull String authority) {
            // A subclass can be named here so that it runs the batch instead of CPOExecutor
            // itself.
            IntentBuilder builder = new IntentBuilder(context, serviceClass != null ? serviceClass : CPOExecutor.class);
            builder.getIntent().putExtra(EXTRA_AUTHORITY, authority);
            return builder;
        }

        @NonNull
        public IntentBuilder addOperations(@NonNull ContentProviderOperation... operations) {
            return addOperations(Arrays.asList(operations));
        }

        @NonNull
        public IntentBuilder addOperations(@NonNull List<ContentProviderOperation> operations) {
            this.operations.addAll(operations);
            // Puts the whole list again after each append, so the intent stays in step with the
            // list however many times addOperations is called.
            getIntent().putParcelableArrayListExtra(EXTRA_OPERATIONS, this.operations);
            return this;
        }
    }
}
