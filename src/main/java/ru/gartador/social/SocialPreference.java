package ru.gartador.social;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.utils.GUIUtils;

/**
 * Base class for a preference element for a social connection.
 */
public abstract class SocialPreference extends Preference {

  /** Mode. */
  private SocialConnection mode;
  
  /** Log tag. */
  private static final String TAG = "SocialPref";
  /** Debug. */
  private static final boolean DEBUG = Constants.DEBUG_GUI;
  
  /**
   * @param context Context.
   * @param attrs Attrs.
   */
  public SocialPreference(final Context context, final AttributeSet attrs) {
    // Mode is null until setMode; resolveName, setupLogin and setupLogout throw until it is set.
    super(context, attrs);
  }
  
  /**
   * @param mode the mode to set
   */
  protected void setMode(final SocialConnection mode) {
    if (DEBUG) Log.d(TAG, "Set mode " + mode);
    this.mode = mode;
  }
  
  /**
   * @return the mode
   */
  protected SocialConnection getMode() {
    return mode;
  }
  
  /**
   * Read title for logout state.
   * @param sp Settings.
   * @return String with a user title.
   */
  protected String resolveName(final SharedPreferences sp) {
    return mode.readData(sp).getLogin();
  }
  
  
  /**
   * Clean broadcast flags.
   */
  protected final void cleanBroadcastFlags() {
    SocialFacade.cleanBroadcastFlags( getContext(), getMode() );
  }
  
  /**
   * Analyze and setup visual elements.
   */
  public void analyzePreference() {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getContext() );
    final boolean ok = isAuthorized(sp);
    if (DEBUG) Log.d(TAG, "Analyze prefs. auth = " + ok + " (" + mode + ")");
    // The authorized state shows the login name as the title; otherwise the network's generic
    // title and summary are shown.
    if ( ok ) setupLogout( resolveName(sp) );
    else setupLogin();
  }
  
  /**
   * Setup element for login.
   */
  protected void setupLogin() {
    setTitle( mode.getPreferenceTitleId() );
    setSummary( mode.getPreferenceSummaryId() );
    setEnabled(true);
  }
  
  /**
   * Setup element for logout.
   * @param name User name.
   */
  protected void setupLogout(final String name) {
    setTitle(name);
    setSummary( mode.getPreferenceTitleIdLogout() );
    setEnabled(true);
  }
  
  /**
   * Disabled while waiting so the user cannot start a second logout; setupLogin or setupLogout
   * enable it again.
   */
  protected void setupWait() {
    setSummary( R.string.please_wait );
    setEnabled(false);
  }
  
  /**
   * Clear info.
   */
  protected abstract void doLogout();
  
  /**
   * @param sp Settings.
   * @return If user authorized in service then result is true, else false.
   */
  protected abstract boolean isAuthorized(SharedPreferences sp);
  
  public void dismissDialogs() {}
  
  /**
   * Show dialog and proceed user logout after.
   */
  protected final void logout() {
    // The callback ignores which button was pressed, so the confirm helper is expected to call it
    // only on confirmation.
    GUIUtils.confirm(getContext(), R.string.settings_logoutmessage, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        setupWait();
        doLogout();
      }
    });
  }
  
}; /* end of abstract class SocialPreference */
