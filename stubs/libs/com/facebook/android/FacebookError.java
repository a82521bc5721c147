/* Stand-in for the old Facebook Android SDK's FacebookError (not served by any registry): only the members this app calls. */
package com.facebook.android;

/** Error answered by Facebook. */
public class FacebookError extends Throwable {

  private static final long serialVersionUID = 1L;

  public FacebookError(final String message) { super(message); }

}
