/*
 * Handles location update broadcasts carrying ACTION_PROCESS_UPDATES and hands the latest location
 * to an UpdateLocationTask, but only when MainApplication holds a complete session.
 */
package belbetix.mobile.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import belbetix.mobile.MainApplication;

import com.google.android.gms.location.LocationResult;

/**
 * Receiver for handling location updates.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION_PROCESS_UPDATES = "belbetix.mobile.location.action.PROCESS_UPDATES";


	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent != null) {		
			final String action = intent.getAction();
			// Broadcasts with any other action are ignored.
			if (ACTION_PROCESS_UPDATES.equals(action)) {
				final LocationResult result = LocationResult.extractResult(intent);
				if (result != null) {
					final Location location = result.getLastLocation();
					// All five session fields must be set; they are null until setAppData parses
					// valid data, so no request is started before then.
					if (location != null && 
						MainApplication.getServer() != null && 
						MainApplication.getDatabase() != null && 
						MainApplication.getUserID() != null && 
						MainApplication.getApptoken() != null && 
						MainApplication.getPath() != null) {
							new UpdateLocationTask().execute(location);
					}
				}
			}
		}
	}
}
