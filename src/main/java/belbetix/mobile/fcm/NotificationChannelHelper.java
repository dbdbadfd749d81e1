/*
 * Groups calls that exist only on newer Android levels, notification channels from O and
 * permission rationale from M, marked with @TargetApi so each caller has to check
 * Build.VERSION.SDK_INT before calling them.
 */
package belbetix.mobile.fcm;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

import belbetix.mobile.WebViewActivity;

public final class NotificationChannelHelper {
  @TargetApi(Build.VERSION_CODES.O)
  public static void prepare(){
    return;
  }

  @TargetApi(Build.VERSION_CODES.O)
  public static NotificationChannel createChannel(String id, CharSequence name, int importance){
    return new NotificationChannel(id, name, importance);
  }

  @TargetApi(Build.VERSION_CODES.M)
  public static boolean shouldShowRationale(WebViewActivity activity, String permission){ 
    return activity.shouldShowRequestPermissionRationale(permission);
  }
}
