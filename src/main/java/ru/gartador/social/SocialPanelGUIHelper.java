/*
 * Drives a panel of five toggle buttons that choose where a broadcast is sent. prepare binds the
 * containers, buttons and auth bubbles and wires the four network buttons to togglers.
 * setupCurrentStateView then loads the saved flags for one broadcast, hides every bubble, asks for
 * the user's avatar and replays onSocialConnection for each network already connected. The checked
 * state is read back only from visible containers, and it feeds fillRequestBuilder and
 * commitCurrentFlags. commitCurrentFlags writes to the keys cached by setupCurrentStateView, so it
 * must come after that call.
 */
package ru.gartador.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.stanfy.content.NotifyingAsyncQueryHandler;
import com.stanfy.views.LoadableComppoundButton;

import ru.gartador.R;
import ru.gartador.data.SocialConnectionData;
import ru.gartador.request.builder.SocialFlagsRequestBuilder;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.Destroyable;

/**
 * Panel of five broadcast buttons (Gartador plus four networks); it also receives the async query
 * result carrying the current user's avatar.
 */
public class SocialPanelGUIHelper extends SocialGUIHelper implements NotifyingAsyncQueryHandler.AsyncQueryListener, Destroyable {
  
  /* GUI component */
  
  private LoadableComppoundButton 
  tellGartador, 
  tellTwitter, tellFacebook, tellLiveJournal, tellVkontakte;
  
  /**
   * Each button sits inside one of these containers. Hiding a container through the matching
   * set...Visibility method makes the matching is... method return false whatever the button's
   * checked state.
   */
  private View 
  containerGartador, 
  containerTwitter, containerFacebook, containerLiveJournal, containerVkontakte;
  
  /** Auth bubbles. */
  private View 
  bubbleGartador, 
  bubbleTwitter, bubbleFacebook, bubbleLiveJournal, bubbleVkontakte;
  
  /** Array with notifyTogglers. */
  private final SocialFacade.SocialToggler[] togglers = new SocialFacade.SocialToggler[ SocialConnection.values().length ];
  
  /** Current broadcast flags preferences names. */
  private String[] keys;
  
  /**
   * Every view field stays null until prepare runs, so prepare must be called before any other
   * panel method.
   */
  public SocialPanelGUIHelper(final View rootView) {
    super(rootView);
  }

  /** 
   * Create components, setup togglers. 
   */
  @Override
  public void prepare() {
    final View root = getView();
    containerGartador = root.findViewById(R.id.container_gartador);
    containerTwitter = root.findViewById(R.id.container_twitter);
    containerFacebook = root.findViewById(R.id.container_facebook);
    containerLiveJournal = root.findViewById(R.id.container_livejournal);
    containerVkontakte = root.findViewById(R.id.container_vkontakte);
    
    // Each button is found inside its own container, and all five share the base class's
    // ImagesManagerContext for loading avatar images.
    tellGartador = (LoadableComppoundButton) containerGartador.findViewById(R.id.button_gartador);
    tellGartador.setImagesManagerContext( getImagesManagerContext() );
    
    tellTwitter = (LoadableComppoundButton) containerTwitter.findViewById(R.id.button_twitter);
    tellTwitter.setImagesManagerContext( getImagesManagerContext() );
    
    tellFacebook = (LoadableComppoundButton) containerFacebook.findViewById(R.id.button_facebook);
    tellFacebook.setImagesManagerContext( getImagesManagerContext() );
    
    tellLiveJournal = (LoadableComppoundButton) containerLiveJournal.findViewById(R.id.button_livejournal);
    tellLiveJournal.setImagesManagerContext( getImagesManagerContext() );
    
    tellVkontakte = (LoadableComppoundButton) containerVkontakte.findViewById(R.id.button_vkontakte);
    tellVkontakte.setImagesManagerContext( getImagesManagerContext() );
    
    bubbleGartador = containerGartador.findViewById(R.id.bubble_gartador);
    bubbleTwitter = containerTwitter.findViewById(R.id.bubble_twitter);
    bubbleFacebook = containerFacebook.findViewById(R.id.bubble_facebook);
    bubbleLiveJournal = containerLiveJournal.findViewById(R.id.bubble_livejournal);
    bubbleVkontakte = containerVkontakte.findViewById(R.id.bubble_vkontakte);
    
    final Context ctx = root.getContext();
    
    // Fills this class's own togglers array with one toggler per connection, indexed by ordinal.
    // destroy later releases these same entries.
    final SocialFacade.SocialToggler[] togglers = this.togglers;
    for (final SocialConnection sc : SocialConnection.values()) {
      togglers[ sc.ordinal() ] = SocialFacade.createCheckboxToggler(ctx, sc, this);
    }
    
    // No listener is set on the Gartador button here.
    tellTwitter.setOnClickListener(togglers   [ SocialConnection.TWITTER.ordinal() ]);
    tellFacebook.setOnClickListener(togglers  [ SocialConnection.FACEBOOK.ordinal() ]);
    tellLiveJournal.setOnClickListener(togglers[ SocialConnection.LIVEJOURNAL.ordinal() ]);
    tellVkontakte.setOnClickListener(togglers     [ SocialConnection.VKONTAKTE.ordinal() ]);
  }
  
