package com.pririrex.libs.app_widgets.weather.providers;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;

import bratania.android.simpleprovider.ReadOnlyProvider;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.utils.Strings;

/**
 * <p>Search suggestion provider for city data from table {@link OpenWeatherMapCitiesProvider.Cities}.</p>
 * <p>Cities are matched by name prefix; the results are grouped and sorted by country and name.</p>
 */
public class OpenWeatherMapCitiesSearchSuggestionProvider extends ReadOnlyProvider {
  private static final String CLASSNAME = OpenWeatherMapCitiesSearchSuggestionProvider.class.getName();

  // Matcher for query URIs.
  private static final int URI_SEARCH_SUGGEST = 0;
  /**
   * Paths that match neither code make getType and query return null.
   */
  private static final int URI_SEARCH_SUGGEST_WITH_QUERY = 1;

  private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  // The authority of the provider, set when the provider is created.
  private String mAuthority;

  /**
   * Use this separator for {@link android.app.SearchManager#SUGGEST_COLUMN_INTENT_EXTRA_DATA}.
   */
  public static final String EXTRA_DATA_SEPARATOR = ",";

  /**
   * The default query limit when there is no explicit value in the URI.
   */
  private static final int DEFAULT_QUERY_LIMIT = 10;

  /**
   * CLASSNAME is used only as a placeholder authority; genUriQueryStart and genUriQueryEnd swap in
   * the real one.
   */
  private static final Uri DUMMY_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(CLASSNAME).build();

  /**
   * Used when starting searching in order to notify observers when a search performance started.
   */
  private static final Uri URI_QUERY_START = DUMMY_URI.buildUpon().appendPath("query_start").build();

  /**
   * Used when ending searching in order to notify observers when a search performance ended.
   */
  private static final Uri URI_QUERY_END = DUMMY_URI.buildUpon().appendPath("query_end").build();

  /**
   * Columns of the returned suggestion cursor.
   */
  private static final String[] DEFAULT_COLUMNS = new String[]{
      "_id"
      , SearchManager.SUGGEST_COLUMN_TEXT_1
      , SearchManager.SUGGEST_COLUMN_TEXT_2
      , SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA
    };

