/*
 * Shows a person's profile: rank, points, check-ins, titles, badges, status and photo count, a
 * friendship button, and two tabs with the person's events and friends. The base activity loads a
 * PersonData model through the builder from createMainRequestBuilder and hands it to setupProfile,
 * which fills the views and calls setupRelation. setupRelation configures the friendship button
 * from the relation code and keeps a matching friendshipRB. A button tap then runs that builder
 * directly or through a dialog whose strategy is chosen per relation, and the success callback
 * stores the new relation and calls setupRelation again. On the user's own profile, a location
 * callback refreshes the address, and connection errors fall back to reading the current user from
 * the content provider through queryHandler and onQueryComplete.
 */
package ru.gartador.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.stanfy.content.NotifyingAsyncQueryHandler;
import com.stanfy.views.LoadableImageView;
import com.stanfy.views.LoadableTextView;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.data.PersonData;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.RequestBuilderVisitor;
import ru.gartador.request.builder.FriendshipRequestBuilder;
import ru.gartador.request.builder.PersonInfoRequestBuilder;
import ru.gartador.request.builder.SelfInfoRequestBuilder;
import ru.gartador.request.builder.StatusRequestBuilder;
import ru.gartador.request.builder.UserPhotosCountRequestBuilder;
import ru.gartador.service.LocationUpdateCallback;
import ru.gartador.utils.GartadorLinksHelper;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.CollectStatsActivity;
import ru.gartador.utils.FlurryHelper;
import ru.gartador.utils.Format;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.LocationMethodsSupport;
import ru.gartador.utils.Renderers;
import ru.gartador.utils.WebViewController;
import ru.gartador.widget.EditBox;
import ru.gartador.widget.InfoPanel;

/**
 * The profile screen, with PersonData as the model type that the base class returns from
 * getProfileData and passes to setupProfile.
 */
