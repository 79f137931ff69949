package com.pririrex.libs.app_widgets.weather.providers;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pririrex.libs.app_widgets.weather.R;

import bratania.android.geohash12.Geohash12;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.simpleprovider.utils.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OpenWeatherMapCitiesProvider extends SimpleProvider {
  /**
   * Get the nearest {@link City} of the specified coordinates. This will check both current and previous geohash cells
   * for matching, then return the city which appears nearer.
   *
   * @param context   the context.
   * @param latitude  the latitude.
   * @param longitude the longitude.
   * @return a {@link City} object or {@code null} if not found.
   */
  public static City findNearestCity(Context context, double latitude, double longitude) {
    // The point is encoded to a single integer geohash so nearness can be found with two indexed
    // range lookups instead of a scan of every city.
    final long int_geohash = Geohash12.encodeInt(latitude, longitude);
    // Two lookups: the last city at or below the point's geohash and the first city above it, so a
    // point between two cells sees a neighbour on each side.
    final String selection[] = {
        Strings.join(Cities.COLUMN_INT_GEOHASH, "<=", int_geohash)
        , Strings.join(Cities.COLUMN_INT_GEOHASH, ">", int_geohash)};
    // The sort order also carries the LIMIT clause, since the query call has no separate limit
    // argument; DESC on the first lookup yields the largest geohash not above the point.
    final String sortOrder[] = {
        Strings.join(Cities.COLUMN_INT_GEOHASH, "DESC", "LIMIT", 1)
        , Strings.join(Cities.COLUMN_INT_GEOHASH, "LIMIT", 1)};
    City city[] = new City[selection.length];
    // Each inner array has one slot because Location.distanceBetween writes the distance into
    // index 0 of the array it is given.
    float distance[][] = new float[city.length][1];

    for (int i = 0; i < city.length; i++) {
      final Cursor cs = context.getContentResolver().query(
          SimpleContract.getContentUri(context, OpenWeatherMapCitiesProvider.class, Cities.class)
          , null
          , selection[i]
          , null
          , sortOrder[i]);
      // A null cursor leaves city[i] null and its distance at 0.
      if (cs != null) {
        try {
          // If no row matches, at either end of the geohash range, the other side wins.
          if (cs.moveToFirst()) {
            city[i] = cursorToCity(cs);
            //Compute distance
            Location.distanceBetween(city[i].latitude, city[i].longitude, latitude, longitude, distance[i]);
          } else distance[i][0] = Float.MAX_VALUE;
        } finally {
          cs.close();
        }
      }
    }

    // Ties go to the lower-side city. A side whose cursor was null keeps distance 0, so it wins
    // the comparison and its null city is returned.
    return distance[0][0] <= distance[1][0] ? city[0] : city[1];
  }

  public static City findNearestCity(Context context, Location location) {
    return findNearestCity(context, location.getLatitude(), location.getLongitude());
  }

  /**
   * The cursor must already sit on a row and contain every column read here; latitude and
   * longitude come from decoding the geohash, not from their own columns.
   */
  public static City cursorToCity(Cursor cursor) {
    double[] latlng = Geohash12.decode(cursor.getLong(cursor.getColumnIndex(OpenWeatherMapCitiesProvider.Cities.COLUMN_INT_GEOHASH)));
    return new City(cursor.getLong(cursor.getColumnIndex(OpenWeatherMapCitiesProvider.Cities._ID))
        , cursor.getString(cursor.getColumnIndex(OpenWeatherMapCitiesProvider.Cities.COLUMN_NAME))
        , cursor.getString(cursor.getColumnIndex(OpenWeatherMapCitiesProvider.Cities.COLUMN_COUNTRY))
        , latlng[0]
        , latlng[1]
        , cursor.getLong(cursor.getColumnIndex(OpenWeatherMapCitiesProvider.Cities.COLUMN_TZID)));
  }

  /**
   * Cities table.
   */
  @Table("cities")
  public interface Cities extends BaseTable {
    /**
     * Mandatory (int)
     */
    @Column(type = Column.Type.INTEGER)
    String COLUMN_INT_GEOHASH = "int_geohash";

    /**
     * Mandatory (text)
     */
    @Column(type = Column.Type.TEXT)
    String COLUMN_NAME = "name";

    /**
     * Mandatory (text)
     */
    @Column(type = Column.Type.TEXT)
    String COLUMN_COUNTRY = "country";

    /**
     * Mandatory (int)
     */
    @Column(type = Column.Type.INTEGER)
    String COLUMN_TZID = "tzid";


  }// Cities

  @Table("time_zones")
  public interface TimeZones extends BaseTable {
    /**
     * Mandatory (text)
     */
    @Column(type = Column.Type.TEXT)
    String COLUMN_ID = "id";

    /**
     * Mandatory (integer): time zone's raw offset.
     */
    @Column(type = Column.Type.INTEGER)
    String COLUMN_UTC_RAW_OFFSET = "utc_raw_offset";
  }// TimeZones

  /**
   * City object.
   */
  public static class City implements Parcelable {
    public final long id;

    public final String name;
    public final String country;

    public final double latitude;
    public final double longitude;

    public final long tzid;

    public City(long id, String name, String country, double latitude, double longitude, long tzid) {
      this.id = id;

      this.name = name;
      this.country = country;

      this.latitude = latitude;
      this.longitude = longitude;

      this.tzid = tzid;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeLong(id);
      dest.writeString(name);
      dest.writeString(country);
      dest.writeDouble(latitude);
      dest.writeDouble(longitude);
      dest.writeLong(tzid);
    }

    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
      @Override
      public City createFromParcel(Parcel source) {
        return new City(source);
      }

      @Override
      public City[] newArray(int size) {
        return new City[size];
      }
    };

    private City(Parcel source) {
      id = source.readLong();

      name = source.readString();
      country = source.readString();

      latitude = source.readDouble();
      longitude = source.readDouble();

      tzid = source.readLong();
    }
  }// City

  /**
   * The database file name.
   */
  private static final String DB_FILE_NAME = "weather-app-widget.open-weather-map-cities.3de48709-aa4a-4b07-8f7f-f3a76b854a66";

  @Override
  protected String getDatabaseFileName() {
    return DB_FILE_NAME;
  }

  @Override
  protected void onPrepareDatabase() {
    // The cities database ships as a raw resource and is copied into the app's database directory,
    // not built by SQL.
    final File dbFile = getContext().getDatabasePath(DB_FILE_NAME);

    /**
     * The flag that will mark if the whole DB file needs to be copied to the database location.
     */
    boolean copyDBFile = false;

    {//Check if the database needs re-copy from application data file
      InputStream is = new BufferedInputStream(getContext().getResources().openRawResource(R.raw.nw__weather_app_widget__open_weather_map_cities));

      try {
        // Recopy when the file is missing, the resource reports no bytes, or the two sizes differ
        // by more than 1024 bytes. A copy within that margin is kept as it is.
        if (!dbFile.isFile() || is.available() <= 0 || Math.abs(dbFile.length() - is.available()) > 1024) {
          if (dbFile.exists())
            dbFile.delete();
          // The parent folder may not exist yet on a fresh install, and FileOutputStream cannot
          // create it.
          if (!dbFile.getParentFile().isDirectory())
            dbFile.getParentFile().mkdirs();

          copyDBFile = true;
        }
      } catch (IOException ioe) {
        ioe.printStackTrace();
      } finally {
        try {
          is.close();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }// database re-copy

    if (copyDBFile) {
      /**
       * <ol>
       * <li>There is no database yet,</li>
       * <li>or it's corrupt (size too different).</li>
       * </ol>
       * Anyway, we have to re-write the whole database file.<br>
       * We will delete file if this flag is {@code false} when quitting the method.
       */
      copyDBFile = false;

      InputStream is = null;
      OutputStream os = null;
      byte buffer[] = new byte[8192];

      try {
        is = new BufferedInputStream(getContext().getResources().openRawResource(R.raw.nw__weather_app_widget__open_weather_map_cities));
        os = new BufferedOutputStream(new FileOutputStream(dbFile));

        int bufferSize;
        while ((bufferSize = is.read(buffer)) >= 0) {
          os.write(buffer, 0, bufferSize);
        }

        //mark flag: everything is fine
        copyDBFile = true;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      } finally {
        if (is != null)
          try {
            is.close();
          } catch (IOException ioe) {
            ioe.printStackTrace();
          }//is.close()

        if (os != null)
          try {
            os.close();
          } catch (IOException ioe) {
            ioe.printStackTrace();
            // A failed close may leave buffered bytes unwritten, so the copy counts as failed.
            copyDBFile = false;
          }//os.close()
      }

      // A partial file is removed so the size check on the next run sees it as missing and copies
      // again.
      if (!copyDBFile && dbFile.exists()) {
        dbFile.delete();
      }
    }//re-copy
  }// onPrepareDatabase()
}
