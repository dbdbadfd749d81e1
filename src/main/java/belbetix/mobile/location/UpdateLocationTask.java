/*
 * Runs on a background thread and posts one location to the server as query parameters,
 * authenticated with the app token header from MainApplication.
 */
package belbetix.mobile.location;

import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import belbetix.mobile.MainApplication;
import belbetix.mobile.util.Utils;

import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends the given location to the server's ResourceLocation endpoint.
 */
public class UpdateLocationTask extends AsyncTask<Location, Void, Void> {
	@Override
	protected Void doInBackground(Location... params) {
    // Only the first location is sent; a null or empty argument does nothing.
    if (params != null && params.length > 0){
  		final Location location = params[0];
      
  		// The session fields are checked again because setAppData can change them between the
  		// broadcast and this background run.
  		if (location != null && 
  			MainApplication.getServer() != null && 
  			MainApplication.getDatabase() != null && 
  			MainApplication.getUserID() != null && 
  			MainApplication.getApptoken() != null && 
  			MainApplication.getPath() != null) {
  				final DefaultHttpClient httpclient = new DefaultHttpClient();
  				// processEndpointString trims and drops one trailing slash, so a server value of "
  				// host/ " becomes "host/api/ResourceLocation"; DeviceId may be the empty string if
  				// no FCM token has been received.
  				final String url = Uri.parse(Utils.processEndpointString(MainApplication.getServer()) + "/api/ResourceLocation")
  					.buildUpon()
  					.appendQueryParameter("Database", MainApplication.getDatabase())
  					.appendQueryParameter("Path", MainApplication.getPath())
  					.appendQueryParameter("userId", MainApplication.getUserID().toUpperCase())
  					.appendQueryParameter("Lat", String.valueOf(location.getLatitude()))
  					.appendQueryParameter("Lon", String.valueOf(location.getLongitude()))
  					.appendQueryParameter("DeviceId", MainApplication.getDeviceTokenID())
  					.build()
  					.toString();
  
  				try {
  					final HttpPost request = new HttpPost(url);
  
  					request.setHeader("X-ENPS-APP-TOKEN",  MainApplication.getApptoken());
  					
  					final HttpResponse response = httpclient.execute(request);
  					final int responseCode = response.getStatusLine().getStatusCode(); 
  	
  					// Only a 200 response is logged; other status codes and exceptions are
  					// silently dropped, and no retry happens.
  					if (responseCode == HttpURLConnection.HTTP_OK) {	
  						// Response from the server
  						Log.i(MainApplication.TAG, "lat: " + location.getLatitude() + "; lng: " + location.getLongitude());
  					}
  				}
  				catch(final Exception ex){
  					// request failures are ignored
  				}
  				finally {
  					// Shutting down the connection manager in finally releases the client's
  					// connections whether or not the request succeeded.
  					httpclient.getConnectionManager().shutdown();
  				}
  		}
     } // Else: no op^
		return null;
	}
}
