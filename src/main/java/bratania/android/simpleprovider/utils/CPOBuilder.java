/*
 * Static factories that start ContentProviderOperation builders for assert-query, insert, update
 * and delete, plus a helper that gathers finished operations into a list. Each longer overload
 * calls a shorter one and chains withValues and then withSelection onto the builder it gets back,
 * so every path ends at the matching ContentProviderOperation factory. The builders are returned
 * unbuilt, so callers can chain more options before calling build() and passing the result to
 * newOperations.
 */
package bratania.android.simpleprovider.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Helper to build list of {@linkplain android.content.ContentProviderOperation}s.
 */
public final class CPOBuilder {

    /**
     * Returns an ArrayList, the list type ContentResolver.applyBatch accepts, with the given
     * operations in argument order.
     */
    @NonNull
    public static ArrayList<ContentProviderOperation> newOperations(@Nullable
                                                                    ContentProviderOperation... items) {
        // A new mutable list is made on every call, so callers may add more operations to it
        // afterwards.
        final ArrayList<ContentProviderOperation> result = new ArrayList<ContentProviderOperation>();
        // A null array or no arguments at all both give an empty list instead of an exception, so
        // newOperations() and newOperations((ContentProviderOperation[]) null) each return a list
        // of size 0.
        if (items != null && items.length > 0)
            Collections.addAll(result, items);
        return result;
    }//newOperations()

    @NonNull
    public static ContentProviderOperation.Builder newAssertQuery(@NonNull Uri uri) {
        return ContentProviderOperation.newAssertQuery(uri);
    }//newAssertQuery()

    @NonNull
    public static ContentProviderOperation.Builder newAssertQuery(@NonNull Uri uri,
                                                                  @NonNull ContentValues contentValues) {
        // The values go into the builder before build(), so one call sets every value the assert
        // compares against.
        return newAssertQuery(uri).withValues(contentValues);
    }//newAssertQuery()

    @NonNull
    public static ContentProviderOperation.Builder newAssertQuery(@NonNull Uri uri,
                                                                  @NonNull String selection,
                                                                  @Nullable String[] selectionArgs) {
        return newAssertQuery(uri).withSelection(selection, selectionArgs);
    }//newAssertQuery()

    @NonNull
    public static ContentProviderOperation.Builder newAssertQuery(@NonNull Uri uri,
                                                                  @NonNull String selection) {
        // The cast is needed because a bare null would match both the String[] and the
        // ContentValues overloads with three parameters, and the call would not compile.
        return newAssertQuery(uri, selection, (String[]) null);
    }//newAssertQuery()

    @NonNull
    public static ContentProviderOperation.Builder newAssertQuery(@NonNull Uri uri,
                                                                  @NonNull String selection,
                                                                  @Nullable String[] selectionArgs,
                                                                  @NonNull ContentValues values) {
        // For example, newAssertQuery(uri, "id=?", args, values) becomes
        // ContentProviderOperation.newAssertQuery(uri).withValues(values).withSelection("id=?",
        // args).
        return newAssertQuery(uri, values).withSelection(selection, selectionArgs);
    }//newAssertQuery()

    @NonNull
    public static ContentProviderOperation.Builder newAssertQuery(@NonNull Uri uri,
                                                                  @NonNull String selection,
                                                                  @NonNull ContentValues values) {
        // Here null needs no cast, because only one four-parameter overload exists.
        return newAssertQuery(uri, selection, null, values);
    }//newAssertQuery()

    @NonNull
    public static ContentProviderOperation.Builder newInsert(@NonNull Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }//newInsert()

    @NonNull
    public static ContentProviderOperation.Builder newInsert(@NonNull Uri uri,
                                                             @NonNull ContentValues values) {
        return newInsert(uri).withValues(values);
    }//newInsert()

    @NonNull
    public static ContentProviderOperation.Builder newUpdate(@NonNull Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }//newUpdate()

    @NonNull
    public static ContentProviderOperation.Builder newUpdate(@NonNull Uri uri,
                                                             @NonNull ContentValues values) {
        return newUpdate(uri).withValues(values);
    }//newUpdate()

    @NonNull
    public static ContentProviderOperation.Builder newUpdate(@NonNull Uri uri,
                                                             @NonNull String selection,
                                                             @Nullable String[] selectionArgs,
                                                             @NonNull ContentValues values) {
        // Delegates to the values-only overload, so this form and the shorter forms produce
        // builders set up the same way.
        return newUpdate(uri, values).withSelection(selection, selectionArgs);
    }//newUpdate()

    @NonNull
    public static ContentProviderOperation.Builder newUpdate(@NonNull Uri uri,
                                                             @NonNull String selection,
                                                             @NonNull ContentValues values) {
        // Tracing newUpdate(uri, "id=?", values): it passes null selectionArgs to the
        // four-parameter form, which gives newUpdate(uri).withValues(values).withSelection("id=?",
        // null).
        return newUpdate(uri, selection, null, values);
    }//newUpdate()

    @NonNull
    public static ContentProviderOperation.Builder newUpdate(@NonNull Uri uri,
                                                             @NonNull String selection,
                                                             @Nullable String[] selectionArgs) {
        return newUpdate(uri).withSelection(selection, selectionArgs);
    }//newUpdate()

    @NonNull
    public static ContentProviderOperation.Builder newUpdate(@NonNull Uri uri,
                                                             @NonNull String selection) {
        // The cast picks the String[] overload over newUpdate(uri, String, ContentValues), which a
        // bare null would also match.
        return newUpdate(uri, selection, (String[]) null);
    }//newUpdate()

    @NonNull
    public static ContentProviderOperation.Builder newDelete(@NonNull Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }//newDelete()

    @NonNull
    public static ContentProviderOperation.Builder newDelete(@NonNull Uri uri,
                                                             @NonNull String selection,
                                                             @Nullable String[] selectionArgs) {
        // No values are set, so the builder holds only the target URI and the selection.
        return newDelete(uri).withSelection(selection, selectionArgs);
    }//newDelete()

    @NonNull
    public static ContentProviderOperation.Builder newDelete(@NonNull Uri uri,
                                                             @NonNull String selection) {
        // Only one three-parameter newDelete exists, so a bare null resolves without a cast.
        return newDelete(uri, selection, null);
    }//newDelete()

    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private CPOBuilder() {}
}//CPOBuilder