  @Override
  public void setupCurrentStateView(final String broadcast) {
    // Key layout: index 0 is the Gartador flag and index ordinal+1 is each network's flag, so the
    // array holds values().length + 1 entries.
    final String[] keys = SocialConnection.getBroadcastFlagsKeys(broadcast);
    
    // setupCheckView skips a null key, which leaves that button in whatever state it already had.
    setupCheckView(keys[0], tellGartador, getSharedPreferences());
    
    // A connection with ordinal 2, for example, reads its flag from keys[3].
    setupCheckView(keys[ SocialConnection.TWITTER.ordinal()   + 1 ],    tellTwitter,    getSharedPreferences());
    setupCheckView(keys[ SocialConnection.FACEBOOK.ordinal()  + 1 ],    tellFacebook,    getSharedPreferences());
    setupCheckView(keys[ SocialConnection.LIVEJOURNAL.ordinal() + 1 ], tellLiveJournal, getSharedPreferences());
    setupCheckView(keys[ SocialConnection.VKONTAKTE.ordinal() + 1 ],     tellVkontakte,     getSharedPreferences());
    
    // All bubbles start hidden. Only onSocialConnection and a non-empty avatar result in
    // onQueryComplete show them again.
    setVisibility(bubbleLiveJournal, false);
    setVisibility(bubbleGartador, false);
    setVisibility(bubbleFacebook, false);
    setVisibility(bubbleTwitter, false);
    setVisibility(bubbleVkontakte, false);
    
    // Cached for commitCurrentFlags. Until this line runs, keys is null.
    this.keys = keys;
    
    final Context ctx = getContext();
    
    // Passes this panel as the listener, so the avatar lookup finishes asynchronously in
    // onQueryComplete.
    AppUtils.askForUserUrl(ctx, this, "img_44");
    
    // For each network already connected, shows its bubble and avatar as if the connection had
    // just been made.
    for (final SocialConnection c : SocialConnection.values()) {
      if ( SocialFacade.isConnected(ctx, c) ) onSocialConnection(c);
    }
  }
  
  /**
   * Reveals the auth bubble and loads the avatar for one network. A connection that falls to the
   * default case leaves bubble and tell null, so nothing changes.
   */
  @Override
  public void onSocialConnection(final SocialConnection connection) {
    final SocialConnectionData data = connection.readData( getSharedPreferences() );
    
    View bubble = null;
    LoadableComppoundButton tell = null;
    
    switch (connection) {
    case FACEBOOK: 
      bubble = bubbleFacebook;
      tell = tellFacebook;
      break;
    case LIVEJOURNAL:
      bubble = bubbleLiveJournal;
      tell = tellLiveJournal;
      break;
    case TWITTER: 
      bubble = bubbleTwitter;
      tell = tellTwitter;
      break;
    case VKONTAKTE:
      bubble = bubbleVkontakte;
      tell = tellVkontakte;
      break;
    default: 
      break;
    }
    
    if (bubble != null) setVisibility(bubble, true);
    if (tell != null) {
      final String url = data.getAvatarUrl();
      // A null avatar URL passes a null Uri to the button instead of parsing.
      tell.setButtonDrawableUri( url != null? Uri.parse(url) : null );
    }
  }
  
  
  
  /* public api */

  /**
   * @return the tellGartador
   */
  public CompoundButton getTellFriends() {
    // Returns the Gartador button, the one whose flag maps to push.
    return tellGartador;
  }
  
  /**
   * @return the tellTwitter
   */
  public CompoundButton getTellTwitter() {
    return tellTwitter;
  }
  
