/* Stand-in for the Google Maps v1 library's MapActivity (not served by any registry): only the members this app calls. */
package com.google.android.maps;

import android.app.Activity;

/** Activity that hosts a map view. */
public abstract class MapActivity extends Activity {

  protected abstract boolean isRouteDisplayed();

}
