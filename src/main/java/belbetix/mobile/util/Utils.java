/*
 * String helpers for normalizing endpoint values, plus a dialog that reports a differing endpoint
 * and calls back when dismissed with OK.
 */
package belbetix.mobile.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import belbetix.mobile.R;

public class Utils {
  public static final int RESULT_RECONNECT = 934;
  /**
   * Trims the endpoint and removes one trailing slash.
   *
   * @param in_endpoint Original endpoint value
   * @return Processed endpoint string.
   */
  public static String processEndpointString(final String in_endpoint){
    final String processingString = processString(in_endpoint);
    // Only one slash is removed: " abc// " trims to "abc//" and returns "abc/".
    return (processingString.endsWith("/")) ? processingString.substring(0,processingString.length()-1) : processingString;
  }

  public static String processString(String in){
    // Null becomes the empty string, so callers never get null back.
    return ((in == null) ? "" : in).trim();
  }

  public static AlertDialog showDiffEndpointAlert(final Context context, final CloseEnpointAlertInterface closeInt){
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.alert_title)
    .setMessage(R.string.alert_msg)
    .setPositiveButton(R.string.alert_ok_btn, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
         closeInt.onAlertClose();
      }
    });

    // show() both creates and displays the dialog; the returned instance lets the caller dismiss
    // it.
    return builder.show();
  }
}
