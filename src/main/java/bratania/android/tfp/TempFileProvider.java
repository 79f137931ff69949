package bratania.android.tfp;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.io.File;
import java.util.UUID;

/**
 * A provider to store temporary files, each of which expires at a given time.
 */
public class TempFileProvider extends SimpleProvider {

    /**
     * Private directory to store temporary files.
     */
    public static @NonNull final String DIR_TEMP_FILES = Strings.joinWith('.',
            "temp-file-provider",
            "12a35856-47d4-4822-a439-7b20b82ecdf9",
            "temp-files");

    /**
     * Temp files table.
     */
    @Table("temp_files")
    public interface TempFiles extends BaseTimingTable {

        @Column(type = Column.Type.TEXT)
        String COLUMN_FILE_PATH = "file_path";

        @Column(type = Column.Type.INTEGER)
        String COLUMN_EXPIRATION_DATE = "expiration_date";

        @Column(type = Column.Type.TEXT)
        String COLUMN_TAG = "tag";
    }// TempFiles

    @Override
    protected @Nullable
    Class<?>[] getTableClassesContainers() {
        // The provider class itself is returned because the table interfaces such as TempFiles are
        // nested inside it; the base provider scans these containers for annotated tables.
        return new Class<?>[]{TempFileProvider.class};
    }// getTableClassesContainers()

    @Override
    protected @Nullable
    String getDatabaseFileName() {
        // Same dot-joined value as DIR_TEMP_FILES, so the database file and the private directory
        // share one name.
        return Strings.joinWith('.',
                "temp-file-provider",
                "12a35856-47d4-4822-a439-7b20b82ecdf9",
                "temp-files");
    }// getDatabaseFileName()