  /**
   * @return the tellFacebook
   */
  public CompoundButton getTellFacebook() {
    return tellFacebook;
  }
  
  /**
   * @return the tellLiveJournal
   */
  public CompoundButton getTellLiveJournal() {
    return tellLiveJournal;
  }
  
  /**
   * @return the tellVkontakte
   */
  public CompoundButton getTellVkontakte() {
    return tellVkontakte;
  }
  
  /**
   * Hiding a container also makes its flag read as false in fillRequestBuilder and
   * commitCurrentFlags, even while its button stays checked.
   */
  public void setGartadorVisibility(final boolean value) {
    setVisibility(containerGartador, value);
  }
  
  public void setFacebookVisibility(final boolean value) {
    setVisibility(containerFacebook, value);
  }
  
  public void setTwitterVisibility(final boolean value) {
    setVisibility(containerTwitter, value);
  }
  
  public void setLiveJournalVisibility(final boolean value) {
    setVisibility(containerLiveJournal, value);
  }
  
  public void setVkontakteVisibility(final boolean value) {
    setVisibility(containerVkontakte, value);
  }

  /**
   * Each of these checks delegates to getValue, which is true only if the container is VISIBLE and
   * the button is checked.
   */
  @Override
  protected boolean isGartador() {
    return getValue(containerGartador, tellGartador);
  }

  @Override
  protected boolean isFacebook() {
    return getValue(containerFacebook, tellFacebook);
  }

  @Override
  protected boolean isTwitter() {
    return getValue(containerTwitter, tellTwitter);
  }

  @Override
  protected boolean isLiveJournal() {
    return getValue(containerLiveJournal, tellLiveJournal);
  }

  @Override
  protected boolean isVkontakte() {
    return getValue(containerVkontakte, tellVkontakte);
  }

  /**
   * Copies the five current flags into the request builder. A network whose container is hidden is
   * sent as false.
   */
  public void fillRequestBuilder(final SocialFlagsRequestBuilder rb) {
    rb.setOnFacebook( isFacebook() );
    // Gartador maps to the push flag.
    rb.setOnPush( isGartador() );
    rb.setOnLivejournal( isLiveJournal() );
    rb.setOnTwitter( isTwitter() );
    rb.setOnVkontakte( isVkontakte() );
  }
  
  @Override
  public void commitCurrentFlags() {
    final SharedPreferences.Editor editor = getSharedPreferences().edit();
    
    final String[] keys = this.keys;
    // keys[0] receives the Gartador flag, and each connection's flag goes to keys[ordinal + 1].
    // isFlag returns false for any type without a case there. This needs keys set by
    // setupCurrentStateView, because indexing a null array throws.
    editor.putBoolean( keys[0], isGartador() );
    for (final SocialConnection sc : SocialConnection.values()) {
      editor.putBoolean( keys[ sc.ordinal() + 1 ], isFlag(sc) );
    }
    
    // commit writes the preferences synchronously before returning.
    editor.commit();
  }

  /**
   * Releases the togglers created in prepare. Entries are null until prepare fills them, so each
   * one is null-checked.
   */
  @Override
  public void destroy() {
    for (final SocialFacade.SocialToggler st : togglers) if (st != null) st.destroy();
  }
  
  
  /* async query */

  @Override
  public void onDeleteComplete(final int token, final Object cookie, final int result) {
  }
  
  /**
   * Only query results matter to this panel, so the insert and update callbacks do nothing.
   */
  @Override
  public void onInsertComplete(final int token, final Object cookie, final Uri insertUri) {
  }
  
  @Override
  public void onUpdateComplete(final int token, final Object cookie, final int result) {
  }

  @Override
  public void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
    // If the cursor is empty, getString throws. The catch logs the error, and the finally block
    // closes the cursor on every path.
    cursor.moveToFirst();
    try {
      final String url = cursor.getString(0);
      // An empty URL leaves the Gartador bubble hidden.
      if ( TextUtils.isEmpty(url) ) return;
      // The Gartador bubble and avatar are shown only when the first column holds a non-empty URL.
      setVisibility(bubbleGartador, true);
      tellGartador.setButtonDrawableUri( Uri.parse(url) );
    } catch (final Exception e) {
      Log.e(TAG, "Cannot read current user info", e);
    } finally {
      cursor.close();
    }
  }
  
}
