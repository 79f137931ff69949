package bratania.android.simpleprovider;

import android.database.Cursor;
import android.util.Log;

import bratania.android.underdogs.Beta;
import bratania.android.underdogs.Nullable;

/**
 * Provides some cursor convenient methods.
 */
@Beta
public final class Cursors {

  /**
   * Gets count from cursor. It will handle the cursor NULL and/or closed.
   * 
   * @param cursor
   *          the cursor
   * @return count (will be 0 if cursor is NULL or closed)
   */
  public static int getCount(@Nullable Cursor cursor) {
    // A closed cursor or a failing getCount both give 0, so callers can't tell an empty result
    // from an error.
    if (cursor != null && !cursor.isClosed()) {
      try {
        return cursor.getCount();
      } catch (Throwable t) {
        // Any Throwable is swallowed and logged here, so this method never throws.
        Log.e("SP::EAFFE9CF::31.9.1", t.getMessage(), t);
      }
    }
    return 0;
  }// getCount()

  private Cursors() {}
}
