package com.pririrex.libs.app_widgets.weather.providers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pririrex.libs.commons.services.CPOExecutor;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider for weather data.
 */
public class WeatherProvider extends SimpleProvider {
  /**
   * The time length (in milliseconds) for expiring Weather data.
   */
  public static final long WEATHER_DATA_EXPIRATION_TIME = 1000L * 60 * 60 * 24 * 7;// 1 week

  /**
   * The database file name.
   */
  @Override
  protected String getDatabaseFileName() {
    return "weather-app-widget.weather.3de48709-aa4a-4b07-8f7f-f3a76b854a66";
  }

  @Override
  protected int getDatabaseVersion() {
    // Raising this version runs onDatabaseUpgrade on existing installs.
    return 2;
  }

  @Override
  protected void onDatabaseUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
    super.onDatabaseUpgrade(db, oldVersion, newVersion);
    // Only the 1 to 2 step is handled; any other version pair changes nothing beyond what the
    // superclass does.
    if (oldVersion == 1 && newVersion == 2) {
      /** Clear all cached forecast data. */
      db.execSQL(Strings.join("UPDATE", Weather.TABLE_NAME, "SET", Weather.COLUMN_5_DAY_FORECAST, '=', "null"));
      // A last-update time of 0 marks the cleared forecasts as stale.
      db.execSQL(Strings.join("UPDATE", Weather.TABLE_NAME, "SET", Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, '=', '0'));
    }
  }

  /**
   * Stores a city's current weather and timestamp; the row id is the city id. weatherOfDay must
   * not be null.
   */
  public static void setWeatherOfDay(Context context, long cityId, final CharSequence weatherOfDay) {
    final ContentValues cv = new ContentValues();
    cv.put(Weather.COLUMN_WEATHER_OF_DAY, weatherOfDay.toString());
    cv.put(Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, System.currentTimeMillis());

    final Uri uri = SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
    final Uri itemUri = SimpleContract.getContentItemUri(context, WeatherProvider.class, Weather.class, cityId);
    final ContentResolver cr = context.getContentResolver();

    //try to update first
    if (cr.update(itemUri, cv, null, null) <= 0) {
      //noinspection ConstantConditions
      cv.put(Weather._ID, cityId);
      cr.insert(uri, cv);
    }
  }

  /**
   * Same update-then-insert as setWeatherOfDay, but for the forecast columns; other columns in the
   * row are left alone.
   */
  public static void set5dayForecast(Context context, long cityId, final CharSequence forecast) {
    final ContentValues cv = new ContentValues();
    cv.put(Weather.COLUMN_5_DAY_FORECAST, forecast.toString());
    cv.put(Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, System.currentTimeMillis());

    final Uri uri = SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
    final Uri itemUri = SimpleContract.getContentItemUri(context, WeatherProvider.class, Weather.class, cityId);
    final ContentResolver cr = context.getContentResolver();

    //try to update first
    if (cr.update(itemUri, cv, null, null) <= 0) {
      //noinspection ConstantConditions
      cv.put(Weather._ID, cityId);
      cr.insert(uri, cv);
    }
  }

  public static String getWeatherOfDay(Context context, long cityId) {
    return getWeather(context, cityId, Weather.COLUMN_WEATHER_OF_DAY);
  }

  public static String get5dayForecast(Context context, long cityId) {
    return getWeather(context, cityId, Weather.COLUMN_5_DAY_FORECAST);
  }

  /**
   * Return weather data from cached provider. The return data may be expired.
   * @param context the context
   * @param id the city id.
   * @param columnName the weather provider's column name. It must be one of
   *                   <ul>
   *                   <li>{@link Weather#COLUMN_WEATHER_OF_DAY}</li>
   *                   <li>{@link Weather#COLUMN_5_DAY_FORECAST}</li>
   *                   </ul>
   *                   Other values will throw the exception {@link IllegalArgumentException}.
   * @return the found weather data based on the specified column name.
   */
  // @formatter:off
  private static String getWeather(Context context, long id, String columnName) {
    // Only the two data columns are allowed, so a timestamp or unknown column cannot be read as
    // weather text.
    @SuppressWarnings("ConstantConditions")
    final boolean isCorrectColumn =
        Weather.COLUMN_WEATHER_OF_DAY.equals(columnName)
            || Weather.COLUMN_5_DAY_FORECAST.equals(columnName);
    //@formatter:on
    if (!isCorrectColumn) {
      throw new IllegalArgumentException("Invalid column: " + columnName);
    }

    // Stays null when the city has no row.
    String result = null;

    final Uri uri = SimpleContract.getContentItemUri(context, WeatherProvider.class, Weather.class, id);
    final Cursor cs = context.getContentResolver()
        .query(uri, new String[]{columnName}, null, null, null);
    if (cs != null) {
      try {
        if (cs.moveToFirst()) {
          result = cs.getString(cs.getColumnIndex(columnName));
        }
      } finally {
        cs.close();
      }
    }

    return result;
  }

  public static void deleteOutdatedWeatherData(Context context) {
    // Rows count as outdated once both timestamps are more than a week old; if either one is
    // newer, the row stays.
    final long expirationTime = System.currentTimeMillis() - WEATHER_DATA_EXPIRATION_TIME;
    final Uri uri = SimpleContract.getContentUri(context, WeatherProvider.class, Weather.class);
    final List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    ops.add(ContentProviderOperation
        .newDelete(uri)
        .withSelection(Strings.join(Weather.COLUMN_WEATHER_OF_DAY_LAST_UPDATE, '<', expirationTime, "AND"
                , Weather.COLUMN_5_DAY_FORECAST_LAST_UPDATE, '<', expirationTime)
            , null).build());

    //Schedule the operations
    new CPOExecutor.Builder(context)
        .authority(uri.getAuthority())
        .addOperations(ops)
        .schedule();
  }

  @Table(Weather.TABLE_NAME)
  public interface Weather extends BaseTable {
    String TABLE_NAME = "weather";

    /**
     * The current weather of day minimum data which can be used to render to App widget.
     */
    @Column(type = Column.Type.TEXT)
    String COLUMN_WEATHER_OF_DAY = "weather_of_day";

    /**
     * The timestamp whenever weather data is updated.
     */
    @Column(type = Column.Type.INTEGER)
    String COLUMN_WEATHER_OF_DAY_LAST_UPDATE = "weather_of_day_last_update";

    /**
     * 5 day forecast minimum data which can be used to render to App widget.
     */
    @Column(type = Column.Type.TEXT)
    String COLUMN_5_DAY_FORECAST = "five_day_forecast";

    /**
     * The timestamp whenever forecast data is updated.
     */
    @Column(type = Column.Type.INTEGER)
    String COLUMN_5_DAY_FORECAST_LAST_UPDATE = "five_day_forecast_last_update";

  }//interface Weather
}
