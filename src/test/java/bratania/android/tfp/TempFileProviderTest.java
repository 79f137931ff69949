/*
 * Checks that TempFileProvider records each new temp file as a row in its table. Deleting a file,
 * by its path or by its row id, removes both the file and its row. The table changes happen in
 * started services, so each step runs them before it reads the table.
 */
package bratania.android.tfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import bratania.android.Services;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.tfp.TempFileProvider.TempFiles;

@RunWith(RobolectricTestRunner.class)
public class TempFileProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Uri uri = SimpleContract.getContentUri(context, TempFileProvider.class, TempFiles.class);

    /**
     * Finds the row whose path is the file's absolute path, passed as a selection argument; -1
     * means there is no such row.
     */
    private long idOf(File file) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{TempFiles._ID},
                TempFiles.COLUMN_FILE_PATH + "=?", new String[]{file.getAbsolutePath()}, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    @Test
    public void aTempFileGetsARowAndDeletingRemovesBoth() throws Exception {
        // Expires a minute from now. The prefix is followed by two underscores in the file name.
        File file = TempFileProvider.newTempFile(context, System.currentTimeMillis() + 60000, "pre", null, "tag");
        assertTrue(file.getName().startsWith("pre__"));
        // A started service writes the row, so it appears only after the services have run.
        Services.runStartedServices();
        assertTrue(idOf(file) >= 0);
        // newTempFile only reserves a name: createNewFile returning true shows that nothing was on
        // disk yet.
        assertTrue(file.createNewFile());

        TempFileProvider.deleteTempFile(context, file);
        // The file is gone at once, but the row goes only when the started services run.
        assertFalse(file.exists());
        Services.runStartedServices();
        assertEquals(-1, idOf(file));
    }

    @Test
    public void theCleanerDeletesFilesAndRowsByIds() throws Exception {
        // Both files are created with an expiry of 0.
        File kept = TempFileProvider.newTempFile(context, 0);
        File deleted = TempFileProvider.newTempFile(context, 0);
        Services.runStartedServices();
        assertTrue(kept.createNewFile() && deleted.createNewFile());

        // Deletes by row id: only the matching file and row go, and the other file and its row
        // remain.
        TempFileProvider.deleteTempFiles(context, idOf(deleted));
        Services.runStartedServices();
        assertFalse(deleted.exists());
        assertEquals(-1, idOf(deleted));
        assertTrue(kept.exists());
        assertTrue(idOf(kept) >= 0);
    }
}
