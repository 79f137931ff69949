package bratania.android.simpleprovider;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import bratania.android.res.Ids;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseEmptyTable;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.Api;
import bratania.android.underdogs.CallSuper;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.underdogs.Throws;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A content provider backed by an SQLite database. By default, this provider is not exported.
 * <p>
 * </p>
 * Subclasses of {@code SimpleProvider} may:
 * <ul>
 * <li>Override {@link #onCreate()}.</li>
 * <li>Override {@link #onPrepareDatabase()}, {@link #onBeforeDatabaseCreate(SQLiteDatabase)},
 * {@link #onAfterDatabaseCreated(SQLiteDatabase)}.</li>
 * <li>Override {@link #getDatabaseFileName()}. By default, the name is read from the provider's
 * meta-data {@link #METADATA_DATABASE_FILENAME}, which may be a string or a string resource.
 * </li>
 * <li>Override {@link #getDatabaseVersion()}. This value is used to build the database.</li>
 * <li>Override {@link #onDatabaseUpgrade(SQLiteDatabase, int, int)} to upgrade database.</li>
 * </ul>
 * <p>
 * </p>
 * <h4 id="export-spec">Exporting</h4>
 * <p>
 * </p>
 * {@code SimpleProvider} is not exported by default. If it is exported, queries with
 * {@link #PARAM_USE_RAW_SQL} are refused with a {@link SecurityException}.
 * <p>
 * </p>
 * <h4>Databasing &amp; Versioning</h4>
 * <p>
 * </p>
 * You MUST override {@link #getDatabaseVersion()} for upgrading database.
 * <p>
 * </p>
 * <h4>Registering Contract for URI matching</h4>
 * <p>
 * </p>
 * By default, {@code SimpleProvider} calls {@link #registerContract(Class)} for each table class
 * found in {@link #getTableClassesContainers()} when being created. Subclasses may <b>optionally</b>
 * override {@link #getTableClassesContainers()} to provide classes that contain table classes
 * extending {@link BaseEmptyTable}.
 * <p>
 * </p>
 * <h4>Querying Records</h4>
 * <p>
 * </p>
 * {@code SimpleProvider} provides following parameters for queries: {@link #PARAM_GROUP_BY},
 * {@link #PARAM_HAVING}, {@link #PARAM_LIMIT}.
 *
 * @see Table
 * @see SimpleContract
 */
public abstract class SimpleProvider extends ContentProvider {

    /** Full name of this class, used in debug logs. */
    private static final String CLASSNAME = SimpleProvider.class.getName();

    /**
     * Maps a component name with a corresponding content authorities:
     * <ul>
     * <li>key: {@link ComponentName} which is only <b>provider</b> class component name;</li>
     * <li>value: content authorities of the provider.</li>
     * </ul>
     * This map is lazy-init by calling {@link #getMapComponentNamesAuthorities()}.
     */
    private static final AtomicReference<Map<ComponentName, String>> MAP_COMPONENT_NAMES_AUTHORITIES = new AtomicReference<Map<ComponentName, String>>();

    /**
     * Constant for indicating that the {@linkplain #getUriId(Uri) uri id} is invalid.
     */
    protected static final int INVALID_URI = UriMatcher.NO_MATCH;

    /**
     * Meta-data key of the provider: {@value}. Its value is the database file name, either as a
     * string or as a string resource id.
     *
     * @see #getDatabaseFileName()
     * @see #getDatabaseVersion()
     */
    public static final String METADATA_DATABASE_FILENAME = "databaseFileName";

    /**
     * Message of the {@link SecurityException} thrown when {@link #PARAM_USE_RAW_SQL} is used within
     * an exported provider.
     */
    @NonNull
    public static final String ERR_MSG_USING_PARAM_RAW_SQL_IN_AN_EXPORTED_PROVIDER = "Using parameter '8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql' within an exported provider is NOT allowed";

    /**
     * <h4 id="use-raw-sql">Directly using raw SQL statements</h4>
     * <br/>
     * The name of a {@code boolean} query parameter for {@linkplain #query(Uri, String[], String,
     * String[], String) query(...)}. When it is {@code true}, the {@code selection} argument is
     * executed as a raw SQL statement, with {@code selectionArgs} as its arguments. Other arguments
     * are ignored.
     * <p>
     * </p>
     * <h4>Threat on exported providers with this parameter</h4>
     * <p>
     * </p>
     * The flag {@code exported} is set in {@link #attachInfo(Context, ProviderInfo)} to the
     * {@linkplain ProviderInfo#exported value} of the given info. If it's {@code true}, using this
     * parameter throws a {@link SecurityException}.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    @Throws(exceptions = SecurityException.class, reasons = "Using within an *exported* provider")
    public static final String PARAM_USE_RAW_SQL = "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql";

    /**
     * The name of a boolean query parameter to let the content provider know whether it should
     * allow any {@link OperationApplicationException} occurred in
     * {@link #applyBatch(ArrayList)}, or not. By default, the content provider will throw it.
     *
     * @see #applyBatch(ArrayList)
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String PARAM_ALLOW_OPERATION_APPLICATION_EXCEPTION = "8f0c7dd3-8671-464d-982e-fa8d93658938.allow_operation_application_exception";

    /**
     * The name of a <i>String</i> query parameter to specify {@code GROUP-BY-clause} (also
     * see {@link SQLiteQueryBuilder#query(SQLiteDatabase, String[], String, String[], String,
     * String, String, String)}).
     */
    @Param(dataTypes = String.class, type = Param.Type.INPUT)
    public static final String PARAM_GROUP_BY = "8f0c7dd3-8671-464d-982e-fa8d93658938.group_by";

    /**
     * The name of a <i>String</i> query parameter to specify {@code HAVING-clause} (also see
     * {@link SQLiteQueryBuilder#query(SQLiteDatabase, String[], String, String[], String, String,
     * String, String)}).
     */
    @Param(dataTypes = String.class, type = Param.Type.INPUT)
    public static final String PARAM_HAVING = "8f0c7dd3-8671-464d-982e-fa8d93658938.having";

    /**
     * The name of a query parameter to specify {@code LIMIT-clause} (also see {@link
     * SQLiteQueryBuilder#query(SQLiteDatabase, String[], String, String[], String, String, String,
     * String)}).
     */
    @Param(dataTypes = {String.class, int.class}, type = Param.Type.INPUT)
    public static final String PARAM_LIMIT = "8f0c7dd3-8671-464d-982e-fa8d93658938.limit";

    /**
     * The name of a {@code int} query parameter to define an {@code ON CONFLICT clause}, for
     * example: "{@code INSERT OR REPLACE}", as dictated by {@link SQLiteDatabase#CONFLICT_ABORT} and
     * others. <b>Note:</b> This parameter is supported only in Android Froyo and later.
     * <p>
     * <i>{@linkplain #insert(Uri, ContentValues) insert(...)}, {@linkplain #bulkInsert(Uri,
     * ContentValues[]) bulkInsert(...)}, {@linkplain #update(Uri, ContentValues, String, String[])
     * update(...)}</i>
     * </p>
     *
     * @see SQLiteDatabase#insertWithOnConflict(String, String, ContentValues, int)
     * @see SQLiteDatabase#updateWithOnConflict(String, ContentValues, String, String[], int)
     * @see SQLiteDatabase#CONFLICT_ABORT
     */
    @Api(level = Build.VERSION_CODES.FROYO)
    @Param(dataTypes = int.class, type = Param.Type.INPUT)
    public static final String PARAM_ON_CONFLICT = "8f0c7dd3-8671-464d-982e-fa8d93658938.on_conflict";

    /**
     * The name of a {@code boolean} query parameter to do replacing/overwriting instead of
     * inserting. The query parameter in URI is only valid when {@link #PARAM_ON_CONFLICT} is not
     * supplied.
     * <p>
     * <i>{@linkplain #insert(Uri, ContentValues) insert(...)}, {@linkplain #bulkInsert(Uri,
     * ContentValues[]) bulkInsert(...)}</i>
     * </p>
     *
     * @see #PARAM_ON_CONFLICT
     * @see SQLiteDatabase#replace(String, String, ContentValues)
     * @see SQLiteDatabase#insert(String, String, ContentValues)
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String PARAM_REPLACE = "8f0c7dd3-8671-464d-982e-fa8d93658938.replace";

    /**
     * Registered contracts, in which the keys are {@link Contract#uriIdContent} and {@link
     * Contract#uriIdContentItem}.
     */
    private final SparseArray<Contract> mapContracts = new SparseArray<Contract>();
    /**
     * The URI matcher. See {@link #getUriId(Uri)}.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * The database helper.
     */
    private volatile SQLiteOpenHelper dbHelper;

    /**
     * A flag to indicate whether this provider is exported or not. By default, it's {@code false}.
     * The flag is set by {@link #attachInfo(Context, ProviderInfo)}.
     *
     * @see #PARAM_USE_RAW_SQL
     * @see #attachInfo(Context, ProviderInfo)
     */
    private final AtomicBoolean exported = new AtomicBoolean(false);

    /**
     * Gets the map of {@link ComponentName} and authorities, lazy-initializing the map if needed.
     *
     * @return the map.
     */
    @NonNull
    protected static final Map<ComponentName, String> getMapComponentNamesAuthorities() {
        Map<ComponentName, String> map = MAP_COMPONENT_NAMES_AUTHORITIES.get();
        if (map != null) return map;

        map = Collections.synchronizedMap(new HashMap<ComponentName, String>());
        // Two threads may both see null and both build a map. Only the first compareAndSet wins,
        // and the loser returns the map that was stored, so every caller shares one instance.
        return MAP_COMPONENT_NAMES_AUTHORITIES.compareAndSet(null, map) ? map : MAP_COMPONENT_NAMES_AUTHORITIES.get();
    }

    /**
     * Gets the provider info. This method is the safe version of {@link
     * PackageManager#getProviderInfo(ComponentName, int)}. If the package name of the component
     * can't be found, {@code null} will be returned.
     * <p>
     * <i>Below Android 2.3, this method is a <b>slow</b> call. Consider using {@linkplain
     * #getAuthorities(Context, ComponentName) getAuthorities(...)} if possible.</i>
     * </p>
     *
     * @param appContext    a context to get package manager.
     * @param componentName component name of the provider.
     * @return provider info, or {@code null} if the package name can't be found.
     */
    @Nullable
    public static ProviderInfo getProviderInfo(@NonNull final Context appContext, @NonNull final ComponentName componentName, final int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                return appContext.getPackageManager().getProviderInfo(componentName, flags);
            } catch (final PackageManager.NameNotFoundException e) {
                Log.e("SP::EAFFE9CF::31.9.1", e.getMessage(), e);
            }
            return null;
        }

        try {
            /*
             * Below Android 2.3, look the provider up in the package's providers.
             */
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(componentName.getPackageName(), flags | PackageManager.GET_PROVIDERS);
            // The providers array is null when the package declares no providers.
            if (packageInfo.providers == null) return null;
            final String className = componentName.getClassName();
            // Providers are matched by class name alone, since every entry comes from the one
            // package named by the component.
            for (final ProviderInfo p : packageInfo.providers) if (TextUtils.equals(className, p.name)) return p;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("SP::EAFFE9CF::31.9.1", e.getMessage(), e);
        }

        return null;
    }

    /**
     * See {@link #getProviderInfo(Context, ComponentName, int)}.
     *
     * @param providerClass the class of the provider.
     */
    @Nullable
    public static ProviderInfo getProviderInfo(@NonNull final Context appContext, @NonNull final Class<? extends ContentProvider> providerClass, final int flags) {
        return getProviderInfo(appContext, new ComponentName(appContext, providerClass), flags);
    }

    /**
     * Gets the authority of the specific provider. This method is a safe call, because it may
     * return {@code null} if package manager fails to find the package of corresponding
     * component. Results are cached.
     *
     * @param appContext a context to get package manager.
     * @return the authority of the specific provider, or {@code null} if it can't be retrieved.
     */
    @Nullable
    public static String getAuthorities(@NonNull final Context appContext, @NonNull final ComponentName componentName) {
        final Map<ComponentName, String> mapComponentNamesAuthorities = getMapComponentNamesAuthorities();
        // This uses containsKey instead of a null check on get, because a null authority is cached
        // as well. A component whose package can't be found is then not looked up again on every
        // call.
        if (mapComponentNamesAuthorities.containsKey(componentName)) return mapComponentNamesAuthorities.get(componentName);

        final ProviderInfo providerInfo = getProviderInfo(appContext, componentName, 0);
        final String result = (providerInfo != null) ? providerInfo.authority : null;
        // A null result is stored here on purpose; it marks the lookup as done.
        mapComponentNamesAuthorities.put(componentName, result);
        return result;
    }

    /**
     * See {@link #getAuthorities(Context, ComponentName)}.
     *
     * @param providerClass the class of provider you want to get content authorities for.
     * @return the authority of the specific provider, or {@code null} if it can't be retrieved.
     */
    @Nullable
    public static String getAuthorities(@NonNull final Context appContext, @NonNull final Class<? extends ContentProvider> providerClass) {
        return getAuthorities(appContext, new ComponentName(appContext, providerClass));
    }

    /**
     * Registers a contract to build URI. See
     * {@link #registerContract(String, Class)}.
     *
     * @param recordClass class of the record that annotated with {@link Table}.
     */
    protected final void registerContract(@NonNull final Class<? extends BaseEmptyTable> recordClass) {
        registerContract(getAuthorities(getContext(), getClass()), recordClass);
    }

    /**
     * Builds and registers a {@link Contract} for the given record class.
     *
     * @param authorities the authorities to build URI. This value usually matches the "{@code
     * android:authorities}" in your {@code AndroidManifest.xml}.
     * @param recordClass class of the record that annotated with {@link Table}.
     */
    protected final void registerContract(@NonNull final String authorities, @NonNull final Class<? extends BaseEmptyTable> recordClass) {
        registerContract(authorities, new Contract(recordClass));
    }

    /**
     * Registers a contract to build URI. See {@link #registerContract(String, Contract)}.
     *
     * @param contract record that annotated with {@link Table}.
     */
    protected final void registerContract(@NonNull final Contract contract) {
        registerContract(getAuthorities(getContext(), getClass()), contract);
    }

    /**
     * Registers the given contract with the {@link UriMatcher}: "{@code auth}" is mapped to
     * the content uri id, and "{@code auth/#}" to the content item uri id.
     *
     * @param authorities authorities to build URI. This value usually matches the "{@code
     * android:authorities}" in your Manifest.
     * @param contract    record that annotated with {@link Table}.
     */
    protected final void registerContract(@NonNull final String authorities, @NonNull final Contract contract) {
        // Both ids of one contract map to the same Contract, so getContract finds it for either
        // URI shape. The ids come from a shared uid source and so do not clash between contracts.
        mapContracts.put(contract.uriIdContent, contract);
        mapContracts.put(contract.uriIdContentItem, contract);

        // The UriMatcher path "auth" matches the whole table. "auth/#" matches a single row whose
        // last segment is numeric, and that last segment is later read as the _id.
        uriMatcher.addURI(authorities, contract.auth, contract.uriIdContent);
        uriMatcher.addURI(authorities, contract.auth + "/#", contract.uriIdContentItem);
    }

    /**
     * Gets the corresponding contract.
     *
     * @param uriId the uri id. See {@link #getUriId(Uri)}.
     * @return the contract, or {@code null} if uri id has not been registered.
     * @see #registerContract(String, Class)
     */
    @Nullable
    protected final Contract getContract(final int uriId) {
        return mapContracts.get(uriId);
    }

    /**
     * Gets corresponding the contract.
     *
     * @return the contract, or {@code null} if the URI is invalid.
     */
    @Nullable
    protected final Contract getContract(@NonNull final Uri uri) {
        return getContract(getUriId(uri));
    }

    /**
     * Automatically sets up all declared contracts. When finding contracts, we only check table
     * classes that are inside classes returned by {@link #getTableClassesContainers()}.
     */
    @SuppressWarnings("unchecked")
    protected void setupContracts() {
        for (final Class<?> tableClassesContainer : getTableClassesContainers())
            for (final Class<?> tableClass : tableClassesContainer.getDeclaredClasses())
                if (BaseEmptyTable.class.isAssignableFrom(tableClass) && tableClass.isAnnotationPresent(Table.class))
                    registerContract((Class<? extends BaseEmptyTable>) tableClass);
    }

    /**
     * Gets the metadata of {@link #METADATA_DATABASE_FILENAME}.
     *
     * @return the database file name, or {@code null} if the metadata is not set.
     */
    @Nullable
    protected String getDatabaseFileName() {
        final ProviderInfo providerInfo = getProviderInfo(getContext(), getClass(), PackageManager.GET_META_DATA);
        if (providerInfo == null) return null;

        if (providerInfo.metaData == null) return null;
        final Object raw = providerInfo.metaData.get(METADATA_DATABASE_FILENAME);
        if (raw == null) return null;

        // A string resource given in the manifest meta-data arrives as an Integer id and is
        // resolved here. Any other value is taken as the file name itself via toString.
        if (raw instanceof Integer) try {
            return getContext().getString((Integer) raw);
        } catch (final Throwable e) {
            Log.e("SP::EAFFE9CF::31.9.1", e.getMessage(), e);
            return null;
        }
        return raw.toString();
    }

    /**
     * Gets all classes that may contain {@link BaseEmptyTable table classes}.
     * {@linkplain #getClass() This provider class itself} is included by default. Subclasses may
     * override this method to provide other classes containing table classes.
     *
     * @return All classes that may contain {@link BaseEmptyTable table classes}.
     */
    @Nullable
    protected Class<?>[] getTableClassesContainers() {
        return new Class<?>[] {getClass()};
    }

    /**
     * Gets the database helper, creating it if needed.
     *
     * @return the database helper.
     */
    @NonNull
    protected final SQLiteOpenHelper getDbHelper() {
        // The null check is made again inside the lock, so two threads that both see null build
        // one helper. The lock is the class object, so it is shared by every instance of the same
        // provider subclass, and restart takes it too.
        SQLiteOpenHelper helper = dbHelper;
        if (helper == null) synchronized (getClass()) {
            if ((helper = dbHelper) == null) {
                // onPrepareDatabase runs before the helper is built, so a subclass can prepare
                // things that getDatabaseFileName or getDatabaseVersion rely on.
                onPrepareDatabase();
                dbHelper = helper = new SqliteDbHelper(getContext());
            }
        }
        return helper;
    }

    /**
     * Restarts the provider. Underlying database will close and reopen at the first call after
     * restart. You should call this method when the database file is maybe replaced with a new one.
     */
    public final void restart() {
        // The lock is the one getDbHelper builds under. When no helper exists yet there is nothing
        // to close. The next getDbHelper call builds a fresh helper anyway.
        synchronized (getClass()) {
            if (dbHelper == null) return;
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Gets current database version. Subclasses must override this method for upgrading database.
     *
     * @return the database version to use for the {@link SQLiteOpenHelper}.
     */
    protected int getDatabaseVersion() {
        return 1;
    }

    /**
     * Called by {@link #getDbHelper()} before creating the database helper.
     */
    protected void onPrepareDatabase() { /* Implement this method for custom. */ }

    /**
     * Called before creating tables.
     *
     * @param db the database.
     */
    protected void onBeforeDatabaseCreate(@NonNull SQLiteDatabase db) {/* Implement this method for custom. */ }

    /**
     * Called after creating tables.
     *
     * @param db the database.
     */
    protected void onAfterDatabaseCreated(@NonNull SQLiteDatabase db) {/* Implement this method for custom. */ }

    /**
     * Called to upgrade database. To get more datails on the function behavior, please refer to
     * {@link SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)}.
     * <p>
     * </p>
     * This method is just a friendly wrapper of
     * {@link SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)}.
     *
     * @param db         the database.
     * @param oldVersion old database version.
     * @param newVersion the proposed new version.
     * @see SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)
     */
    protected void onDatabaseUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {/* Implement this method for custom. */ }

    /**
     * Called after {@link SQLiteOpenHelper#onDowngrade(SQLiteDatabase, int, int)}.
     *
     * @param db         the database.
     * @param oldVersion old database version.
     * @param newVersion the proposed new version.
     * @see SQLiteOpenHelper#onDowngrade(SQLiteDatabase, int, int)
     */
    protected void onDatabaseDowngrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) { /* Implement this method for custom. */ }

    /**
     * Gets corresponding uri identifier for the request {@link Uri}, using the {@link UriMatcher}.
     *
     * @param uri the request {@link Uri}.
     * @return corresponding uri id, or {@link #INVALID_URI}.
     */
    protected int getUriId(@NonNull Uri uri) {
        return uriMatcher.match(uri);
    }

    /**
     * Checks if the uri id is for content URI or not. See {@link #isContentUriId(int)}.
     *
     * @param uri the uri.
     * @return {@code true} or {@code false}.
     */
    protected final boolean isContentUri(@NonNull Uri uri) {
        return isContentUriId(getUriId(uri));
    }

    /**
     * Checks if the uri id is for content URI or not. See {@link Contract#isContentUriId(int)}.
     * <p>
     * </p>
     * Content uri ids are even numbers, content item uri ids are odd numbers.
     *
     * @param uriId the uri id.
     * @return {@code true} or {@code false}.
     */
    protected final boolean isContentUriId(final int uriId) {
        return Contract.isContentUriId(uriId);
    }

    /**
     * Checks if the uri id is for content item URI or not. See {@link #isContentItemUriId(int)}.
     *
     * @param uri the uri.
     * @return {@code true} or {@code false}.
     */
    protected final boolean isContentItemUri(@NonNull Uri uri) {
        return isContentItemUriId(getUriId(uri));
    }

    /**
     * Checks if the uri id is for content item URI or not. See {@link Contract#isContentItemUriId}.
     * <p>
     * Content uri ids are even numbers, content item uri ids are odd numbers.
     *
     * @param uriId the uri id.
     * @return {@code true} or {@code false}.
     */
    protected final boolean isContentItemUriId(final int uriId) {
        return Contract.isContentItemUriId(uriId);
    }

    /**
     * Creates the content provider. Underlying database is not created or opened at this time.
     * <p>
     * </p>
     * Contracts are registered by {@link #setupContracts()}.
     *
     * @see #registerContract(Class)
     */
    @Override
    @CallSuper
    public boolean onCreate() {
        // Sub-classes must call to super!
        setupContracts();

        return true;
    }

    @Override
    public void attachInfo(final Context context, final ProviderInfo info) {
        super.attachInfo(context, info);
        // The exported flag is captured from the manifest info here. query relies on it to refuse
        // PARAM_USE_RAW_SQL in exported providers.
        exported.set(info.exported);
    }

    //
    /* OVERRIDES */
    //

    @Nullable
    @Override
    public String getType(@NonNull final Uri uri) {
        final int uriId = getUriId(uri);
        if (uriId == INVALID_URI) return null;

        // Both the content type and the item type are built from the request's own authority, not
        // from the registered one.
        if (isContentUriId(uriId)) return SimpleContract.getContentType(uri.getAuthority());
        if (isContentItemUriId(uriId)) return SimpleContract.getContentItemType(uri.getAuthority());
        return null;
    }

    /**
     * Inserts data into the provider to create a new record. For timing tables, creation and
     * modification times are filled in if not provided.
     * <p>
     * </p>
     * After the insert is complete, all registered
     * {@link android.database.ContentObserver observers} are notified.
     *
     * @param uri    the content URI.
     * @param values pairs of name-values.
     * @return the content item URI of the new record, or {@code null} if {@code uri} is invalid,
     * is not a content URI, is a read-only URI, or the insertion failed.
     * @see ContentProvider#insert(Uri, ContentValues)
     * @see SQLiteDatabase#insertWithOnConflict(String, String, ContentValues, int)
     */
    @Api(level = Build.VERSION_CODES.FROYO)
    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public Uri insert(@NonNull final Uri uri, @NonNull final ContentValues values) {
        if (Sp.DEBUG) Log.d("SP::EAFFE9CF::31.9.1", CLASSNAME + "#insert() >> " + uri);

        final int uriId = getUriId(uri);
        // INVALID_URI is checked first because -1 would otherwise count as an item id.
        if (uriId == INVALID_URI) return null;
        // Inserts are accepted only on the table URI; an item URI returns null.
        if (!isContentUriId(uriId)) return null;

        final Contract contract = getContract(uriId);
        if (contract.table.readOnly()) return null;

        // Auto fill in the created/modified date.
        if (BaseTimingTable.class.isAssignableFrom(contract.tableClass)) {
            final long nowTime = System.currentTimeMillis();
            for (final String key : new String[] {BaseTimingTable._DATE_CREATED, BaseTimingTable._DATE_MODIFIED})
                if (!values.containsKey(key)) values.put(key, nowTime);
        }

        String qpOnConflict = null;
        Integer onConflict = null;
        boolean replace = false;
        // The on-conflict parameter is read only on API 8 and later, since insertWithOnConflict
        // needs that level. A non-numeric value throws NumberFormatException from parseInt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            qpOnConflict = uri.getQueryParameter(PARAM_ON_CONFLICT);
            if (!TextUtils.isEmpty(qpOnConflict)) onConflict = Integer.parseInt(qpOnConflict);
        }

        // PARAM_REPLACE is looked at only when no on-conflict value was given, so an explicit
        // conflict mode always wins.
        if (onConflict == null)
            replace = SimpleContract.getBooleanQueryParameter(uri, PARAM_REPLACE, false);

        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        final long id = (onConflict != null) ? db.insertWithOnConflict(contract.table.value(), null, values, onConflict) : (
                (replace) ? db.replace(contract.table.value(), null, values) : db.insert(contract.table.value(), null, values));
        // The SQLiteDatabase insert methods return -1 on failure, so any value >= 0 is a new row
        // id.
        if (id >= 0) {
            // Use the path of the "content item URI"
            final Uri resultUri = ContentUris.withAppendedId(SimpleContract.getContentItemBaseUri(uri.getAuthority(), contract.tableClass), id);
            getContext().getContentResolver().notifyChange(resultUri, null);
            return resultUri;
        }
        return null;
    }

    /**
     * Bulk adds values into the provider. This is <b>almost</b> same as
     * {@link #insert(Uri, ContentValues)}, however all values are inserted into database
     * in a single transaction.
     * <p>
     * </p>
     * If any record was inserted, all registered
     * {@link android.database.ContentObserver observers} are notified.
     *
     * @param uri    the content URI.
     * @param values values.
     * @return the number of new records, or 0 if {@code uri} is invalid, is not a content URI or
     * is a read-only URI.
     * @see ContentProvider#bulkInsert(Uri, ContentValues[])
     * @see #insert(Uri, ContentValues)
     * @see SQLiteDatabase#insertWithOnConflict(String, String, ContentValues, int)
     */
    @Api(level = Build.VERSION_CODES.FROYO)
    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public int bulkInsert(@NonNull final Uri uri, @NonNull final ContentValues[] values) {
        if (Sp.DEBUG) Log.d("SP::EAFFE9CF::31.9.1", CLASSNAME + "#bulkInsert() >> " + uri);

        final int uriId = getUriId(uri);
        if (uriId == INVALID_URI) return 0;
        if (!isContentUriId(uriId)) return 0;

        final Contract contract = getContract(uriId);
        if (contract.table.readOnly()) return 0;

        int insertCount = 0;
        final String tableName = contract.table.value();

        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        String qpOnConflict = null;
        Integer onConflict = null;
        boolean replace = false;
        // Conflict and replace options are read once for the whole batch and apply to every row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            qpOnConflict = uri.getQueryParameter(PARAM_ON_CONFLICT);
            if (!TextUtils.isEmpty(qpOnConflict)) onConflict = Integer.parseInt(qpOnConflict);
        }

        if (onConflict == null)
            replace = SimpleContract.getBooleanQueryParameter(uri, PARAM_REPLACE, false);

        // All rows go in one transaction. An exception rolls the whole batch back, because
        // endTransaction without setTransactionSuccessful discards the work.
        db.beginTransaction();

        try {
            for (final ContentValues v : values) {
                // Filled-in timestamps are written into the caller's ContentValues.
                // Auto fill in the created/modified date.
                if (BaseTimingTable.class.isAssignableFrom(contract.tableClass)) {
                    // The time is taken per row, so rows in one batch may carry slightly different
                    // timestamps.
                    final long nowTime = System.currentTimeMillis();
                    for (final String key : new String[] {BaseTimingTable._DATE_CREATED, BaseTimingTable._DATE_MODIFIED})
                        if (!v.containsKey(key)) v.put(key, nowTime);
                }

                final long id = (onConflict != null) ? db.insertWithOnConflict(tableName, null, v, onConflict) : (
                        (replace) ? db.replace(tableName, null, v) : db.insert(tableName, null, v));
                // A row that fails returns -1 and is just skipped; it is not counted and does not
                // abort the batch.
                if (id >= 0) insertCount++;
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        // Observers are notified once, on the table URI, and only when at least one row was
        // inserted.
        if (insertCount > 0) getContext().getContentResolver().notifyChange(uri, null);

        return insertCount;
    }

    /**
     * Queries the content provider. Query parameters {@link #PARAM_GROUP_BY},
     * {@link #PARAM_HAVING}, {@link #PARAM_LIMIT} and {@link #PARAM_USE_RAW_SQL} are supported.
     *
     * @param uri           the content URI.
     * @param projection    the list of columns to put into the cursor. If {@code null} all columns
     *                      are included.
     * @param selection     a selection criteria to apply when filtering rows. If {@code null} then
     *                      all rows are included. If parameter {@linkplain #PARAM_USE_RAW_SQL use
     *                      raw sql} is plugged to <tt>uri</tt> by the value of {@code true}, this
     *                      is the raw SQL statement.
     * @param selectionArgs The arguments of the selection. You may include ?s in selection, which
     *                      will be replaced by the values from selectionArgs, in order that they
     *                      appear in the selection. The values will be bound as Strings. If
     *                      {@link #PARAM_USE_RAW_SQL selection is raw SQL} then this argument is
     *                      used as "format arguments" for the Raw SQL.
     * @param sortOrder     How the rows in the cursor should be sorted. If empty, the default sort
     *                      order of the table is used.
     * @return {@link Cursor} object, or {@code null} if {@code uri} is invalid.
     */
    @Override
    public Cursor query(@NonNull final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        if (Sp.DEBUG) Log.d("SP::EAFFE9CF::31.9.1", CLASSNAME + "#query() >> " + uri);

        final int uriId = getUriId(uri);
        if (uriId == INVALID_URI) return null;

        final SQLiteDatabase db = getDbHelper().getReadableDatabase();
        final Cursor result;
        // Raw SQL is checked before the contract lookup, so it works with any registered URI. The
        // query then ignores the table, projection and sort order.
        final boolean useRawSql = SimpleContract.getBooleanQueryParameter(uri, PARAM_USE_RAW_SQL, false);
        if (useRawSql) {
            // This check must stay ahead of rawQuery: exported providers must never run
            // caller-supplied SQL.
            if (exported.get()) throw new SecurityException(ERR_MSG_USING_PARAM_RAW_SQL_IN_AN_EXPORTED_PROVIDER);

            result = db.rawQuery(selection, selectionArgs);
        } else {
            final Contract contract = getContract(uriId);

            final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables(contract.table.value());
            // For item URIs the last path segment is appended as the _id filter. UriMatcher's "#"
            // pattern guarantees that segment is numeric.
            if (!isContentUriId(uriId)) builder.appendWhere("_id=" + uri.getLastPathSegment());

            String appliedSortOrder = sortOrder;
            if (TextUtils.isEmpty(appliedSortOrder) && !TextUtils.isEmpty(contract.table.defaultSortOrder()))
                appliedSortOrder = contract.table.defaultSortOrder();
            // An empty sort order is turned into null, so the builder does not emit an empty ORDER
            // BY.
            if (TextUtils.isEmpty(appliedSortOrder)) appliedSortOrder = null;

            result = builder.query(
                    db, //
                    projection, //
                    selection, //
                    selectionArgs, //
                    uri.getQueryParameter(PARAM_GROUP_BY), //
                    uri.getQueryParameter(PARAM_HAVING), //
                    appliedSortOrder, //
                    uri.getQueryParameter(PARAM_LIMIT) //
            );
        }

        // The cursor watches the request URI. Notifications on this URI or its descendants, such
        // as the item URIs sent by insert, will refresh it.
        if (result != null) result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    /**
     * Updates data in the provider.<br/>
     * If any row was updated, all registered {@link android.database.ContentObserver
     * observers} will be notified.
     *
     * @param uri           the content URI.
     * @param values        new values.
     * @param where         the SQL {@code WHERE} clause without the keyword {@code WHERE}. For
     *                      content item URIs, a {@code _id} condition is prepended to it.
     * @param whereArgs     The arguments of the where clause. You may include ?s in where clause,
     *                      which will be replaced by the values from selectionArgs, in order that
     *                      they appear in the selection. The values will be bound as Strings.
     * @return the number of affected rows, -1 if {@code uri} is invalid, or 0 if {@code uri} is a
     * read-only URI.
     * @see ContentProvider#update(Uri, ContentValues, String, String[])
     * @see SQLiteDatabase#updateWithOnConflict(String, ContentValues, String, String[], int)
     */
    @Api(level = Build.VERSION_CODES.FROYO)
    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public int update(@NonNull final Uri uri, @NonNull final ContentValues values, final String where, final String[] whereArgs) {
        if (Sp.DEBUG) Log.d("SP::EAFFE9CF::31.9.1", CLASSNAME + "#update() >> " + uri);

        final int uriId = getUriId(uri);
        // Unlike insert, update accepts both URI kinds; an invalid URI gives -1 and not 0.
        if (uriId == INVALID_URI) return -1;
        final Contract contract = getContract(uriId);
        if (contract.table.readOnly()) return 0;

        final SQLiteDatabase db = getDbHelper().getWritableDatabase();

        // Auto fill in the modified date.
        if (BaseTimingTable.class.isAssignableFrom(contract.tableClass) && !values.containsKey(BaseTimingTable._DATE_MODIFIED))
            values.put(BaseTimingTable._DATE_MODIFIED, System.currentTimeMillis());

        String qpOnConflict = null;
        Integer onConflict = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            qpOnConflict = uri.getQueryParameter(PARAM_ON_CONFLICT);
            if (!TextUtils.isEmpty(qpOnConflict)) onConflict = Integer.parseInt(qpOnConflict);
        }

        final int result;
        final String tableName = contract.table.value();
        if (isContentUriId(uriId)) {
            result = (onConflict != null) ? db.updateWithOnConflict(tableName, values, where, whereArgs, onConflict) :
                    db.update(tableName, values, where, whereArgs);

        } else {
            // The item id from the URI is combined with any caller clause, in parentheses, using
            // AND, so the update cannot reach beyond that row.
            String qWhere = "_id=" + uri.getLastPathSegment();
            if (where != null) qWhere = Strings.join(qWhere, "AND", "(" + where + ")");

            // whereArgs bind only to placeholders in the caller's clause. The _id part is written
            // in as a literal number.
            result = (onConflict != null) ? db.updateWithOnConflict(tableName, values, qWhere, whereArgs, onConflict) : db.update(
                    tableName, values, qWhere, whereArgs);
        }

        if (result > 0) getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * Deletes data from the provider. Registered
     * {@link android.database.ContentObserver observers} are notified if any row was deleted or
     * {@code where} is {@code null}.
     *
     * @param uri   the content URI.
     * @param where the SQL {@code WHERE} clause without the keyword {@code WHERE}, <i>eg: {@code key1=value1 AND key2=? AND ...}</i>.
     *              If {@code uri}
     *              is not a content URI, the provider will automatically
     *              prepend a {@code _id = ...} to {@code where}.
     * @param whereArgs     The values of items inside {@code where} clause which a item is appeared
     *                      as {@code ?}.
     * @return the number of affected rows, -1 if {@code uri} is an invalid URI, or 0 if {@code uri}
     * is a read-only URI.
     * @see ContentProvider#delete(Uri, String, String[])
     * @see SQLiteDatabase#delete(String, String, String[])
     */
    @Override
    public int delete(@NonNull final Uri uri, final String where, final String[] whereArgs) {
        if (Sp.DEBUG) Log.d("SP::EAFFE9CF::31.9.1", CLASSNAME + "#delete() >> " + uri + " -- MATCHER=" + getUriId(uri));

        final int uriId = getUriId(uri);
        if (uriId == INVALID_URI) return -1;
        final Contract contract = getContract(uriId);
        if (contract.table.readOnly()) return 0;

        final SQLiteDatabase db = getDbHelper().getWritableDatabase();

        final int result;
        // A content URI with a null where deletes every row of the table.
        if (isContentUriId(uriId)) {
            result = db.delete(contract.table.value(), where, whereArgs);

        } else {
            String qWhere = "_id=" + uri.getLastPathSegment();
            // The caller's clause is appended in parentheses, so an OR in it stays within the row.
            if (where != null) qWhere += " AND (" + where + ")";

            result = db.delete(contract.table.value(), qWhere, whereArgs);
        }

        // A null where is taken as "clear everything" and always notifies, even if the table was
        // already empty.
        if (result > 0
                // If some records were deleted, we won't check more
                || where == null) // If <tt>where</tt> is <tt>null</tt>, we don't have to check the result
            getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        if (Sp.DEBUG) Log.d("SP::EAFFE9CF::31.9.1", CLASSNAME + "#applyBatch()");

        final SQLiteDatabase db = getDbHelper().getWritableDatabase();
        final ContentProviderResult[] results;
        // Each operation calls back into this provider inside one outer transaction. The nested
        // transactions in bulkInsert join it, so a failure anywhere rolls back the whole batch.
        db.beginTransaction();
        try {
            results = new ContentProviderResult[operations.size()];
            for (int i = 0; i < results.length; i++) {
                final ContentProviderOperation op = operations.get(i);

                try {
                    // The results array is passed along so that later operations can use
                    // back-references to earlier results.
                    results[i] = op.apply(this, results, i);
                } catch (final OperationApplicationException e) {
                    Log.e("SP::EAFFE9CF::31.9.1", e.getMessage(), e);
                    // Only stops transaction if the flag is not set.
                    if (!SimpleContract.getBooleanQueryParameter(op.getUri(), PARAM_ALLOW_OPERATION_APPLICATION_EXCEPTION, false)) //
                        throw e;
                }
            }

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        return results;
    }

    /**
     * Database helper for creating and upgrading.
     */
    protected class SqliteDbHelper extends SQLiteOpenHelper {

        /**
         * Constructor.
         *
         * @param appContext the context.
         */
        public SqliteDbHelper(@NonNull final Context appContext) {
            // The file name and version are read when the helper is built. A null file name makes
            // SQLiteOpenHelper use an in-memory database.
            super(appContext, getDatabaseFileName(), null, getDatabaseVersion());
        }

        @Override
        public void onConfigure(final SQLiteDatabase db) {
            // Foreign keys are switched on at every open, before any transaction, where the pragma
            // takes effect.
            db.setForeignKeyConstraintsEnabled(true);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            onBeforeDatabaseCreate(db);
            buildDatabase(db);
            onAfterDatabaseCreated(db);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            onDatabaseUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // The default SQLiteOpenHelper downgrade throws, so with this order
            // onDatabaseDowngrade is reached only if the super call is changed.
            super.onDowngrade(db, oldVersion, newVersion);
            onDatabaseDowngrade(db, oldVersion, newVersion);
        }

        /**
         * The default implementation for creating tables.
         *
         * @param db the database.
         */
        protected void buildDatabase(@NonNull SQLiteDatabase db) {
            final List<String> createStatements = new ArrayList<String>();
            boolean hasForeignKey = false;

            // Tables are found by the same containers as setupContracts, but here every nested
            // class is offered to buildSqlCreator. Classes that yield no statement are skipped.
            for (final Class<?> tableClassesContainer : getTableClassesContainers())
                for (final Class<?> t : tableClassesContainer.getDeclaredClasses()) {
                    final boolean[] tmpHasForeignKey = {false};
                    final String createStatement = SimpleContract.buildSqlCreator(t, tmpHasForeignKey);

                    if (!TextUtils.isEmpty(createStatement)) {
                        createStatements.add(createStatement);
                        if (tmpHasForeignKey[0]) hasForeignKey = true;
                    }
                }

            // Inside onCreate's transaction this pragma does nothing; onConfigure has switched
            // foreign keys on already.
            if (hasForeignKey) db.execSQL(Strings.join("PRAGMA", "foreign_keys = ON;"));

            // Statements run in the order the classes were found, which is the order
            // getDeclaredClasses returns. That order is not guaranteed, so tables that reference
            // each other should not depend on it.
            for (final String createStatement : createStatements) db.execSQL(createStatement);
        }

    }

    /**
     * A {@code Contract} is used by provider to define needed information to manage each table
     * class which is annotated with {@link Table}: the table class, its annotation, its
     * authority path part, and the uri ids of its content URI and content item URI.
     */
    public static class Contract {

        /**
         * The authority path part of the table, see
         * {@link SimpleContract#getAuthorityPathPart(Table)}.
         */
        @NonNull
        public final String auth;

        /** The record class this contract defines. */
        @NonNull
        public final Class<? extends BaseEmptyTable> tableClass;

        /** The table annotation from {@link #tableClass}. */
        @NonNull
        public final Table table;

        /**
         * The uri id to identify <i>content</i> URI. It is registered with {@link UriMatcher} by
         * {@linkplain UriMatcher#addURI(String, String, int) addURI(authorities, auth,
         * uriIdContent)}.
         * <p>
         * </p>
         * This is always an even number.
         */
        private final int uriIdContent;

        /**
         * The uri id to identify <i>content item</i> URI. It is registered with {@link UriMatcher}
         * by {@linkplain UriMatcher#addURI(String, String, int) addURI(authorities,
         * auth/#, uriIdContentItem)}.
         * <p>
         * </p>
         * This is always an odd number.
         */
        private final int uriIdContentItem;

        /**
         * Checks the uri id is for <i>content</i>. Content uri ids are even numbers, content item
         * uri ids are odd numbers.
         *
         * @param uriId some uri id.
         * @return {@code true} or {@code false}.
         */
        public static final boolean isContentUriId(final int uriId) {
            // A uri id's parity decides its kind: even ids are content URIs, odd ids are content
            // item URIs. Contract draws its ids from Ids.newEvenUid and Ids.newOddUid so this
            // parity test holds. INVALID_URI is UriMatcher.NO_MATCH, which is -1; -1 % 2 is -1, so
            // this returns false for it, and callers test for INVALID_URI before they get here.
            return uriId % 2 == 0;
        }

        /**
         * Checks the uri id is for <i>content item</i>. Content uri ids are even numbers, content
         * item uri ids are odd numbers.
         *
         * @param uriId some uri id.
         * @return {@code true} or {@code false}.
         */
        public static final boolean isContentItemUriId(final int uriId) {
            // In Java the remainder keeps the sign of the dividend. A check of "== 1" would miss
            // negative odd ids, because -3 % 2 is -1, so the test uses "!= 0". The catch is that
            // INVALID_URI (-1) counts as a content item id here, which is why callers rule it out
            // first.
            return uriId % 2 != 0;
        }

        /**
         * Constructor.
         *
         * @param tableClass class that contains fields data.
         */
        @SuppressWarnings("deprecation")
        public Contract(@NonNull final Class<? extends BaseEmptyTable> tableClass) {
            this.tableClass = tableClass;
            // This is null if the class lacks @Table. setupContracts only passes annotated
            // classes, but direct callers of registerContract must do so too.
            this.table = this.tableClass.getAnnotation(Table.class);
            this.auth = SimpleContract.getAuthorityPathPart(table);

            // Content URI.
            uriIdContent = Ids.newEvenUid();

            // Content item URI.
            uriIdContentItem = Ids.newOddUid();
        }

    }

}
