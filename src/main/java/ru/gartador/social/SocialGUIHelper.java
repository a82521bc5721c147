package ru.gartador.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import java.util.Observable;

import ru.gartador.utils.Destroyable;
import ru.gartador.utils.ImagesManagerContext;

/**
 * Base for panels of per-network broadcast toggles; observers are dropped and togglers destroyed
 * in destroy().
 */
public abstract class SocialGUIHelper extends Observable implements Destroyable {

  static final String TAG = "SocialGUIHelper";
  
  /** Base view. */
  private final View view;
  /** Shared preferences. */
  private final SharedPreferences sharedPreferences;
  /** Images. */
  private final ImagesManagerContext imagesManagerContext;
  
  public SocialGUIHelper(final View rootView) {
    super();
    this.view = rootView;
    // Preferences and images are bound to the root view's context once, so a helper must not
    // outlive that view.
    this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences( rootView.getContext() );
    this.imagesManagerContext = new ImagesManagerContext( rootView.getContext() );
  }
  
  /**
   * @return the view
   */
  protected View getView() {
    return view;
  }

  /**
   * @return the imagesManagerContext
   */
  protected ImagesManagerContext getImagesManagerContext() {
    return imagesManagerContext;
  }
  
  /**
   * @return the sharedPreferences
   */
  protected SharedPreferences getSharedPreferences() {
    return sharedPreferences;
  }
  
  /**
   * @return Context from view.
   */
  protected Context getContext() {
    return view.getContext();
  }
  
  /**
   * @return Array with notifyTogglers.
   */
  protected SocialFacade.SocialToggler[] getTogglers() {
    return togglers;
  }
  
  /**
   * @param position Position in array.
   * @param toggler Toggler.
   */
  protected void addToggler(final int position, final SocialFacade.SocialToggler toggler) {
    // Position is expected to be a SocialConnection ordinal; the array is sized to
    // SocialConnection.values().length, so any other index throws.
    togglers[position] = toggler;
  }
  
  /** Array with notifyTogglers. */
  private final SocialFacade.SocialToggler[] togglers = new SocialFacade.SocialToggler[ SocialConnection.values().length ];
 
  
  /* public API */
  
  /**
   * Prepare layout and so on.
   */
  public abstract void prepare();
  
  /**
   * @param broadcast Broadcast ID.
   */
  public abstract void setupCurrentStateView(final String broadcast);
  
  /**
   * @param connection Connection.
   */
  public abstract void onSocialConnection(final SocialConnection connection);
  
  /** Store checkboxes value in preferences. */
  public abstract void commitCurrentFlags();
  
  /**
   * Set view of a check view depending to a key value.
   * @param key Preference key.
   * @param view Target view.
   * @param sp Shared preferences.
   */
  protected static void setupCheckView(final String key, final CompoundButton view, final SharedPreferences sp) {
    // A null key leaves the button as it is; a missing preference reads as unchecked.
    if (key != null) view.setChecked( sp.getBoolean(key, false) );
  }
  
  /**
   * Change component's visibility.
   * @param target Target view.
   * @param value True - then visible, else gone.
   */
  protected static void setVisibility(final View target, final boolean value) {
    // GONE, not INVISIBLE, so a hidden row takes no layout space.
    target.setVisibility( value? View.VISIBLE : View.GONE );
  }
  
  /**
   * Read value from a component as a boolean value.
   * @param container Container view.
   * @param view Boolean view. 
   * @return True if component is a boolean value and visible,
   *         always false if invisible, in other cases value of view.
   */
  protected static boolean getValue(final View container, final CompoundButton view) {
    // A hidden container always yields false even if its button is still checked, so hidden
    // networks are never reported as selected.
    return container.getVisibility() == View.VISIBLE
           && view.isChecked();
  }
  
  /**
   * @param type Social connection type.
   * @return True if connection is available for broadcast.
   */
  protected boolean isFlag(final SocialConnection type) {
    // Gartador has no case here and falls to default false; callers read it through isGartador()
    // instead.
    switch (type) {
    case FACEBOOK:
      return isFacebook();
    case TWITTER:
      return isTwitter();
    case LIVEJOURNAL:
      return isLiveJournal();
    case VKONTAKTE:
      return isVkontakte();
    default: 
      return false;
    }
  }
  
  /**
   * @return True if connection is a default gartador pushes.
   */
  protected abstract boolean isGartador();
  
  /**
   * @return True if connection is a facebook.
   */
  protected abstract boolean isFacebook();
  
  /**
   * @return True if connection is a twitter.
   */
  protected abstract boolean isTwitter();
  
  /**
   * @return True if connection is a LiveJournal.
   */
  protected abstract boolean isLiveJournal();
  
  /**
   * @return True if connection is a VKontakte.
   */
  protected abstract boolean isVkontakte();
  
  
  @Override
  public void destroy() {
    deleteObservers();
    // Slots never filled by addToggler stay null and are skipped.
    for (final SocialFacade.SocialToggler st : togglers) if (st != null) st.destroy();
  }
  
}