public class ProfileTabActivity extends BaseProfileActivity<PersonData> 
implements View.OnClickListener, NotifyingAsyncQueryHandler.AsyncQueryListener, CollectStatsActivity {

  /**
   * Log tag.
   */
  public static final String TAG = "ProfileTabA";

  /** Request code for status. */
  public static final int REQUEST_STATUS = 201;
  /** Request code for albums. */
  public static final int REQUEST_ALBUMS = 202;
  /** Edit profile request. */
  public static final int REQUEST_EDIT = 203;

  /** Debug flag. */
  private static final boolean DEBUG = Constants.DEBUG_LOCATION;

  /** Relation extra. */
  public static final String EXTRA_RELATION = "relation";
  /** Switch ping off key. */
  public static final String EXTRA_PING_OFF = "pingOff";

  /**
   * The plurals array for checkins count.
   */
  private static final int[] CHEKINS_PLURALS = new int[] {
    R.string.user_checkins, 
    R.string.user_checkins1,
    R.string.user_checkins2
  };
  /**
   * The plurals array for checkins count.
   */
  private static final int[] CHEKINS_PLURALS_FEMALE = new int[] {
    R.string.user_checkins_female, 
    R.string.user_checkins1_female,
    R.string.user_checkins2_female
  };
  /**
   * The plurals array for score points count.
   */
  private static final int[] SCORE_PLURALS = new int[] {
    R.string.points, 
    R.string.points1,
    R.string.points2
  };

  /** Photos count view. */
  private TextView photosCounter;
  /** Query handler. */
  private NotifyingAsyncQueryHandler queryHandler;
  /** Current user. */
  private boolean selfUser;

  /** Friendship request builder. */
  private FriendshipRequestBuilder friendshipRB = null;

  /** User photos count request builder. */
  private UserPhotosCountRequestBuilder userPhotosCountRB = null;

  /** Rank title view. */
  private LoadableTextView rank;
  /** Rank title icon view. */
  private LoadableImageView rankImage;
  /** Rating score text view. */
  private TextView ratingScoreText;
  /** Check-ins text view. */
  private TextView checkinsText;
  /** Ranks titles text view. */
  private TextView ranksText;
  /** Badges text view. */
  private TextView badgesText;
  /** User status view. */
  private TextView userStatus;
  /** Friendship. */
  private Button friendship;
  /** User setup button. */
  private ImageButton settingsBtn;

  /** Location callback to update info section. */
  private LocationUpdateCallback locationCallback;

  /** Friendship dialog click strategies, indexed by relation. */
  private SimpleStrategy[] friendshipDialog = new SimpleStrategy[]{ 
      new SimpleStrategy(),
      new ApproveDialogStrategy(),
      new YesNoMaybeDialogStrategy(),
      new ApproveDialogStrategy() 
  };

  /** Current dialog strategy. */
  private SimpleStrategy currentStrategy = null;

  /**
   * Reports that this screen uses location; initialize and onStop then use getLocationSupport, and
   * both still null-check its result.
   */
  @Override
  protected boolean isUsingLocation() {
    return true;
  }

  @Override
  public boolean isMultipleMapSource() {
    return true;
  }

  /**
   * Reads selfUser, which is set only in initialize; before that the field is false, so the person
   * builder would be chosen. The own profile uses SelfInfoRequestBuilder with no id, any other
   * profile uses PersonInfoRequestBuilder bound to profileId.
   */
  @Override
  protected RequestBuilder createMainRequestBuilder(final long profileId) {
    return selfUser 
      ? new SelfInfoRequestBuilder(ProfileTabActivity.this, getApiMethodsSupport()) 
          : new PersonInfoRequestBuilder(ProfileTabActivity.this, getApiMethodsSupport()).setUserId(profileId);
  }

  @Override
  public int getTabIndexByToken(int token) {
    // Token 3 maps to tab index 1; every other token maps to tab 0.
    return token == 3 ? 1 : 0;
  }

  @Override
  public void onTabChanged(String tabId) {
    super.onTabChanged(tabId);
  }

  @Override
  public void initialize(final Bundle savedInstanceState) {
    // This handler reports back to this activity through onQueryComplete and the other listener
    // methods; only loadUserLocally starts queries with it.
    queryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
    // True when the signed-in user id equals the shown profile id. The flag decides the builder
    // choice, which buttons are visible, whether the status is editable, and how connection errors
    // are handled.
    selfUser = getGartador().getAuthManager().getUserId() == getProfileId();
    setMainPartView(R.layout.tabs_user_profile);

    // Created once here so that onActivityResult can rerun it after the albums screen and
    // processSuccess can recognise its operation; filterOperation calls it without a null check,
    // so it must exist before any request completes.
    userPhotosCountRB = new UserPhotosCountRequestBuilder(this, getApiMethodsSupport()).setUserId(getProfileId());

    getActionBarSupport().onNewChild();
    Renderers.configurePersonnInfoPanel(getInfoPanel());

    // The rank icon lives inside the info panel, so it is looked up there rather than on the
    // activity.
    rankImage = (LoadableImageView) getInfoPanel().findViewById(R.id.rank_image);
    rankImage.setImagesManagerContext(getImagesContext());
    rank = (LoadableTextView) findViewById(R.id.karma_text);
    rank.setImagesManagerContext(getImagesContext());
    photosCounter = (TextView) findViewById(R.id.bubble_photo);
    findViewById(R.id.photo_button).setOnClickListener(this);
    final ImageButton editBtn = (ImageButton) findViewById(R.id.edit_profile_button);
    editBtn.setOnClickListener(this);

    /* save pading */
    final View infoPanel = findViewById(R.id.info_panel);
    // Padding is copied first because setting a background resource replaces a view's padding with
    // the drawable's padding; the saved values are put back right after the background change.
    final Rect padding = new Rect();
    padding.bottom = infoPanel.getPaddingBottom();
    padding.left = infoPanel.getPaddingLeft();
    padding.right = infoPanel.getPaddingRight();
    padding.top = infoPanel.getPaddingTop();
    
    final View imageMain = findViewById(R.id.image_main);
    // image_main is the only view here that may be absent from the layout, so it is the only one
    // null-checked.
    if(null != imageMain) imageMain.setOnClickListener(this);
    infoPanel.setBackgroundResource(android.R.drawable.list_selector_background);
    infoPanel.setPadding(padding.left, padding.top, padding.right, padding.bottom);

    ratingScoreText = (TextView) findViewById(R.id.points_counter_text);
    checkinsText = (TextView) findViewById(R.id.checkins_counter_text);
    ranksText = (TextView) findViewById(R.id.titles_text);
    ranksText.setOnClickListener(this);
    badgesText = (TextView) findViewById(R.id.medals_text);
    badgesText.setOnClickListener(this);
    userStatus = (TextView) findViewById(R.id.user_status);
    userStatus.setOnClickListener(this);
    friendship =  (Button) findViewById(R.id.user_friendship);
    settingsBtn = (ImageButton) findViewById(R.id.settings_profile_button);
    settingsBtn.setOnClickListener(this);
    // This is the initial state; for other profiles, setupRelation later shows the settings button
    // only when the relation is 1.
    settingsBtn.setVisibility(selfUser ? View.VISIBLE : View.GONE);
    // The friendship button gets a listener only on other people's profiles, so on the own profile
    // it never reaches the user_friendship branch of onClick.
    if (!selfUser) {
      friendship.setOnClickListener(this);
    }

    final LocationMethodsSupport locationSupport = getLocationSupport();
    // The callback ignores location fixes and reacts only to address updates.
    locationCallback = new LocationUpdateCallback.Stub() {

      @Override
      public void updateLocation(final Location location) throws RemoteException {
        // DO NOTHING
      }

      @Override
      public void updateAddress() throws RemoteException {
        if (DEBUG) { Log.d(TAG, "updateAddress()"); }
        if (DEBUG && getProfileData() != null) { Log.d(TAG, "current address = " + getProfileData().getAddress()); }
        String address = null;
        // Reads the first row of the location-info provider and takes column 5 as the address
        // text; a null or empty cursor leaves address null.
        Cursor cursor = getContentResolver().query(GartadorContentProvider.Helper.URI_LOCATION_INFO, null, null, null, null);
        if (DEBUG) { Log.d(TAG, "Location info cursor: " + cursor); }
        try {
          if (cursor != null && cursor.moveToFirst()) {
            address = cursor.getString(5);
            if (DEBUG) { Log.d(TAG, "Location info: exactly = " + address); }
          }
        } finally {
          // The cursor is closed in finally so it is released even if reading the column throws.
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
        }
        // An empty or missing address leaves the current label unchanged. The stub is a binder
        // callback and may run off the UI thread, so the view change is posted through
        // runOnUiThread, and the value is copied into a final local for the Runnable.
        if ( !TextUtils.isEmpty(address) ) {
          final String address_ = address;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              final InfoPanel infoPanel = (InfoPanel) findViewById(R.id.info_panel);
              if (infoPanel != null) {
                final TextView addr = (TextView) infoPanel.findViewById(R.id.profile_location);
                if (addr != null) { addr.setText(address_); }
              }
            }
          });
        }
      }

    };

    // Registered only for the own profile; onStop removes it under the same condition.
    if (locationSupport != null && selfUser) {
      locationSupport.registerCallback(locationCallback);
    }
  }

  @Override
  protected void setupProfile(final PersonData model) {
    // Tabs are added in this order, so the friends tab is the last one, which the changeCount call
    // below relies on.
    addTab(R.string.tab_events, "events", new Intent().setClass(this, EventsActivity.class).putExtra("person_events", model.getId()));
    addTab(R.string.tab_user_friends, "friends", new Intent().setClass(this, FriendsListActivity.class).putExtra("user_id", model.getId()));

    rankImage.setImageURI(Uri.parse(model.getRankIcon()));
    setUserProfileStats( 
      model.getRankTitle(), model.getRatingScore(), model.getCheckinCount(), model.getRankCount(),model.getBadgeCount() );
    setUserStatus(model.getUserStatusText());
    final int photosCount = model.getPhotosCount();
    // A count of zero or less hides the photo bubble instead of showing "0".
    if (photosCount > 0) {
      photosCounter.setText(String.valueOf(photosCount));
      photosCounter.setVisibility(View.VISIBLE);
    } else {
      photosCounter.setVisibility(View.GONE);
    }

    // The friends tab was added last, so its index is the tab count minus one; for example, with
    // two tabs the index is 1.
    changeCount(getTabWidget().getTabCount() - 1, model.getFriendsCount());
    setupRelation();
  }

  /**
   * Open the URL in the profile web view.
   * @param url URL to open
   */
  private void toBrowser(final String url) {
    // Null or empty URLs are ignored, so a missing badge or rank link does nothing.
    if (!TextUtils.isEmpty(url)) {
      startActivity(Gartador.webViewIntent(this, Uri.parse(url), WebViewController.ProfileWebViewController.INSTANCE));
    }
  }

  @Override
  public void onClick(final View v) {
    // pd may still be null if data has not loaded; the NullPointerException handler below covers
    // that case.
    final PersonData pd = getProfileData();
    try { 
      switch (v.getId()) { 
      case R.id.image_main:
        final long userAlbumId = pd.getUserAlbumId();
        // A positive album id opens that album's photos directly. Otherwise the album list opens
        // with REQUEST_ALBUMS, so a relation change made there comes back through
        // onActivityResult.
        if(userAlbumId > 0) {
          startActivity(Gartador.photosIntent(this, new AlbumListActivity.PhotosRequestBuilderVisitor(userAlbumId), false, false, true));
          break;
        }
        // no user album: show the albums list
        startActivityForResult(Gartador.albumsIntent(this, pd.getId(), pd.getRelation()), REQUEST_ALBUMS);
        break;
      case R.id.edit_profile_button:
        // The own profile opens the edit form and reloads on return through REQUEST_EDIT; other
        // profiles open a read-only view.
        if (selfUser) {
          startActivityForResult(Gartador.editProfileIntent(this, pd), REQUEST_EDIT);
        } else {
          startActivity(Gartador.viewProfileIntent(this, pd));
        }
        break;

      case R.id.medals_text:
        // The badge and title links open only when the matching count is positive.
        if (pd.getBadgeCount() > 0) {
          toBrowser(pd.getBadgeLink());
        }
        break;

      case R.id.titles_text:
        if (pd.getRankCount() > 0) {
          toBrowser(pd.getRanksUrl());
        }
        break;

      case R.id.settings_profile_button:
        if (selfUser) {
          /* go to user settings */
          startActivity(Gartador.mySettingsIntent(this));
        } else {
          startActivity(Gartador.userSettingsIntent(this, pd.getId()));
        }
        break;

      case R.id.user_status:
        // The own status opens a form driven by StatusRequestBuilderVisitor, whose text comes back
        // under REQUEST_STATUS; another user's status opens its event link.
        if (selfUser) {
          startActivityForResult(Gartador.statusFormIntent(this, new StatusRequestBuilderVisitor()), REQUEST_STATUS);
        } else {
          GartadorLinksHelper.resolveAndStart(this, pd.getStatusEventUrl());
        }
        break;
      case R.id.photo_button:
        startActivityForResult(Gartador.albumsIntent(this, pd.getId(), pd.getRelation()), REQUEST_ALBUMS);
        break;

      case R.id.user_friendship:
        // Disabled to block repeated taps. It is enabled again by a dialog cancel, by a
        // non-confirming dialog answer, by RequestCallback.onError, or by setupRelation after a
        // successful request.
        friendship.setEnabled(false);
        final int curRelation = pd.getRelation();
        // Relations 1 to 3 need confirmation through FRIENDSHIP_DIALOG. Relation 0 runs the
        // propose builder that setupRelation created at once.
        switch (curRelation) {
        case 1 : // friends
        case 2 : // invites you
        case 3 : // you invite
          showDialog(FRIENDSHIP_DIALOG);
          break;
        default:
          friendshipRB.execute();
          // The builder's result relation goes to the caller immediately, without waiting for
          // processSuccess.
          setupRelationResult(friendshipRB.getResultRelation());
          break;
        }
        break;
      }
    } catch(final NullPointerException ex) {
      // Only when profile data is missing is the exception reported to Flurry, together with
      // friendshipRB, selfUser and the stack trace.
      if(null == pd) {
        final StringBuilder sb = new StringBuilder(200);
        sb
        .append("getProfileData() = ").append(pd).append(";")
        .append("friendshipRB = ").append(friendshipRB).append(";")
        .append("selfUser = ").append(selfUser).append("\n");
        final StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        sb.append(sw.toString());
        FlurryHelper.onError("NPE in ProfileTabActivity", sb.toString(), ex.getClass().getName());
      }
    }
  }

  /**
   * Set relation result to notify callers.
   * @param relation new user relation
   */
  private void setupRelationResult(final int relation) {
    // Callers receive the relation under EXTRA_RELATION with RESULT_OK; each call replaces the
    // previous result.
    setResult(RESULT_OK, new Intent().putExtra(EXTRA_RELATION, relation));
  }

  /**
   * Dialog id.
   */
  private static final int FRIENDSHIP_DIALOG = 1;

  @Override
  protected Dialog onCreateDialog(final int id) {
    // The framework calls this once per id and caches the dialog; onPrepareDialog refreshes the
    // strategy and message before each showing, and processSuccess removes the dialog so the next
    // showing rebuilds it.
    Dialog dialog = null;
    switch (id) { 
    case FRIENDSHIP_DIALOG:
      // One listener serves every button: it delegates to currentStrategy, and on a positive
      // answer it also reports the builder's result relation.
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          currentStrategy.onClick(dialog, which);
          if (which == DialogInterface.BUTTON_POSITIVE && friendshipRB != null) {
            setupRelationResult(friendshipRB.getResultRelation());
          }
        }
      };
      // Relation 2 (invites you) gets accept, cancel and hide buttons; other relations get a
      // two-button confirm. Because the dialog is cached, its button set stays fixed to the
      // relation it was created for until removeDialog runs.
      if (2 == getProfileData().getRelation()) {
        dialog = new AlertDialog.Builder(this)
        .setTitle(getText(R.string.app_name))
        .setMessage(getText(R.string.accept_friendship_dialog))
        .setPositiveButton(R.string.accept, listener)
        .setNegativeButton(R.string.cancel, listener)
        .setNeutralButton(R.string.hide, listener)
        .create();
      } else {
        dialog = GUIUtils.createConfirm(this, R.string.cancel_friendship_dialog, listener);
      }

      // Cancelling with back or an outside tap bypasses the strategies, so the button is enabled
      // again here.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
          friendship.setEnabled(true);
        }
      });
    }
    // Ids other than FRIENDSHIP_DIALOG return null.
    return dialog;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    switch (id) { 
    case FRIENDSHIP_DIALOG:
      // The relation indexes friendshipDialog directly and must lie in 0 to 3: 0 uses
      // SimpleStrategy, 1 and 3 use ApproveDialogStrategy, and 2 uses YesNoMaybeDialogStrategy.
      // The message is replaced with the one for the current relation.
      currentStrategy = friendshipDialog[getProfileData().getRelation()];
      ((AlertDialog)dialog).setMessage(getFriendshipMessage());
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    final LocationMethodsSupport locationSupport = getLocationSupport();
    if (locationSupport != null && selfUser) {
      locationSupport.registerCallback(locationCallback);
    }
  }

  @Override
  protected void onStop() {
    final LocationMethodsSupport locationSupport = getLocationSupport();
    // Mirrors the registration in initialize, using the same selfUser condition.
    if (locationSupport != null && selfUser) {
      locationSupport.removeCallback(locationCallback);
    }
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The cached dialog is removed after super.onDestroy; any throwable is logged, not rethrown.
    try {
      removeDialog(FRIENDSHIP_DIALOG);
    } catch (final Throwable t) { 
      Log.w(getClass().getSimpleName(), "Error while destroying", t);
    }
  }

  /**
   * Setup relation data.
   */
  private void setupRelation() {
    // The own profile keeps the state set in initialize: no friendship button setup and no
    // builder.
    if (getGartador().getAuthManager().getUserId() == getProfileId()) {
      return;
    }

    final int relation = getProfileData().getRelation();
    // For other profiles, the settings button is visible only to friends (relation 1).
    settingsBtn.setVisibility(relation == 1 ? View.VISIBLE : View.GONE);
    friendship.setEnabled(true);
    friendship.setVisibility(View.VISIBLE);
    // The background drawable level equals the relation code, so a level-list background can
    // choose its image from relation 0 to 3.
    friendship.getBackground().setLevel(relation);

    final ViewGroup.LayoutParams params = friendship.getLayoutParams();
    // Friends get the narrower button width; every other relation gets the standard width.
    if (relation == 1) {
      params.width = getResources().getDimensionPixelSize(R.dimen.button_friendship_width_small);
    } else {
      params.width = getResources().getDimensionPixelSize(R.dimen.button_friendship_width);
    }

    // Only a left padding is applied; the other three sides are reset to zero.
    final Rect padding = new Rect();
    padding.bottom = 0;
    padding.left = this.getResources().getDimensionPixelSize(R.dimen.button_friendship_padding);
    padding.right = 0;
    padding.top = 0;

    friendship.setLayoutParams(params);
    friendship.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    friendship.setText(Html.fromHtml(getFriendshipText(relation)));

    // The builder matches the action the button offers: propose for 0, delete for 1, cancel for 3.
    // Relation 2 gives null, and YesNoMaybeDialogStrategy then creates an accept or deny builder
    // when the user answers.
    friendshipRB = createFriendshipRB(relation);
    if (friendshipRB != null) {
      friendshipRB.setUserId(getProfileId());
    }
  }

  /**
   * Update friendship request builder.
   * @param acceptInvite ACCEPT or DENY
   */
  private void updateFriendshipRequestBuilder(final boolean acceptInvite) {
    // true builds the accept builder, false builds the deny builder; both are bound to the shown
    // profile id.
    if (acceptInvite) {
      friendshipRB = new FriendshipRequestBuilder.AcceptFriendshipRequestBuilder(this, getApiMethodsSupport());
    } else {
      friendshipRB = new FriendshipRequestBuilder.DenyFriendshipRequestBuilder(this, getApiMethodsSupport());
    }
    friendshipRB.setUserId(getProfileId());
  }

  /**
   * Friendship request builder factory.
   * @param relation friendship relation code
   * @return appropriate {@link FriendshipRequestBuilder} instance
   */
  private FriendshipRequestBuilder createFriendshipRB(final int relation) {
    FriendshipRequestBuilder frb = null;
    // Relations without a direct action, such as 2, return null.
    switch(relation) {
    case 0: // invite
      frb = new FriendshipRequestBuilder.ProposeFriendshipRequestBuilder(this, getApiMethodsSupport());
      break;

    case 1: // delete
      frb = new FriendshipRequestBuilder.DeleteFriendshipRequestBuilder(this, getApiMethodsSupport());
      break;

    case 3: // cancel
      frb = new FriendshipRequestBuilder.CancelFriendshipRequestBuilder(this, getApiMethodsSupport());
      break;
    }

    return frb;
  }

  /**
   * Obtain relation text.
   * @param relation friendship relation code
   * @return text
   */
  private String getFriendshipText(final int relation) {
    String friend;
    // Relation 2 wording follows the profile owner's gender through isFemale; relation 3 wording
    // follows the signed-in user's gender through isFeemale. Other codes give null.
    switch(relation) {
    case 0: // invite
      friend = getString(R.string.not_friend_button);
      break;

    case 1: // delete
      friend = getString(R.string.my_friend_button);
      break;

    case 2: // invites you
      friend = getString(getProfileData().isFemale() ? R.string.invited_me_button_female : R.string.invited_me_button);
      break;

    case 3: // cancel
      boolean isFeemale = getGartador().getAuthManager().isFeemale();
      friend = getString(isFeemale ? R.string.invited_by_me_button_female : R.string.invited_by_me_button);
      break;

    default:
      friend = null;
      break;
    }
    return friend;
  }

  /**
   * Obtain friendship dialog message.
   * @return user friendship dialog message
   */
  private CharSequence getFriendshipMessage() {
    CharSequence message;
    // Codes outside 1 to 3 give an empty message.
    switch(getProfileData().getRelation()) {
    case 1: // friendship
      message = getText(R.string.stop_friendship_dialog);
      break;

    case 2: // invited
      message = getText(R.string.accept_friendship_dialog);
      break;

    case 3: // wait
      message = getText(R.string.cancel_friendship_dialog);
      break;

    default:
      message = "";
      break;
    }
    return message;
  }

  @Override
  protected void onActivityResult(
      final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {

    case ProfileTabActivity.REQUEST_EDIT :
      // After editing, the whole profile is requested again.
      reload();
      break;

    case REQUEST_STATUS:

      if (resultCode == RESULT_OK) {
        // No result intent gives an empty status, and a missing extra is turned into an empty
        // string, so setUserStatus always receives non-null text.
        final String s = data == null ? "" : data.getExtras().getString("status_extra"); 
        setUserStatus(s == null ? "" : s);
      }
      break;

      case REQUEST_ALBUMS:
        if ((resultCode == RESULT_OK) && (data != null)) {
          // -1 means no relation came back; the relation is changed only when a value is present
          // and the profile has loaded.
          final int nRelation = data.getIntExtra("relation", -1);
          final PersonData profile = getProfileData();
          if (nRelation != -1 && profile != null) {
            profile.setRelation( nRelation );
            setupRelation();
          }
        }
        // The photo count is refreshed after every return from albums, whatever the result code.
        userPhotosCountRB.execute();
        break;

      // Request code 2001 reloads the own profile from the content provider with a false cookie,
      // so onQueryComplete shows no error toast.
      case 2001:
        if (selfUser) {
          loadUserLocally(false);
        }
        break;

        default:
          // Unhandled request codes go to the base activity.
          super.onActivityResult(requestCode, resultCode, data);
          break;
    }

  }

  /**
   * Updates user statistics.
   * @param userRank user rank
   * @param points points count
   * @param checkins checkins count
   * @param ranks ranks count
   * @param badges badges count
   */
  private void setUserProfileStats( final String userRank, final String points, 
      final int checkins, final int ranks, final int badges) {
    rank.setText(userRank);
    // The rank URI always comes from the loaded profile, not from the parameters.
    rank.setLoadableDrawable(getProfileData().getRankUri());
    final String ratingString;
    // Points arrive as a string. Values of zero or less skip Format.getPlural and use the points2
    // form; for example, "15" becomes 15, getPlural picks one of the three SCORE_PLURALS ids, and
    // that format string receives 15.
    final int pointsInt = AppUtils.parseInt(points);
    if(pointsInt > 0) {
      ratingString = getString(Format.getPlural(pointsInt, SCORE_PLURALS));
    } else {
      ratingString = getString(R.string.points2);
    }
    ratingScoreText.setText(Html.fromHtml(String.format(ratingString, pointsInt)));


    // Female wording applies when viewing the own profile and the signed-in user isFeemale, or
    // when the profile owner isFemale. The single & does not short-circuit, so isFeemale is
    // evaluated even on other profiles.
    if( (selfUser & getGartador().getAuthManager().isFeemale()) || getProfileData().isFemale()) {
      if(checkins > 0) {
        checkinsText.setText(Html.fromHtml(String.format(getString(
            Format.getPlural(checkins, CHEKINS_PLURALS_FEMALE)), checkins)));
      } else {
        checkinsText.setText(R.string.user_no_checkins_female);
      }
    } else if(checkins > 0) {
      checkinsText.setText(Html.fromHtml(String.format(getString(
          Format.getPlural(checkins, CHEKINS_PLURALS)), checkins)));
    } else {
      checkinsText.setText(R.string.user_no_checkins);
    }

    // Title and badge counts are formatted even when zero; only the click handlers check for
    // positive counts.
    ranksText.setText(Html.fromHtml(getString(R.string.titles, ranks)));
    badgesText.setText(Html.fromHtml(getString(R.string.medals, badges)));

  }

  /**
   * Sets up user status.
   * @param status status text
   */
  private void setUserStatus(final String status) {
    // Compound drawables are cleared first so a previous status's quotes or arrow do not remain
    // after the text changes.
    final TextView userStatus = this.userStatus;
    final Resources resources = getResources();
    userStatus.setCompoundDrawables(null, null, null, null);

    final boolean isEmpty = TextUtils.isEmpty(status);
    // The own profile always shows the field, with a placeholder when empty, because tapping it
    // opens the status form; other profiles hide an empty status.
    if (selfUser) {
      if (isEmpty) {
        userStatus.setText(getText(R.string.empty_status));
      } else {
        userStatus.setText(status);
      }
      userStatus.setVisibility(View.VISIBLE);
    } else {
      if (isEmpty) {
        userStatus.setVisibility(View.GONE);
      } else {
        userStatus.setText(status);
        userStatus.setVisibility(View.VISIBLE);
      }
    }

    // Drawables are added only when the field is visible.
    if (!isEmpty || selfUser) {
      final Drawable arrow = resources.getDrawable(R.drawable.icon_arrow_white);
      arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
      // Reaching here with an empty status means selfUser is true, so only the arrow is set.
      if (isEmpty) { // show only arrows
        userStatus.setCompoundDrawables(null, null, selfUser ? arrow : null, null);
      } else {
        final Drawable quotes = resources.getDrawable(R.drawable.quotes);
        // delayed so that the view height is known when the quotes are sized
        userStatus.postDelayed(new Runnable() {
          @Override
          public void run() {
            // vspace is the height available inside the compound padding. For example, a view 60
            // px tall with 10 px padding at the top and bottom gives quotes 40 px tall at their
            // natural width.
            final int vspace = userStatus.getBottom() - userStatus.getTop() - userStatus.getCompoundPaddingTop() - userStatus.getCompoundPaddingBottom();
            final Rect bounds = quotes.getBounds();
            bounds.top = 0;
            bounds.left = 0;
            bounds.right = quotes.getIntrinsicWidth();
            bounds.bottom = vspace;
            quotes.setBounds(bounds);

            // The arrow appears only on the own profile, which is the only case where the status
            // is editable.
            userStatus.setCompoundDrawables(quotes, null, selfUser ? arrow : null, null);
            userStatus.setCompoundDrawablePadding(3);
          }
        }, 2);
      }
    }
  }

  /**
   * Loads user info from content provider.
   * @param fullProfile true for full version
   */
  private void loadUserLocally(final boolean fullProfile) {
    // The fullProfile flag travels as the cookie, and onQueryComplete reads it as showError; token
    // -1 is not checked there.
    queryHandler.startQuery(-1, fullProfile, GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, PersonData.Contract.COLUMNS, null, null, null);
  }

  @Override
  protected boolean onConnectionError(final Operation operation, final String internalMessage) {
    // On the own profile, a connection error triggers a local load that shows an error toast and
    // returns true; other profiles use the base handling.
    boolean result = true;
    if (!selfUser) {
      result = super.onConnectionError(operation, internalMessage);
    } else {
      loadUserLocally(true);
    }
    return result;
  }

  @Override
  public void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
    // A null cursor is ignored. Otherwise the first row is mapped into a new PersonData, a null or
    // true cookie shows the connection toast, and the model goes to onAsyncModelGet with the same
    // flag; the cursor is always closed.
    if(null != cursor) try {
      if (!cursor.moveToFirst()) {
        return;
      }
      final PersonData pd = PersonData.Contract.fromCursor(cursor, new PersonData());
      final boolean showError = null == cookie || ((Boolean) cookie).booleanValue();
      if (showError) {
        GUIUtils.showToast(this, R.string.error_profile_connection);
      }
      onAsyncModelGet(pd, showError);
    } finally {
      cursor.close();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onUpdateComplete(final int token, final Object cookie, final int result) { /* NOTHING */ }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onInsertComplete(final int token, final Object cookie, final Uri uri) { /* NOTHING */ }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDeleteComplete(final int token, final Object cookie, final int result) { /* NOTHING */ }

  /**
   * Change status API request builder.
   */
  public static class StatusRequestBuilderVisitor extends RequestBuilderVisitor.ResponseProcessingVisitor<StatusRequestBuilder, FormActivity> {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 5840986403062256618L;

    @Override
    public int getBuilderType() {
      return 1;
    }

    @Override
    public boolean processOperation(final Operation op) {
      // Accepts only Operation.GET_STATUS.
      return op == Operation.GET_STATUS;
    }

    @Override
    public long getId() {
      return -1L;
    }

    @Override
    public StatusRequestBuilder getRequestBuilder(final Context context, final ApiMethodsSupport<?> apiMethodsSupport) {
      // A new StatusRequestBuilder is created on every call.
      return new StatusRequestBuilder(context, apiMethodsSupport);
    }

    @Override
    public void prepareDialog(final Dialog dialog, final FormActivity context) {
      // do nothing
    }

    @Override
    public void executeRequest(final FormActivity context, final StatusRequestBuilder requestBuilder) {
      // If validation fails, nothing is sent and the button stays enabled. If it passes, the
      // button is disabled until processData enables it again.
      if (context != null) {
        final EditBox comments = context.comments;
        if (validate(comments)) {
          context.button.setEnabled(false);
          context.fillRequestBuilder(requestBuilder);
          requestBuilder.execute();

        }
      } else {
        throw new NullPointerException("Context is null!!!");
      }
    }

    @Override
    public void processData(final FormActivity context, final Object model, final int code, final String message) {

      if (context != null) {
        Log.d(StatusRequestBuilderVisitor.this.getClass().getSimpleName(), (model == null ? "Changed status" : model.toString()));
        context.button.setEnabled(true);
        // Code 0 returns the typed text under status_extra with RESULT_OK, which onActivityResult
        // reads for REQUEST_STATUS. Any other code shows the server message, or a default text
        // when the message is null.
        switch(code) {
          case 0:
            context.setResult(Activity.RESULT_OK, new Intent().putExtra("status_extra", context.comments.getTextString()));
            context.finish();
            break;

          default:
            if(null == message) {
              GUIUtils.showToast(context, R.string.error_server_default);
            } else {
              GUIUtils.showToast(context, message);
            }
            break;
        }


      } else {
        throw new NullPointerException("Context is null!!!");
      }
    }

    private boolean validate(final EditBox comments) {
      // The EditBox's own check runs first, then whitespace-only text is rejected; for example, "
      // " trims to empty and shows the status_empty toast.
      boolean result = comments.validate();
      if (result) {
        if (TextUtils.isEmpty(comments.getTextString().trim())) {
          result = false;
          GUIUtils.showToast(comments.getContext(), R.string.status_empty);
        }
      }
      return result;
    }

    @Override
    public void cleanup() {
    }
  }

  /**
   * Simple strategy for handling friendship dialog clicks.
   */
  class SimpleStrategy {
    /**
     * Used for relation 0: the request runs whichever button was pressed.
     */
    void onClick(final DialogInterface dialog, final int which) {
      friendshipRB.execute();
      dialog.dismiss();
    }
  }

  /** Strategy executing the request only on a positive answer. */
  class ApproveDialogStrategy extends SimpleStrategy {
    ApproveDialogStrategy() {
      super();
    }

    @Override
    void onClick(final DialogInterface dialog, final int which) {
      // Only a positive answer runs the request; any other button enables the friendship button
      // again because no request will follow.
      if (DialogInterface.BUTTON_POSITIVE == which) {
        friendshipRB.execute();
      } else {
        friendship.setEnabled(true);
      }
      dialog.dismiss();
    }
  }

  /** Strategy for accepting or denying an invitation. */
  class YesNoMaybeDialogStrategy extends SimpleStrategy {

    YesNoMaybeDialogStrategy() {
      super();
    }

    @Override
    void onClick(final DialogInterface dialog, final int which) {
      // In the relation-2 dialog, negative is the cancel button. Positive (accept) builds the
      // accept request and neutral (hide) builds the deny request, and the new builder then runs.
      if (DialogInterface.BUTTON_NEGATIVE == which) {
        friendship.setEnabled(true); // cancel
      } else {
        updateFriendshipRequestBuilder(DialogInterface.BUTTON_POSITIVE == which);
        friendshipRB.execute();
      }
      dialog.dismiss();
    }
  }

  @Override
  protected View createTabIndicator(final String tabText) {
    final View tabIndicator;
    // Only a tab titled with the friends_my string gets the layout that holds the indicator_count
    // view which changeCount looks up.
    if( tabText.equals(getString(R.string.friends_my))) {
      tabIndicator = getLayoutInflater().inflate(R.layout.tab_indicator_with_counter, null);
      final TextView text = (TextView) tabIndicator.findViewById(R.id.indicator_text);
      text.setText(tabText);
    } else {
      tabIndicator = super.createTabIndicator(tabText);
    }
    return tabIndicator;
  }

  /**
   * Set tab counter.
   * @param tab tab index
   * @param count count to show
   */
  private void changeCount(final int tab, final int count) {
    // Looks up the counter inside the tab view at the given index; a count of zero makes it
    // INVISIBLE, so the tab keeps its layout space.
    final TextView cnt = (TextView)getTabHost().getTabWidget().getChildTabViewAt(tab).findViewById(R.id.indicator_count);
    cnt.setText(String.valueOf(count));
    if(count == 0) {
      cnt.setVisibility(View.INVISIBLE);
    } else {
      cnt.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected ApiMethodsSupport<?> createApiMethodsSupport() {
    return new ApiMethodsSupport(this, new RequestCallback() {

      @Override
      protected boolean filterOperation(final int token, final Operation o) {
        // Adds the current friendship operation and the photo-count operation to what the base
        // filter accepts; friendshipRB may be null, and userPhotosCountRB is assumed to exist.
        return super.filterOperation(token, o) || 
            ( friendshipRB != null && o == friendshipRB.getOperation() ) || o == userPhotosCountRB.getOperation();
      }

      @Override
      protected void onError(final Operation operation) {
        // Any failed operation enables the friendship button again on the UI thread, so a failed
        // request does not leave it stuck disabled.
        super.onError(operation);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            friendship.setEnabled(true);
          }
        });
      }

      @Override
      protected void processSuccess(final int requestToken, final Operation op, final String localData, final Uri uri, final Serializable entity) {

        // On friendship success, the cached dialog is removed so its next showing matches the new
        // relation, which arrives as an Integer entity. Relation 3 logs an invitation event, and
        // setupRelation then rebuilds the button and builder on the UI thread.
        if (friendshipRB != null && op == friendshipRB.getOperation() && getProfileData() != null) {
          try {
            removeDialog(FRIENDSHIP_DIALOG);
          } catch (final Throwable t) {
            Log.w(getClass().getSimpleName(), "Can't remove dialog: " + FRIENDSHIP_DIALOG, t);
          }
          getProfileData().setRelation((Integer) entity);
          if( (Integer)entity == 3) { // by you
            final Map<String, String> params = new HashMap<String, String>();
            params.put("type", "direct");
            
            FlurryHelper.onEvent("A:InvitationUsage", params);
          }

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              setupRelation();
            }
          });
        } else if (op == userPhotosCountRB.getOperation()) {
          // A null count is stored as 0, so the bubble is hidden.
          Integer count = (Integer) entity;
          if (getProfileData() != null) {
            getProfileData().setPhotosCount( count == null ? 0 : count );
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                final int photosCount = getProfileData().getPhotosCount();
                if (photosCount > 0) {
                  photosCounter.setText(String.valueOf(photosCount));
                  photosCounter.setVisibility(View.VISIBLE);
                } else {
                  photosCounter.setVisibility(View.GONE);
                }
              }
            });
          }
        } else {
          super.processSuccess(requestToken, op, localData, uri, entity);
        }

      }

      /**
       * Show error only for other users' profiles.
       */
      @Override
      protected void onLastOperationError(final int requestToken,
          final Operation operation, final String message, final int errorCode) {
        // Errors are suppressed on the own profile, where onConnectionError already falls back to
        // local data.
        if ( !selfUser) {
          super.onLastOperationError(requestToken, operation, message, errorCode);
        }
      }

    });
  }

  @Override
  public Map<String, String> getEventParameters() {
    // Event parameters mark whether the profile is the user's own and tag the screen type as info.
    final String ismine = selfUser ? "yes" : "no";
    final Map<String, String> params = new HashMap<String, String>();
    params.put("ismine", ismine);
    params.put("type", "info");
    return params;
  }

}
