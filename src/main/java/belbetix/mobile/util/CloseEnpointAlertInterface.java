/*
 * Callback run when the OK button of Utils.showDiffEndpointAlert is pressed.
 */
package belbetix.mobile.util;

public interface CloseEnpointAlertInterface {        
  public void onAlertClose();
}
