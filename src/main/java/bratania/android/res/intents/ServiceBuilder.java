package bratania.android.res.intents;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import bratania.android.underdogs.Api;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Builder class for {@link Service}. More details in {@link IntentBuilder}.
 * 
 * @see IntentBuilder
 */
public class ServiceBuilder extends IntentBuilder {

  /**
   * Creates new {@link ServiceBuilder} object and initializes with {@code context} and {@code intent}.
   * 
   * @param context
   *          context used to start service
   * @param intent
   *          the {@link Intent} object.
   */
  public ServiceBuilder(@NonNull Context context, @NonNull Intent intent) {
    super(context, intent);
  }

  /**
   * Creates new {@link ServiceBuilder} object and initializes its intent with {@code context} and
   * {@code serviceClass}.
   * 
   * @param context
   *          context used to start service
   * @param serviceClass
   *          the service class, so we can create the {@link Intent} object with
   *          <code>new {@link Intent#Intent(Context, Class) Intent}(context, serviceClass)</code>.
   */
  public ServiceBuilder(@NonNull Context context, @NonNull Class<? extends Service> serviceClass) {
    this(context, new Intent(context, serviceClass));
  }

  @NonNull
  public PendingIntent buildPendingIntent(int requestCode, int flags) {
    // This always yields a service PendingIntent; the flags go to the platform unchanged.
    return buildServicePendingIntent(requestCode, flags);
  }// buildPendingIntent()

  /**
   * Immediately starts the service. This method is a shortcut of {@link #startService()}. It returns what
   * <code>{@link #startService()}</code> returns.
   * 
   * @return {@code startService()}
   */
  @Nullable
  public ComponentName start() {
    // The returned component is null when the platform finds no matching service.
    return startService();
  }

  /**
   * Immediately starts a foreground service. This method is a shortcut of {@link #startForegroundService()}.
   * It returns what <code>{@link #startForegroundService()}</code> returns.
   * 
   * @return {@code startForegroundService()}
   */
  @Api(level = Build.VERSION_CODES.O)
  @Nullable
  public ComponentName startForeground() {
    // Needs API 26; the service must then call startForeground itself soon after starting.
    return startForegroundService();
  }
}
