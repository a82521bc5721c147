/* Stand-in for the old Facebook Android SDK's DialogError (not served by any registry): only the members this app calls. */
package com.facebook.android;

/** Error of the sign-in dialog. */
public class DialogError extends Throwable {

  private static final long serialVersionUID = 1L;

  public DialogError(final String message) { super(message); }

}
