package bratania.android.simpleprovider;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Build;

import bratania.android.underdogs.Api;

import java.util.ArrayList;

/**
 * <p>
 * Class for read-only provider. It routes modifier methods to
 * {@link #shouldThrowExceptionForModifierMethods()}. If returning {@code true}, that method will throw new
 * {@link UnsupportedOperationException} object. Otherwise it returns <b>ZERO</b> value or <b>NULL</b>.
 * </p>
 * <p>
 * By default, modifier methods of every derived class silently do nothing, except you override that method
 * to return {@code true}.
 * </p>
 */
public abstract class ReadOnlyProvider extends SimpleProvider {

  /**
   * Always reports success, whatever the superclass onCreate does.
   */
  @Override
  public boolean onCreate() {
    super.onCreate();
    return true;
  }// onCreate()

  /**
   * <strong>This method is supposed be read-only, so it will do nothing.</strong>
   * 
   * @return {@code null}
   * @see ContentProvider#insert(Uri, ContentValues)
   * @throws UnsupportedOperationException
   *           if {@link #shouldThrowExceptionForModifierMethods()} returns {@code true}
   * @see #shouldThrowExceptionForModifierMethods()
   */
  @Override
  @TargetApi(Build.VERSION_CODES.FROYO)
  public final Uri insert(Uri uri, ContentValues values) {
    // By default nothing is written and null is returned, which callers may read as a failed
    // insert.
    if (shouldThrowExceptionForModifierMethods())
      throw new UnsupportedOperationException();
    return null;
  }// insert()

  /**
   * <strong>This method is supposed be read-only, so it will do nothing.</strong>
   * 
   * @return zero
   * @see ContentProvider#bulkInsert(Uri, ContentValues[])
   * @throws UnsupportedOperationException
   *           if {@link #shouldThrowExceptionForModifierMethods()} returns {@code true}
   * @see #shouldThrowExceptionForModifierMethods()
   */
  @Override
  @TargetApi(Build.VERSION_CODES.FROYO)
  public final int bulkInsert(Uri uri, ContentValues[] values) {
    // Returns 0 rows inserted unless the subclass opts into throwing.
    if (shouldThrowExceptionForModifierMethods())
      throw new UnsupportedOperationException();
    return 0;
  }// bulkInsert()

  /**
   * <strong>This method is supposed be read-only, so it will do nothing.</strong>
   * 
   * @see ContentProvider#delete(Uri, String, String[])
   * @throws UnsupportedOperationException
   *           if {@link #shouldThrowExceptionForModifierMethods()} returns {@code true}
   * @see #shouldThrowExceptionForModifierMethods()
   */
  @Override
  public final int delete(Uri uri, String selection, String[] selectionArgs) {
    // Returns 0 rows deleted unless the subclass opts into throwing.
    if (shouldThrowExceptionForModifierMethods())
      throw new UnsupportedOperationException();
    return 0;
  }// delete()

  /**
   * <strong>This method is supposed to be read-only, so it will do nothing.</strong>
   * 
   * @see ContentProvider#update(Uri, ContentValues, String, String[])
   * @throws UnsupportedOperationException
   *           if {@link #shouldThrowExceptionForModifierMethods()} returns {@code true}
   * @see #shouldThrowExceptionForModifierMethods()
   */
  @Override
  @Api(level = Build.VERSION_CODES.FROYO)
  @TargetApi(Build.VERSION_CODES.FROYO)
  public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // Returns 0 rows updated unless the subclass opts into throwing.
    if (shouldThrowExceptionForModifierMethods())
      throw new UnsupportedOperationException();
    return 0;
  }// update()

  /**
   * <strong>This method is supposed be read-only, so it will do nothing.</strong>
   * 
   * @return {@code null}
   * @see ContentProvider#applyBatch(ArrayList)
   * @throws UnsupportedOperationException
   *           if {@link #shouldThrowExceptionForModifierMethods()} returns {@code true}
   */
  @Override
  public final ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
    // Returns null, not an empty array, so callers must check before reading results.
    if (shouldThrowExceptionForModifierMethods())
      throw new UnsupportedOperationException();
    return null;
  }// applyBatch()

  /**
   * Indicates to throw an exception (as {@link UnsupportedOperationException}) or not, for other methods
   * that <strong>can modify</strong> provider's database.
   * <ul>
   * <li>{@link #insert(Uri, ContentValues)}</li>
   * <li>{@link #bulkInsert(Uri, ContentValues[])}</li>
   * <li>{@link #update(Uri, ContentValues, String, String[])}</li>
   * <li>{@link #delete(Uri, String, String[])}</li>
   * <li>{@link #applyBatch(ArrayList)}</li>
   * </ul>
   * 
   * <p>
   * By default, this method returns {@code false} to indicate that derived classes are <b>really read-only
   * classes</b>. If you want to throw an exception indicating that the method is not supported, you can
   * override and return {@code true}.
   * </p>
   * 
   * @return {@code true} to throw {@link UnsupportedOperationException} exception. Otherwise returns
   *         {@code false} by default.
   */
  protected boolean shouldThrowExceptionForModifierMethods() {
    // Subclasses override this to make every modifier method throw instead of silently doing
    // nothing.
    return false;
  }// shouldThrowExceptionForModifierMethods()
}
