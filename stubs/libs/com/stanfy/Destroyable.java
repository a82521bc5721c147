/* Stand-in for the app maker's own library class com.stanfy.Destroyable (not served by any registry): only the members this app calls. */
package com.stanfy;

/** Object that holds resources to release. */
public interface Destroyable {

  /** Release resources. */
  void destroy();

}