  @Override
  public boolean onCreate() {
    mAuthority = SimpleProvider.getAuthorities(getContext(), getClass());

    mUriMatcher.addURI(mAuthority, SearchManager.SUGGEST_URI_PATH_QUERY, URI_SEARCH_SUGGEST);
    mUriMatcher.addURI(mAuthority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", URI_SEARCH_SUGGEST_WITH_QUERY);

    return super.onCreate();
  }

  @Override
  public String getType(Uri uri) {
    switch (mUriMatcher.match(uri)) {
      case URI_SEARCH_SUGGEST:
        return SimpleContract.getContentType(mAuthority);

      case URI_SEARCH_SUGGEST_WITH_QUERY:
        return SimpleContract.getContentItemType(mAuthority);

      default:
        return null;
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Observers hear of the start before any work, and the finally block sends the end notice on
    // every path, including an unmatched URI or a failure.
    getContext().getContentResolver().notifyChange(genUriQueryStart(getContext()), null);

    try {
      String queryString;
      switch (mUriMatcher.match(uri)) {
        case URI_SEARCH_SUGGEST:
          // A bare suggestion path has no filter, so every city matches up to the limit.
          queryString = null;
          break;
        case URI_SEARCH_SUGGEST_WITH_QUERY:
          // The typed text becomes a name prefix match. sqlEscapeString quotes it, and the
          // appended % makes it "starts with", so "Par" becomes 'Par%'.
          queryString = Strings.join(OpenWeatherMapCitiesProvider.Cities.COLUMN_NAME, "LIKE", DatabaseUtils.sqlEscapeString(uri.getLastPathSegment() + "%"));
          break;
        default:
          return null;
      }

      // A missing or non-numeric limit parameter makes parseInt throw, which keeps the default of
      // 10.
      int limitQuery = DEFAULT_QUERY_LIMIT;
      try {
        limitQuery = Integer.parseInt(uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT));
      } catch (Throwable t) {
        t.printStackTrace();
      }

      // Gives ORDER BY country, name with the LIMIT added, for example "country,name LIMIT 10".
      sortOrder = Strings.join(Strings.joinWith(',', OpenWeatherMapCitiesProvider.Cities.COLUMN_COUNTRY, OpenWeatherMapCitiesProvider.Cities.COLUMN_NAME)
          , "LIMIT", limitQuery);

      // The group_by parameter on the URI merges rows that share a country and name, so each such
      // pair is suggested once.
      Cursor citiesSearchCursor = getContext().getContentResolver().query(
          SimpleContract.getContentUri(getContext(), OpenWeatherMapCitiesProvider.class, OpenWeatherMapCitiesProvider.Cities.class).buildUpon()
              /** Query parameter that contains all columns to group the search by. */
              .appendQueryParameter(SimpleProvider.PARAM_GROUP_BY
              , Strings.joinWith(','
                  , OpenWeatherMapCitiesProvider.Cities.COLUMN_COUNTRY
                  , OpenWeatherMapCitiesProvider.Cities.COLUMN_NAME
                )).build()// QUERY URI
          , null
          , queryString
          , null
          , sortOrder
        );

      MatrixCursor returnCursor = new MatrixCursor(DEFAULT_COLUMNS);
      // The result cursor watches the suggestion URI it was asked for, not the cities table.
      returnCursor.setNotificationUri(getContext().getContentResolver(), uri);

      if (citiesSearchCursor != null) {
        try {
          if (citiesSearchCursor.moveToFirst()) {
            /**
             * Column indices of the search cursor.
             */
            int searchCursorIdColumnIndex = citiesSearchCursor.getColumnIndex(OpenWeatherMapCitiesProvider.Cities._ID);
            int searchCursorCountryColumnIndex = citiesSearchCursor.getColumnIndex(OpenWeatherMapCitiesProvider.Cities.COLUMN_COUNTRY);
            int searchCursorIntGeohashColumnIndex = citiesSearchCursor.getColumnIndex(OpenWeatherMapCitiesProvider.Cities.COLUMN_INT_GEOHASH);
            int searchCursorNameColumnIndex = citiesSearchCursor.getColumnIndex(OpenWeatherMapCitiesProvider.Cities.COLUMN_NAME);
            int searchCursorTzidColumnIndex = citiesSearchCursor.getColumnIndex(OpenWeatherMapCitiesProvider.Cities.COLUMN_TZID);

            do {
              returnCursor
                  .newRow().add(citiesSearchCursor.getLong(searchCursorIdColumnIndex))
                  .add(citiesSearchCursor.getString(searchCursorNameColumnIndex))
                  .add(citiesSearchCursor.getString(searchCursorCountryColumnIndex))
                  .add(citiesSearchCursor.getLong(searchCursorIntGeohashColumnIndex) + EXTRA_DATA_SEPARATOR + citiesSearchCursor.getLong(searchCursorTzidColumnIndex));
            } while (citiesSearchCursor.moveToNext());
          }//if (citiesSearchCursor.moveToFirst())
        } finally {
          citiesSearchCursor.close();
        }
      }// cursor

      return returnCursor;
    } finally {
      getContext().getContentResolver().notifyChange(genUriQueryEnd(getContext()), null);
    }
  }

  /**
   * Generate URI used within {@link #query(android.net.Uri, String[], String, String[], String)}.
   */
  public static Uri genUriQueryStart(Context context) {
    // The authority is built from the package name, so each app using this library gets its own
    // notification URIs.
    return URI_QUERY_START.buildUpon().authority(context.getPackageName() + ".weather-app-widget.open-weather-map-cities-search-suggestion.3de48709-aa4a-4b07-8f7f-f3a76b854a66").build();
  }

  /**
   * Generate URI used within {@link #query(android.net.Uri, String[], String, String[], String)}.
   */
  public static Uri genUriQueryEnd(Context context) {
    return URI_QUERY_END.buildUpon().authority(context.getPackageName() + ".weather-app-widget.open-weather-map-cities-search-suggestion.3de48709-aa4a-4b07-8f7f-f3a76b854a66").build();
  }
}
