/*
 * Maps content URIs to files by using a file's absolute path as the URI path, under the authority
 * that SimpleProvider.getAuthorities reports for the provider class. UriBuilder produces such a
 * URI, and getFile reverses it after checking the scheme, the authority and that the path is not
 * empty. openFile and query both go through getFile, so a URI for another authority yields
 * FileNotFoundException or a null cursor. insert returns null, and delete and update report zero
 * rows.
 */
package bratania.android.simpleprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Serves files read-only under its authority: {@code content://<authority><absolute file path>}.
 */
public class HellFileProvider extends ContentProvider {

    /**
     * Builds the content URI of a file for a {@link HellFileProvider} class.
     */
    public static class UriBuilder {

        private final Context context;
        private final File file;
        /**
         * Subclasses registered under their own authority pass themselves through setClass.
         */
        private Class<? extends HellFileProvider> clazz = HellFileProvider.class;

        public UriBuilder(@NonNull Context context, @NonNull File file) {
            this.context = context;
            this.file = file;
        }

        @NonNull
        public UriBuilder setClass(@NonNull Class<? extends HellFileProvider> clazz) {
            this.clazz = clazz;
            return this;
        }

        @NonNull
        public Uri build() {
            return new Uri.Builder().scheme("content")
                    .authority(SimpleProvider.getAuthorities(context, clazz))
                    .path(file.getAbsolutePath())
                    .build();
        }
    }

    /**
     * @return the file of a URI that {@link UriBuilder} made for this class, else {@code null}
     */
    @Nullable
    public static File getFile(@NonNull Context context, @NonNull Class<? extends HellFileProvider> clazz, @NonNull Uri uri) {
        // The authority is compared with the one for the given class, so a URI built for a
        // different provider class is rejected.
        if (!"content".equals(uri.getScheme()) || TextUtils.isEmpty(uri.getPath())
                || !TextUtils.equals(uri.getAuthority(), SimpleProvider.getAuthorities(context, clazz))) return null;
        // Whether the file exists is not checked here; ParcelFileDescriptor.open in openFile
        // throws FileNotFoundException for a missing file.
        return new File(uri.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // getClass() makes a subclass check URIs against its own authority.
        File file = getFile(getContext(), getClass(), uri);
        if (file == null) throw new FileNotFoundException(uri.toString());
        // The file is opened read-only whatever mode the caller asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFile(getContext(), getClass(), uri);
        if (file == null) return null;
        // Returns the display name and size columns from OpenableColumns; File.length() gives 0
        // for a missing file.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // The type comes from the extension in the URI text, for example report.pdf gives
        // application/pdf; an unknown or empty extension falls back to the generic binary type.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