    /**
     * Creates a new, not yet existing file name in {@code dir} and records it in the provider with the given expiration
     * date. The file name has this format: {@code [prefix__]<UUID>__<timestamp>[__suffix]}.
     *
     * @param context a context to work with the provider
     * @param dir the directory to create the file in
     * @param expirationDate the file expiration date, in {@link System#currentTimeMillis()}
     * @param prefix (optional) the first part of file's name
     * @param suffix (optional) the last part of file's name
     * @param tag (optional) user's tag, will be recorded in the DB
     * @return {@code null} if the thread is interrupted (learn more in {@link Thread#interrupt()}). This may take a
     * while since it will always check if the file exists
     */
    public static @Nullable
    File newTempFile(@NonNull Context context, @NonNull Class<? extends TempFileProvider> clazz, @NonNull File dir,
                     long expirationDate, @Nullable CharSequence prefix, @Nullable CharSequence suffix,
                     @Nullable CharSequence tag) {
        // Starts as null so the loop body runs at least once.
        File f = null;
        // Keeps drawing new names until one does not exist yet. The check only covers the moment
        // of the test; nothing reserves the name, so a file created in between under the same name
        // is not detected.
        while (f == null || f.exists()) {
            // Checked on every attempt, so an interrupted thread leaves the loop with null instead
            // of retrying indefinitely.
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            // The name joins a random UUID and the current time, for example
            // "<uuid>__1500000000000"; the prefix and suffix below wrap it with "__" separators.
            String filename = String.format("%s__%s", UUID.randomUUID(), System.currentTimeMillis());
            if (prefix != null) {
                // Both the prefix and the suffix are skipped only when null; an empty value still
                // adds its "__" separator.
                filename = prefix + "__" + filename;
            }
            if (suffix != null) {
                filename = filename + "__" + suffix;
            }
            // Only a File object is made here; no file is created on disk, so the caller is the
            // one who writes it.
            f = new File(dir, filename);
        }

        //	log to DB
        ContentProviderOperation.Builder cpob = CPOBuilder.newInsert(SimpleContract.getContentUri(context, clazz, TempFiles.class))
                .withValue(TempFiles.COLUMN_FILE_PATH, f.getAbsolutePath())
                .withValue(TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        // Without a tag, no value is put for the tag column at all, rather than an explicit null.
        if (tag != null) {
            cpob.withValue(TempFiles.COLUMN_TAG, tag.toString());
        }
        // The insert is handed to CPOExecutor and started, and this method returns the file
        // without waiting for the row to be written; a lookup right after this call may not find
        // the record yet.
        CPOExecutor.IntentBuilder.newBatchOperations(context, null,
                SimpleContract.getContentUri(context, clazz, TempFiles.class)
                        .getAuthority())
                .addOperations(cpob.build())
                .start();

        // The returned path is the same absolute path stored in COLUMN_FILE_PATH, which the
        // path-based update and delete match on.
        return f;
    }// newTempFile()

    /**
     * Calls {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)} with
     * {@code dir} being the private directory {@link #DIR_TEMP_FILES}.
     *
     * @param context a context to work with the provider
     * @param expirationDate the file expiration date, in {@link System#currentTimeMillis()}
     * @param prefix (optional) the first part of file's name
     * @param suffix (optional) the last part of file's name
     * @param tag (optional) user's tag, will be recorded in the DB
     * @return {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)}
     */
    public static @Nullable
    File newTempFile(@NonNull Context context, @NonNull Class<? extends TempFileProvider> clazz, long expirationDate,
                     @Nullable CharSequence prefix, @Nullable CharSequence suffix, @Nullable CharSequence tag) {
        // MODE_PRIVATE creates or opens the app-private directory named by DIR_TEMP_FILES.
        return newTempFile(context, clazz, context.getDir(DIR_TEMP_FILES, Context.MODE_PRIVATE), expirationDate, prefix, suffix, tag);
    }

    /**
     * Calls {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)} without prefix
     * and suffix.
     *
     * @param context a context to work with the provider
     * @param dir the directory to create the temporary file in
     * @param expirationDate the file expiration date, in {@link System#currentTimeMillis()}
     * @param tag user's tag, will be recorded in the DB
     * @return {@code null} if the thread is interrupted
     */
    public static @Nullable
    File newTempFile(@NonNull Context context, @NonNull Class<? extends TempFileProvider> clazz, @NonNull File dir,
                     long expirationDate, @Nullable CharSequence tag) {
        return newTempFile(context, clazz, dir, expirationDate, null, null, tag);
    }

    /**
     * Calls {@link #newTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence)} without prefix and
     * suffix.
     *
     * @param context a context to work with the provider
     * @param expirationDate the file expiration date, in {@link System#currentTimeMillis()}
     * @param tag user's tag, will be recorded in the DB
     * @return {@code null} if the thread is interrupted
     */
    public static @Nullable
    File newTempFile(@NonNull Context context, @NonNull Class<? extends TempFileProvider> clazz, long expirationDate,
                     @Nullable CharSequence tag) {
        return newTempFile(context, clazz, expirationDate, null, null, tag);
    }

    /**
     * Calls {@link #newTempFile(Context, Class, File, long, CharSequence)} with {@code tag = null}.
     */
    public static @Nullable
    File newTempFile(@NonNull Context context, @NonNull Class<? extends TempFileProvider> clazz, @NonNull File dir,
                     long expirationDate) {
        return newTempFile(context, clazz, dir, expirationDate, null);
    }

    /**
     * Calls {@link #newTempFile(Context, Class, long, CharSequence)} with {@code tag = null}.
     */
    public static @Nullable
    File newTempFile(@NonNull Context context, @NonNull Class<? extends TempFileProvider> clazz, long expirationDate) {
        return newTempFile(context, clazz, expirationDate, null);
    }

    /**
     * Calls {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)} with this
     * provider class.
     */
    public static @Nullable
    File newTempFile(@NonNull Context context, @NonNull File dir, long expirationDate,
                     @Nullable CharSequence prefix, @Nullable CharSequence suffix, @Nullable CharSequence tag) {
        return newTempFile(context, TempFileProvider.class, dir, expirationDate, prefix, suffix, tag);
    }

    /**
     * Calls {@link #newTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence)} with this provider
     * class.
     */
    public static @Nullable
    File newTempFile(@NonNull Context context, long expirationDate, @Nullable CharSequence prefix,
                     @Nullable CharSequence suffix, @Nullable CharSequence tag) {
        return newTempFile(context, TempFileProvider.class, expirationDate, prefix, suffix, tag);
    }

    /**
     * Calls {@link #newTempFile(Context, File, long, CharSequence, CharSequence, CharSequence)} without prefix and
     * suffix.
     */
    public static @Nullable
    File newTempFile(@NonNull Context context, @NonNull File dir, long expirationDate,
                     @Nullable CharSequence tag) {
        return newTempFile(context, dir, expirationDate, null, null, tag);
    }

    /**
     * Calls {@link #newTempFile(Context, long, CharSequence, CharSequence, CharSequence)} without prefix and suffix.
     */
    public static @Nullable
    File newTempFile(@NonNull Context context, long expirationDate, @Nullable CharSequence tag) {
        return newTempFile(context, expirationDate, null, null, tag);
    }

    /**
     * Calls {@link #newTempFile(Context, File, long, CharSequence)} with {@code tag = null}.
     */
    public static @Nullable
    File newTempFile(@NonNull Context context, @NonNull File dir, long expirationDate) {
        return newTempFile(context, dir, expirationDate, null);
    }

    /**
     * Calls {@link #newTempFile(Context, long, CharSequence)} with {@code tag = null}.
     */
    public static @Nullable
    File newTempFile(@NonNull Context context, long expirationDate) {
        return newTempFile(context, expirationDate, null);
    }

    /**
     * Updates temporary file's info in the DB.
     *
     * @param context a context to work with the provider
     * @param tempFileId the temporary file id stored in the DB
     * @param expirationDate the new expiration date. If you don't want to change it, pass {@code null}
     * @param tag new tag. Passing {@code null} clears the tag
     */
    public static void update(@NonNull Context context, @NonNull Class<? extends TempFileProvider> clazz, long tempFileId,
                              @Nullable Long expirationDate, @Nullable CharSequence tag) {
        Uri contentItemUri = SimpleContract.getContentItemUri(
                context,
                clazz,
                TempFiles.class,
                tempFileId);
        // The tag is always written, so a null tag clears the stored tag instead of leaving it
        // unchanged.
        ContentProviderOperation.Builder cpob = CPOBuilder.newUpdate(contentItemUri)
                .withValue(TempFiles.COLUMN_TAG, tag != null ? tag.toString() : null);
        // The expiration date is left unchanged unless a value is given.
        if (expirationDate != null) {
            cpob.withValue(TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        }
        // Queued asynchronously through CPOExecutor, under the authority taken from the item URI.
        CPOExecutor.IntentBuilder.newBatchOperations(context,
                null,
                contentItemUri.getAuthority())
                .addOperations(cpob.build())
                .start();
    }// update()

    /**
     * Calls {@link #update(Context, Class, long, Long, CharSequence)} with {@code expirationDate} being not {@code
     * null} and {@code tag = null}.
     *
     * @param context a context to work with the provider
     * @param tempFileId the temporary file id stored in the DB
     * @param expirationDate the new expiration date
     */
    public static void update(@NonNull Context context, @NonNull Class<? extends TempFileProvider> clazz,
                              long tempFileId, long expirationDate) {
        update(context, clazz, tempFileId, expirationDate, null);
    }

    /**
     * Calls {@link #update(Context, Class, long, Long, CharSequence)} with {@code expirationDate = null}.
     *
     * @param context a context to work with the provider
     * @param tempFileId the temporary file id stored in the DB
     * @param tag new tag
     */
    public static void update(@NonNull Context context, @NonNull Class<? extends TempFileProvider> clazz, long tempFileId,
                              @Nullable CharSequence tag) {
        update(context, clazz, tempFileId, null, tag);
    }

    /**
     * Calls {@link #update(Context, Class, long, Long, CharSequence)} with this provider class.
     *
     * @param context a context to work with the provider
     * @param tempFileId the temporary file id stored in the DB
     * @param expirationDate the new expiration date. If you don't want to change it, pass {@code null}
     * @param tag new tag. Passing {@code null} clears the tag
     */
    public static void update(@NonNull Context context, long tempFileId, @Nullable Long expirationDate, @Nullable CharSequence tag) {
        update(context, TempFileProvider.class, tempFileId, expirationDate, tag);
    }

    /**
     * Calls {@link #update(Context, long, Long, CharSequence)} with {@code tag = null}.
     *
     * @param context a context to work with the provider
     * @param tempFileId the temporary file id stored in the DB
     * @param expirationDate the new expiration date
     */
    public static void update(@NonNull Context context, long tempFileId, long expirationDate) {
        update(context, tempFileId, expirationDate, null);
    }

    /**
     * Calls {@link #update(Context, long, Long, CharSequence)} with {@code expirationDate = null}.
     *
     * @param context a context to work with the provider
     * @param tempFileId the temporary file id stored in the DB
     * @param tag new tag
     */
    public static void update(@NonNull Context context, long tempFileId, @Nullable CharSequence tag) {
        update(context, tempFileId, null, tag);
    }

    /**
     * Updates temporary file's info, selected by its file path.
     *
     * @param context a context to work with the provider
     * @param file the file which is supposed to be updated
     * @param expirationDate the new expiration date. If you don't want to change it, pass {@code null}
     * @param tag new tag. Passing {@code null} clears the tag
     */
    public static void update(@NonNull Context context, @NonNull Class<? extends TempFileProvider> clazz, @NonNull File file,
                              @Nullable Long expirationDate, @Nullable CharSequence tag) {
        // Rows are selected by exact absolute path, escaped as an SQL string literal; every row
        // with that path is updated, and a path with no row updates nothing.
        ContentProviderOperation.Builder cpob = CPOBuilder.newUpdate(SimpleContract.getContentUri(context, clazz, TempFiles.class),
                Strings.join(TempFiles.COLUMN_FILE_PATH,
                        '=',
                        DatabaseUtils.sqlEscapeString(file.getAbsolutePath())))
                .withValue(TempFiles.COLUMN_TAG,
                        tag != null ? tag.toString() : null);
        if (expirationDate != null) {
            cpob.withValue(TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        }
        CPOExecutor.IntentBuilder.newBatchOperations(context,
                null,
                SimpleContract.getContentUri(context, clazz, TempFiles.class)
                        .getAuthority())
                .addOperations(cpob.build())
                .start();
    }// update()

    /**
     * Calls {@link #update(Context, Class, File, Long, CharSequence)} with {@code expirationDate != null} and
     * {@code tag = null}.
     *
     * @param context a context to work with the provider
     * @param file the file which is supposed to be updated
     * @param expirationDate the new expiration date
     */
    public static void update(@NonNull Context context, @NonNull Class<? extends TempFileProvider> clazz, @NonNull File file,
                              long expirationDate) {
        update(context, clazz, file, expirationDate, null);
    }

    /**
     * Calls {@link #update(Context, Class, File, Long, CharSequence)} with {@code expirationDate = null}.
     *
     * @param context a context to work with the provider
     * @param file the file which is supposed to be updated
     * @param tag new tag
     */
    public static void update(@NonNull Context context, @NonNull Class<? extends TempFileProvider> clazz, @NonNull File file,
                              @Nullable CharSequence tag) {
        update(context, clazz, file, null, tag);
    }

    /**
     * Calls {@link #update(Context, Class, File, Long, CharSequence)} with this provider class.
     *
     * @param context a context to work with the provider
     * @param file the file which is supposed to be updated
     * @param expirationDate the new expiration date. If you don't want to change it, pass {@code null}
     * @param tag new tag. Passing {@code null} clears the tag
     * @see #update(Context, Class, File, Long, CharSequence)
     */
    public static void update(@NonNull Context context, @NonNull File file, @Nullable Long expirationDate, @Nullable CharSequence tag) {
        update(context, TempFileProvider.class, file, expirationDate, tag);
    }

    /**
     * Calls {@link #update(Context, File, Long, CharSequence)} with {@code tag = null}.
     *
     * @param context a context to work with the provider
     * @param file the file which is supposed to be updated
     * @param expirationDate the new expiration date
     * @see #update(Context, Class, File, Long, CharSequence)
     */
    public static void update(@NonNull Context context, @NonNull File file, long expirationDate) {
        update(context, file, expirationDate, null);
    }

    /**
     * Calls {@link #update(Context, File, Long, CharSequence)} with {@code expirationDate = null}.
     *
     * @param context a context to work with the provider
     * @param file the file which is supposed to be updated
     * @param tag new tag
     */
    public static void update(@NonNull Context context, @NonNull File file, @Nullable CharSequence tag) {
        update(context, file, null, tag);
    }

    /**
     * Deletes the given file and removes its info from the database.
     *
     * @param context a context to work with the provider
     * @param file the file to be deleted
     */
    public static void deleteTempFile(@NonNull Context context, @NonNull Class<? extends TempFileProvider> clazz,
                                      @NonNull File file) {
        // The result of delete() is ignored, so the database row is removed even when the file is
        // missing or cannot be deleted.
        file.delete();
        // Matched on the escaped absolute path, so the file must be passed the same way it was
        // recorded when created.
        ContentProviderOperation cpo = CPOBuilder.newDelete(SimpleContract.getContentUri(context, clazz, TempFiles.class),
                TempFiles.COLUMN_FILE_PATH + "=" + DatabaseUtils.sqlEscapeString(file.getAbsolutePath()))
                .build();
        CPOExecutor.IntentBuilder.newBatchOperations(context,
                null,
                SimpleContract.getContentUri(context, clazz, TempFiles.class)
                        .getAuthority())
                .addOperations(cpo)
                .start();
    }// deleteTempFile()

    /**
     * Calls {@link #deleteTempFile(Context, Class, File)} with this provider class.
     *
     * @param file the file to be deleted
     */
    public static void deleteTempFile(@NonNull Context context, @NonNull File file) {
        deleteTempFile(context, TempFileProvider.class, file);
    }

    /**
     * Deletes temporary files with the given IDs, via {@link TempFileCleanerService}.
     *
     * @param context a context to work with the provider
     * @param tempFileIds the specified temporary IDs to be deleted
     */
    public static void deleteTempFiles(@NonNull Context context, @NonNull Class<? extends TempFileProvider> clazz,
                                       @NonNull Long... tempFileIds) {
        // The deletion is handed to TempFileCleanerService and is not done in this call.
        TempFileCleanerService.IntentBuilder.newCleaner(context)
                .setTempFileProviderClass(clazz)
                .setTempFileIds(tempFileIds)
                .start();
    }// deleteTempFiles()

    /**
     * Calls {@link #deleteTempFiles(Context, Class, Long...)} with this provider class.
     *
     * @param context a context to work with the provider
     * @param tempFileIds the IDs of temporary files to be deleted
     */
    public static void deleteTempFiles(@NonNull Context context, @NonNull Long... tempFileIds) {
        deleteTempFiles(context, TempFileProvider.class, tempFileIds);
    }// deleteTempFiles()

}
