/*
 * Drives SimpleProvider through the ContentResolver under Robolectric. Rows of the temp-file table
 * are inserted, then queried with group-by and limit parameters, updated and deleted by table and
 * row URI, and changed in a batch. A nested provider with two tables shows that foreign keys are
 * enforced. Other tests cover rejected inserts, the generated CREATE TABLE SQL, and the even and
 * odd ids that tell table URIs from row URIs.
 */
package bratania.android.simpleprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import bratania.android.res.Ids;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.tfp.TempFileProvider;
import bratania.android.tfp.TempFileProvider.TempFiles;

@RunWith(RobolectricTestRunner.class)
public class SimpleProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * The table URI for TempFiles under TempFileProvider's authority; the helpers and most tests
     * work on it.
     */
    private final Uri uri = SimpleContract.getContentUri(RuntimeEnvironment.getApplication(), TempFileProvider.class, TempFiles.class);

    private Uri insert(String path, String tag) {
        ContentValues values = new ContentValues();
        values.put(TempFiles.COLUMN_FILE_PATH, path);
        values.put(TempFiles.COLUMN_TAG, tag);
        // Returns the new row's URI, whose last segment is the row id.
        return resolver.insert(uri, values);
    }

    private int count(Uri uri, String selection) {
        // Try-with-resources closes the cursor once its count has been read.
        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void crudAndBatchThroughTheContentResolver() throws Exception {
        Uri first = insert("/a", "x");
        insert("/b", "x");
        insert("/c", "y");
        // A row URI built from the authority, table and parsed id equals the one insert returned,
        // so both ways of naming a row agree.
        assertEquals(first, SimpleContract.getContentItemUri(uri.getAuthority(), TempFiles.class, Long.parseLong(first.getLastPathSegment())));
        // Insert never set _DATE_CREATED, so a positive value shows the provider fills it in.
        try (Cursor cursor = resolver.query(first, new String[]{TempFiles._DATE_CREATED, TempFiles.COLUMN_FILE_PATH}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getLong(0) > 0);
            assertEquals("/a", cursor.getString(1));
        }
        // The three rows are tagged x, x and y, so grouping by tag gives 2 rows.
        assertEquals(2, count(uri.buildUpon().appendQueryParameter(SimpleProvider.PARAM_GROUP_BY, TempFiles.COLUMN_TAG).build(), null));
        // The limit parameter keeps 1 of the 3 rows.
        assertEquals(1, count(uri.buildUpon().appendQueryParameter(SimpleProvider.PARAM_LIMIT, "1").build(), null));

        ContentValues values = new ContentValues();
        values.put(TempFiles.COLUMN_TAG, "y");
        // The first row's tag changes from x to y, leaving y, x and y, so two rows now match 'y'.
        assertEquals(1, resolver.update(first, values, null, null));
        assertEquals(2, count(uri, TempFiles.COLUMN_TAG + "='y'"));
        // A clause with OR on a row's URI still reaches that row alone.
        values.put(TempFiles.COLUMN_TAG, "z");
        assertEquals(1, resolver.update(first, values, TempFiles.COLUMN_TAG + "='x' OR 1", null));
        assertEquals(1, resolver.delete(first, TempFiles.COLUMN_TAG + "='x' OR 1", null));
        // After the first row is deleted, /b (tag x) and /c (tag y) remain; the IN clause then
        // deletes both.
        assertEquals(2, count(uri, null));
        assertEquals(2, resolver.delete(uri, TempFiles.COLUMN_TAG + " IN ('x', 'y')", null));

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // The batch runs in order on an empty table: /d is inserted, and the delete of /b matches
        // nothing, because /b was removed above.
        batch.add(ContentProviderOperation.newInsert(uri).withValue(TempFiles.COLUMN_FILE_PATH, "/d").build());
        batch.add(ContentProviderOperation.newDelete(uri).withSelection(TempFiles.COLUMN_FILE_PATH + "='/b'", null).build());
        resolver.applyBatch(uri.getAuthority(), batch);
        try (Cursor cursor = resolver.query(uri, new String[]{TempFiles.COLUMN_FILE_PATH}, null, null, null)) {
            // Only the row for /d is left.
            assertTrue(cursor.moveToFirst());
            assertEquals("/d", cursor.getString(0));
            assertEquals(1, cursor.getCount());
        }
    }

    /** Parents and the children that point at them. */
    public static class Family extends SimpleProvider {

        /**
         * Each table is an interface: the annotation names the table, and each annotated constant
         * is one of its columns.
         */
        @Table("parents")
        public interface Parents extends BaseTable {
            @Column(type = Column.Type.TEXT)
            String COLUMN_NAME = "name";
        }

        @Table("children")
        public interface Children extends BaseTable {
            /**
             * References Parents._ID, so a child can only be inserted with the id of an existing
             * parent row.
             */
            @Column(type = Column.Type.INTEGER, foreignKey = true, foreignKeyReferenceTable = Parents.class,
                    foreignKeyReferenceColumn = Parents._ID)
            String COLUMN_PARENT = "parent";
        }

        @Override
        protected void setupContracts() {
            // Both tables are registered under "family", the same authority the test installs the
            // provider with.
            registerContract("family", Parents.class);
            registerContract("family", Children.class);
        }

        @Override
        protected String getDatabaseFileName() {
            // Gives this provider its own database file, apart from the temp-file provider's.
            return "family.sqlite";
        }
    }

    @Test
    public void foreignKeysAreEnforced() {
        // Registers Family under "family" in Robolectric, so the resolver can reach it.
        Robolectric.setupContentProvider(Family.class, "family");
        ContentValues parent = new ContentValues();
        parent.put(Family.Parents.COLUMN_NAME, "a");
        long id = ContentUris.parseId(resolver.insert(SimpleContract.getContentUri("family", Family.Parents.class), parent));
        ContentValues child = new ContentValues();
        child.put(Family.Children.COLUMN_PARENT, id);
        Uri children = SimpleContract.getContentUri("family", Family.Children.class);
        assertNotNull(resolver.insert(children, child));
        child.put(Family.Children.COLUMN_PARENT, id + 1);
        // No parent row has id + 1, so the insert fails and the resolver returns null instead of a
        // URI.
        assertNull(resolver.insert(children, child));
    }

    @Test
    public void insertTakesTableUrisOnlyAndUnknownPathsMatchNothing() {
        // Only table URIs take inserts; an insert on a row URI returns null.
        assertNull(resolver.insert(SimpleContract.getContentItemUri(uri.getAuthority(), TempFiles.class, 1), new ContentValues()));
        Uri unknown = uri.buildUpon().path("unknown").build();
        assertNull(resolver.insert(unknown, new ContentValues()));
        // For a path that matches no table, update returns -1, unlike 0 for a matched table with
        // no matching rows.
        assertEquals(-1, resolver.update(unknown, new ContentValues(), null, null));
    }

    @Test
    public void tablesAreCreatedFromTheirAnnotations() {
        // The table's own columns come first, then _date_created, _date_modified and _id, the last
        // as the autoincrement primary key.
        assertEquals("CREATE TABLE IF NOT EXISTS temp_files (file_path TEXT, expiration_date INTEGER, tag TEXT, "
                        + "_date_created INTEGER, _date_modified INTEGER, _id INTEGER PRIMARY KEY AUTOINCREMENT);",
                SimpleContract.buildSqlCreator(TempFiles.class, null));
        // A class without a table annotation gives null instead of SQL.
        assertNull(SimpleContract.buildSqlCreator(String.class, null));
        // The path part of the table's URI is its table name.
        assertEquals("temp_files", SimpleContract.getAuthorityPathPart(TempFiles.class));
    }

    @Test
    public void tableAndRowUriIdsKeepTheirParity() {
        // Repeated because each call generates a fresh id.
        for (int i = 0; i < 4; i++) {
            int even = Ids.newEvenUid();
            int odd = Ids.newOddUid();
            assertTrue(even >= 0 && odd >= 0);
            // Even ids mark table URIs and odd ids mark row URIs, and both generators return only
            // non-negative ids.
            assertTrue(SimpleProvider.Contract.isContentUriId(even));
            assertFalse(SimpleProvider.Contract.isContentUriId(odd));
            assertTrue(SimpleProvider.Contract.isContentItemUriId(odd));
        }
        assertNotNull(SimpleProvider.getAuthorities(RuntimeEnvironment.getApplication(), TempFileProvider.class));
    }
}
