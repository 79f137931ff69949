/*
 * Removes temporary files, given a provider class and row ids in the start intent. For each id it
 * reads the file path from the provider's row, deletes that file, then deletes the row. The nested
 * IntentBuilder fills the two extras that onHandleIntent reads. If either extra is missing, the
 * intent does nothing. Ids are handled one by one, in the order given.
 */
package bratania.android.tfp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import bratania.android.res.intents.ServiceBuilder;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.BaseIntentService;
import bratania.android.underdogs.NonNull;

/**
 * Deletes temporary files of a {@link TempFileProvider} by their ids: each file and its row.
 */
public class TempFileCleanerService extends BaseIntentService {

    /**
     * Both extra keys start with the fully qualified class name, which keeps them apart from other
     * extras' keys in the same intent.
     */
    private static final String CLASSNAME = TempFileCleanerService.class.getName();

    public static final String EXTRA_TEMP_FILE_PROVIDER_CLASS = CLASSNAME + ".TEMP_FILE_PROVIDER_CLASS";
    public static final String EXTRA_TEMP_FILE_IDS = CLASSNAME + ".TEMP_FILE_IDS";

    public TempFileCleanerService() {
        super(CLASSNAME);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        // The cast is unchecked. setTempFileProviderClass only stores TempFileProvider subclasses
        // under this key.
        Class<? extends TempFileProvider> providerClass =
                (Class<? extends TempFileProvider>) intent.getSerializableExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS);
        long[] ids = intent.getLongArrayExtra(EXTRA_TEMP_FILE_IDS);
        // With either extra absent, nothing is queried or deleted.
        if (providerClass == null || ids == null) return;

        for (long id : ids) {
            Uri uri = SimpleContract.getContentItemUri(this, providerClass, TempFileProvider.TempFiles.class, id);
            Cursor cursor = getContentResolver().query(uri,
                    new String[]{TempFileProvider.TempFiles.COLUMN_FILE_PATH}, null, null, null);
            // A null cursor skips only the file, and the row is still deleted below. A row whose
            // path is null also leaves no file to delete.
            if (cursor != null) try {
                // The result of File.delete is ignored, so a file that is already gone still lets
                // its row be removed.
                if (cursor.moveToFirst() && !cursor.isNull(0)) new File(cursor.getString(0)).delete();
            } finally {
                cursor.close();
            }
            // The row goes after the file because the row holds the only path to it.
            getContentResolver().delete(uri, null, null);
        }
    }

    public static class IntentBuilder extends ServiceBuilder {

        private IntentBuilder(@NonNull Context context) {
            super(context, TempFileCleanerService.class);
        }

        @NonNull
        public static IntentBuilder newCleaner(@NonNull Context context) {
            return new IntentBuilder(context);
        }

        @NonNull
        public IntentBuilder setTempFileProviderClass(@NonNull Class<? extends TempFileProvider> providerClass) {
            getIntent().putExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS, providerClass);
            return this;
        }

        @NonNull
        public IntentBuilder setTempFileIds(@NonNull Long... ids) {
            // Unboxes into the primitive array that getLongArrayExtra reads back. A null element
            // throws NullPointerException here.
            long[] values = new long[ids.length];
            for (int i = 0; i < ids.length; i++) values[i] = ids[i];
            getIntent().putExtra(EXTRA_TEMP_FILE_IDS, values);
            return this;
        }
    }
}
