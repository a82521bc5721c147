package ru.gartador.social;

import android.content.SharedPreferences;

/**
 * Social info holder.
 */
public interface SocialInfo {

  /**
   * Save values into shared preferences.
   * @param sp Target preferences.
   */
  void commit(final SharedPreferences sp);
  
  /** @return Name. */
  String getName();
  
  /** @return Access token. */
  String getAccessToken();
  
  /** @return User ID. */
  String getUserId();
  
  /** @return Expires value. */
  long getExpires();
  
  /** @return Error message. */
  String getErrorMessage();
  
  /** @return True if authorization completed. */
  boolean isAuthorized();
  
}; /* end of interface SocialInfo */
