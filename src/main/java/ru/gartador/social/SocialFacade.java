/*
 * Static entry points tie each SocialConnection either to a network helper (Facebook, Twitter,
 * VKontakte) or, for LiveJournal, to a credentials-valid flag and a login dialog, all backed by
 * default SharedPreferences. Settings screens use them to react to credential preference changes,
 * enable or clear broadcast flags, connect or disconnect networks from a list or flag array, and
 * log everything out. ensureConnection checks the current state and, if not connected, starts the
 * network's sign-in and reports through a SocialConnectionCallback. It returns a Destroyable the
 * caller must keep and release. The two SocialToggler classes drive checkbox UI on top of
 * ensureConnection and the login dialog, posting results back to the view.
 */
package ru.gartador.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.data.SocialConnectionData;
import ru.gartador.social.facebook.FBConnectHelper;
import ru.gartador.social.facebook.FBConnectListener;
import ru.gartador.social.facebook.FacebookInfo;
import ru.gartador.social.twitter.TwitterHelper;
import ru.gartador.social.vkontakte.VKConnectListener;
import ru.gartador.social.vkontakte.VKHelper;
import ru.gartador.social.vkontakte.VKInfo;
import ru.gartador.utils.Destroyable;
import ru.gartador.utils.GUIUtils;

public final class SocialFacade {
    /**
     * Receives the outcome of a connection attempt. onResult(false) covers a cancel or a denied
     * sign-in with no message; onError carries a message to show.
     */
    public interface SocialConnectionCallback {
        void onResult(boolean result);

        void onError(String errormessage);
    }

    /**
     * A click handler that also holds pending connection work, which must be released through
     * destroy.
     */
    public interface SocialToggler extends View.OnClickListener, Destroyable {
    }

    private static final String TAG = "Social";
    private static final boolean DEBUG = Constants.DEBUG_UTILS;
    /**
     * Credential-flag key of each connection, indexed by ordinal, for example
     * "__settings_creds_FACEBOOK". Every constant must be assigned here, or the lookup loop in
     * analyzeSocialPreferenceChange meets a null entry.
     */
    private static final String[] SOCIAL_PREFERENCES = new String[SocialConnection.values().length];
    static
    {
        SOCIAL_PREFERENCES[SocialConnection.FACEBOOK.ordinal()] = formLoginPwdPrefix(SocialConnection.FACEBOOK);
        SOCIAL_PREFERENCES[SocialConnection.TWITTER.ordinal()] = formLoginPwdPrefix(SocialConnection.TWITTER);
        SOCIAL_PREFERENCES[SocialConnection.LIVEJOURNAL.ordinal()] = formLoginPwdPrefix(SocialConnection.LIVEJOURNAL);
        SOCIAL_PREFERENCES[SocialConnection.VKONTAKTE.ordinal()] = formLoginPwdPrefix(SocialConnection.VKONTAKTE);
    }
    
    /**
     * Each call builds a new helper bound to the given context; no helper instance is shared
     * between calls.
     */
    private static FBConnectHelper getFacebookHelper(Context context) {
        return new FBConnectHelper(context);
    }

    private static TwitterHelper getTwitterHelper(Context context) {
        return new TwitterHelper(context);
    }

    private static VKHelper getVKHelper(Context context){
    	return new VKHelper(context);
    }

    /**
     * Detects what is the change
     *
     * @return function that actually does the processing, null if caller
     *         should do nothing
     */
    public static Runnable analyzeSocialPreferenceChange(final String key, final PreferenceActivity caller) {
        // Walks SOCIAL_PREFERENCES in ordinal order, so the position of the matching key is the
        // connection's ordinal. A key that matches no connection leaves result null.
        SocialConnection[] connections = SocialConnection.values();
        Runnable result = null;
        int connectionIndex = 0;
        sloop: for (final String sKey : SOCIAL_PREFERENCES) {
            if (sKey.equals(key)) {
                final SocialConnection c = connections[connectionIndex];
                if(DEBUG) Log.d(TAG, "Analyze "+c);
                // The connected state is read now, when the change is analysed, not later when the
                // returned Runnable runs.
                final boolean value = isConnected(caller, c);
                result = new Runnable() {
                    @Override
                    public void run() {
                        // Enables or disables the connection's broadcast preferences to match the
                        // state read above. It then has the credential preference re-evaluate
                        // itself; that preference must be a SocialPreference for the cast to
                        // succeed.
                        enableBroadcastFlags(caller, c, value);
                        ((SocialPreference)caller.findPreference(key)).analyzePreference();
                    }
                };
                break sloop;
            } else {
                ++connectionIndex;
            }
        }
        return result;
    }

    /**
     * Changes only the enabled state of the preferences on screen; stored flag values stay as they
     * are. Keys with no preference on the screen are skipped.
     */
    public static void enableBroadcastFlags(PreferenceActivity caller, SocialConnection connection, boolean value) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(caller);
        final SharedPreferences.Editor e = sp.edit();
        for (String key : connection.getBroadcastKeys()) {
            if(DEBUG) Log.d(TAG, "Enable "+key+" to "+value);
            Preference p = caller.findPreference(key);
            if (p != null) {
                p.setEnabled(value);
            }
        }
        e.commit();
    }

    /**
     * Sets every broadcast key of the connection, one per type in SocialBroadcast.ALL, to false
     * and commits.
     */
    public static void cleanBroadcastFlags(Context context, SocialConnection connection) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor e = sp.edit();
        for (String key : connection.getBroadcastKeys()) {
            e.putBoolean(key, false);
        }
        e.commit();
    }
    
    /**
     * LiveJournal is logged out by clearing its credential flag, which also removes its stored
     * login and avatar. The other three networks are logged out through their helpers.
     */
    public static void logoutAll(Context ctx){
    	final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        final SharedPreferences.Editor e = sp.edit();
        saveLoginPwdValid(e, SocialConnection.LIVEJOURNAL, false);
        e.commit();
    	getTwitterHelper(ctx).logout(null, true);
    	getFacebookHelper(ctx).logout(null, true);
    	getVKHelper(ctx).logout(null, true);
    }

    /**
     * Flags are read by ordinal, so connections[i] belongs to the constant with ordinal i; a
     * longer array throws ArrayIndexOutOfBoundsException. A false entry disconnects that network
     * and clears its broadcast flags.
     */
    public static void configureSocialConnections(final Context context, boolean[] connections) {
        final SocialConnection[] sc = SocialConnection.values();
        for (int i=0; i<connections.length; i++) {
            setSocialFlag(context, sc[i], connections[i]);
        }
    }

    public static void configureSocialConnections(final Context context, final ArrayList<SocialConnectionData> connections) {
        // Every connection missing from the list ends up false and is disconnected, so a null or
        // empty list disconnects all four.
        final boolean[] flags = new boolean[SocialConnection.values().length];
        Arrays.fill(flags, false);
        if (connections != null && !connections.isEmpty()) {
            final SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // Iterates from the end. If one connection appears twice, the entry nearer the front
            // is written last, so its login and avatar are kept.
            for (int i = connections.size() - 1; i >= 0; i--) {
            	SocialConnectionData data = connections.get(i);
                final SocialConnection c = data.getConnection();
                flags[c.ordinal()] = true;
                if (DEBUG) Log.d(TAG, "Save avatar for " + c + " - " + data.getAvatarUrl());
                c.saveData(data, e);
            }
            e.commit();
        }
        // For example, a list holding only Twitter data yields flags {false, true, false, false}.
        // Twitter is connected if needed, and Facebook, VKontakte and LiveJournal are
        // disconnected.
        configureSocialConnections(context, flags);
    }
    
    
    /**
     * Turning off always forces the helper to disconnect. Turning on forces a connection only when
     * the helper is not yet authorized, so an existing session is left alone.
     */
    private static void setSFViaHelper(SocialConnectHelper<?> helper, boolean value) {
        if (!value) {
            // disconnect
            helper.forceConnection(false);
        } else if (!helper.isAuthorized()) {
            helper.forceConnection(true);
        }
    }

    public static void setSocialFlag(Context context,
            SocialConnection connection, boolean value) {
        if (DEBUG)
            Log.d(TAG, "Configure "+connection + " -> " + value);
        // Facebook, Twitter and VKontakte are switched through their helpers. Any other constant,
        // here LiveJournal, only has its credential flag written, and writing false also removes
        // its stored login and avatar.
        sw: switch (connection) {
        case FACEBOOK:
            setSFViaHelper(getFacebookHelper(context), value);
            break sw;
        case TWITTER:
            setSFViaHelper(getTwitterHelper(context), value);
            break sw;
        case VKONTAKTE:
        	setSFViaHelper(getVKHelper(context), value);
        	break sw;
        default: {
            // just set flags in the prefs
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor e = settings.edit();
            saveLoginPwdValid(e, connection, value);
            e.commit();
            break sw;
        }
        }

        // Runs for every connection after the switch, so turning one off always leaves all of its
        // broadcast flags false.
        if (!value) {
            cleanBroadcastFlags(context, connection);
        }
    }

    /**
     * Uses the constant's default toString, i.e. its upper-case name, giving keys such as
     * "__settings_creds_LIVEJOURNAL". The broadcast and data keys use the lower-case form instead.
     */
    static String formLoginPwdPrefix(SocialConnection connection) {
        return "__settings_creds_" + connection;
    }

    
    public static boolean isLoginPwdValid(SharedPreferences settings, SocialConnection connection) {
        final String prefix = formLoginPwdPrefix(connection);
        // An absent key counts as not valid.
        return settings.getBoolean(prefix, false);
    }

    public static void saveLoginPwdValid(SharedPreferences.Editor e, SocialConnection connection, boolean value) {
        final String prefix = formLoginPwdPrefix(connection);
        e.putBoolean(prefix, value);
        // Clearing the flag also drops the stored login and avatar in the same editor, so all
        // three change together on the caller's commit.
        if (!value) {
            connection.removeData(e);
        }
    }

    /**
     * Checks if user's credentials are set
     * @return <tt>true</tt> if the connection is authorized
     */
    public static boolean isConnected(Context context,
            SocialConnection connection) {
        boolean authorized;
        // Facebook and VKontakte ask their helpers. Twitter and LiveJournal fall to the default
        // branch and read only the stored credential flag.
        switch (connection) {
        case FACEBOOK:
            authorized = getFacebookHelper(context).isAuthorized();
            break;
        case VKONTAKTE:
        	authorized = getVKHelper(context).isAuthorized();
        	break;
        default: {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            authorized = isLoginPwdValid(sp, connection);
        }
        }
        return authorized;
    }

    /**
     * Ensure that connection to a social resource has been succesfully
     * established
     * @return a <tt>Destroyable</tt> instance one must hold in order for callback to work properly or <tt>null</tt> if callback is executed synchronously
     */
    public static Destroyable ensureConnection(final Context context,
            final SocialConnection connection,
            final SocialConnectionCallback callback) {
        if (DEBUG)
            Log.d(TAG, "Start connection " + connection);
        // If already connected, the callback fires synchronously and null is returned. Otherwise
        // the returned helper or dialog must be held, and later destroyed, for the callback to
        // arrive.
        final boolean connected = isConnected(context, connection);
        Destroyable destroyable = null;
        if (connected) {
            if (DEBUG)
                Log.d(TAG, "Is connected.");
            callback.onResult(true);
        } else {
            sw:
            switch (connection) {
            case FACEBOOK:
                final FBConnectHelper fbHelper = getFacebookHelper(context);
                fbHelper.startConnect(new FBConnectListener() {

					@Override
					public void fbPartDone() {}

					@Override
					public void fbLogoutError(String error) {}

					@Override
					public void fbLogoutComplete() {}

					// Maps the Facebook outcome: authorized reports true, a non-empty error
					// message goes to onError, and anything else reports false.
					@Override
					public void fbConnectFinish(FacebookInfo info) {
						if (DEBUG)
				            Log.d(TAG, "Facebook result "+info.isAuthorized()+" / "+info.getErrorMessage());
				        if (info.isAuthorized()) {
				            callback.onResult(true);
				        } else if (!TextUtils.isEmpty(info.getErrorMessage())) {
				            callback.onError(info.getErrorMessage());
				        } else {
				            callback.onResult(false);
				        }
					}
                	
                });

                destroyable = fbHelper;
                break sw;

            case VKONTAKTE:
                final VKHelper vkHelper = getVKHelper(context);
                vkHelper.startConnect(new VKConnectListener() {
					
					@Override
					public void partDone() {
						
					}
					
					@Override
					public void logoutError(String error) {
						
					}
					
					@Override
					public void logoutComplete() {
						
					}
					
					@Override
					public void connectFinish(VKInfo info) {
						if (DEBUG)
				            Log.d(TAG, "VK result "+info.isAuthorized()+" / "+info.getErrorMessage());
						// On success, the helper's last info is stored to preferences before
						// reporting true. A "user_denied" error is reported as a plain false, like
						// a cancel, so no message is shown for it.
						if (info.isAuthorized()) {
							vkHelper.setupPreferences(vkHelper.getLastInfo());	
							callback.onResult(true);
						} else if (!TextUtils.isEmpty(info.getErrorMessage()) && !"user_denied".equals(info.getErrorMessage())) {
				            callback.onError(info.getErrorMessage());
						} else {
				            callback.onResult(false);
				        }
					}
				}
				);
                
                destroyable = vkHelper;
                break sw;
            case TWITTER:
                final TwitterHelper twiHelper = getTwitterHelper(context);
                // Twitter receives the caller's callback directly, so TwitterHelper decides how
                // its outcome is reported.
                twiHelper.startConnect(callback);
                destroyable = twiHelper;
                break sw;
            case LIVEJOURNAL:
            	// Shows a LiveJournal login dialog. Confirming only lets the dialog close; the
            	// result arrives later through onSuccess or onError, and cancelling reports false.
            	final LoginPwdSocialConnectionPreference preference = 
            			new LoginPwdSocialConnectionPreference(context, null, connection, 
            				new LoginPwdSocialConnectionPreference.IResultListener() {
        						@Override
        						public boolean onConfirm(LoginPwdSocialConnectionPreference d) {
        							// success
        							//let dialog to close itself
        							return true;
        						}
        						@Override
        						public boolean onCancel(LoginPwdSocialConnectionPreference d) {
        							callback.onResult(false);
        							//close dialog
        							return true;
        						}
        						@Override
        						public void onSuccess() {
        							callback.onResult(true);
        						}
        						@Override
        						public void onError(String message) {
        							callback.onError(message);
        						}
        					});
            	destroyable = preference;
            	preference.show();
                break sw;
            // Reached only by a constant not handled above.
            default:
                throw new IllegalArgumentException("Unsupported connection "
                        + connection);
            }
        }
        return destroyable;
    }

    public static void ensureDefaultValues(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final String k = "_social_defaults_set_";
        // The sentinel key makes this run once. The first call turns on the internal checkin and
        // status broadcast flags; later calls leave the user's choices untouched.
        if (!sp.getBoolean(k, false)) {
            final SharedPreferences.Editor e = sp.edit();
            e.putBoolean(k, true);
            for (String gartadorBroadcastKey: SocialConnection.GARTADOR_INTERNAL_BROADCAST_KEYS) {
                e.putBoolean(gartadorBroadcastKey, true);
            }
            e.commit();
        }
    }

    /**
     * Commits immediately; data.getConnection() must not be null, because it is used to pick the
     * keys.
     */
    public static void saveSocialData(final Context context, final SocialConnectionData data) {
        if (DEBUG) {
            Log.d(TAG, "Save data for "+data.getConnection()+" "+data.getLogin());
        }
        final SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        data.getConnection().saveData(data, e);
        e.commit();
    }
    
    public static void removeSocialData(final Context context, SocialConnection sc) {
        final SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        sc.removeData(e);
        e.commit();
    }
    
    /**
     * Creates checkbox toggle reactors
     */
    public static SocialFacade.SocialToggler createCheckboxToggler(Context context, SocialConnection connection, SocialGUIHelper socialGUIHelper) {
        // Helper-backed networks get SocialHelperToggler; LiveJournal gets the dialog-based
        // LoginPwdToggleReactor.
        final SocialFacade.SocialToggler toggler;
        sw: switch (connection) {
        case FACEBOOK:
        case TWITTER:
        case VKONTAKTE:
            toggler = new SocialHelperToggler(connection, context, socialGUIHelper);
            break sw;
        case LIVEJOURNAL:
            toggler = new LoginPwdToggleReactor(context, connection, socialGUIHelper);
            break sw;
        default:
            throw new IllegalArgumentException("Unsupported connection "+connection);
        }
        return toggler;
    }
    
    /**
     * Checkbox reactor for helper-backed networks. Checking starts ensureConnection with this
     * object as callback, and the button stays disabled until a result or error re-enables it.
     */
    static class SocialHelperToggler 
        implements SocialToggler, SocialConnectionCallback {
        CompoundButton button;
        final SocialConnection connection;
        private final Context context;
        private Destroyable destroyable;
        final SocialGUIHelper socialGUIHelper;
        SocialHelperToggler(SocialConnection connection, Context context, SocialGUIHelper socialGUIHelper) {
            this.context = context;
            this.connection = connection;
            this.socialGUIHelper = socialGUIHelper;
        }
        @Override
        public void onClick(View v) {
            // A click on the checkbox itself has already toggled it. A click on its surrounding
            // RelativeLayout row must toggle the contained social_checkbox by hand, so both paths
            // reach the same checked state.
            if (v instanceof CompoundButton) {
                button = (CompoundButton)v;
            } else if (v instanceof RelativeLayout) {
                button = (CompoundButton)v.findViewById(R.id.social_checkbox);
                button.toggle();
            }
            if (button.isChecked()) {
                button.setEnabled(false);
                destroyable = SocialFacade.ensureConnection(context, connection, this);
            } else {
                // Unchecking only updates the button; no disconnect is issued here.
                button.setChecked(false);
            }
        }
        @Override
        public void onResult(final boolean success) {
            // The update is posted through the button so it runs on the view's UI thread,
            // whichever thread delivers the result.
            button.post(new Runnable() {
                @Override
                public void run() {
                    button.setEnabled(true);
                    button.setChecked(success);
                    if (success && socialGUIHelper!=null) socialGUIHelper.onSocialConnection(connection);
                }
            });
        }
        @Override
        public void onError(final String message) {
            button.post(new Runnable() {
                @Override
                public void run() {
                    button.setEnabled(true);
                    // A failed attempt leaves the box unchecked and shows the message as a toast.
                    button.setChecked(false);
                    GUIUtils.showToast(context, message);
                }
            });
        }
        @Override
        public void destroy() {
            // Re-enables a button left disabled by an attempt in progress and drops the view
            // reference, then releases the pending helper or dialog.
            if (button != null) {
                button.setEnabled(true);
                button = null;
            }
            if (destroyable != null) {
                destroyable.destroy();
            }
        }
    }

    
    /**
     * Checkbox reactor for LiveJournal. Checking with no valid stored credentials unchecks and
     * disables the box and opens the login dialog, whose outcome then sets the box.
     */
    static class LoginPwdToggleReactor implements SocialToggler {
        private LoginPwdSocialConnectionPreference pref;
        private CompoundButton toggle;
        final SocialConnection mode;
        private final Context ctx;
        final SocialGUIHelper socialGUIHelper;
        LoginPwdToggleReactor(Context ctx, SocialConnection mode, SocialGUIHelper socialGUIHelper) {
            this.ctx = ctx;
            this.mode = mode;
            this.socialGUIHelper = socialGUIHelper;
        }
        
        @Override
        public void onClick(View v) {
            // The clicked view must be a CompoundButton; unlike SocialHelperToggler, a row layout
            // is not accepted.
            toggle = (CompoundButton)v;
            accountIsValid(
                    toggle, 
                    new LoginPwdSocialConnectionPreference.IResultListener(){
    
                        @Override
                        public boolean onConfirm(LoginPwdSocialConnectionPreference d) {
                            // success
                            //let dialog to close itself
                            return true;
                        }
    
                        @Override
                        public boolean onCancel(LoginPwdSocialConnectionPreference d) {
                            // Cancelling re-enables the box and leaves it unchecked; returning
                            // true lets the dialog close.
                            toggle.post(new Runnable() {
                                @Override
                                public void run() {
                                    toggle.setEnabled(true);
                                    toggle.setChecked(false);
                                }
                            });
                            //close dialog
                            return true;
                        }
    
                        @Override
                        public void onSuccess() {
                            // Success notifies the GUI helper first, then re-enables and checks
                            // the box.
                            toggle.post(new Runnable(){
    
                                @Override
                                public void run() {
                                    if (socialGUIHelper!=null) socialGUIHelper.onSocialConnection(mode);
                                    toggle.setEnabled(true);
                                    toggle.setChecked(true);
                                }});
                        }
    
                        @Override
                        public void onError(String message) {
                            // The toast is shown at once on the calling thread and only the
                            // re-enable is posted; the box stays unchecked, as accountIsValid left
                            // it.
                            GUIUtils.showToast(ctx, message);
                            toggle.post(new Runnable(){
                                @Override
                                public void run() {
                                    toggle.setEnabled(true);
                                }});
                        }
    
                    });
        }
        
        private boolean accountIsValid(CompoundButton checkbox, LoginPwdSocialConnectionPreference.IResultListener reactor) {
            // here is the place where we analyze checkbox's value and if we need
            // to show up credentials-only dialog
            final boolean loginPwdValid;
            // If the box was just checked, the stored credential flag decides; with valid
            // credentials the box simply stays checked. An unchecked box needs no credentials and
            // counts as valid.
            if (checkbox.isChecked()) {
                loginPwdValid = isLoginPwdValid(PreferenceManager.getDefaultSharedPreferences(ctx), mode);
                if (!loginPwdValid) {
                    // display dialog and set box state based outcome of user's
                    // activity
                    checkbox.setChecked(false);
                    checkbox.setEnabled(false);
                    pref = new LoginPwdSocialConnectionPreference(ctx, null, mode, reactor);
                    pref.show();
                }
            } else {
                loginPwdValid = true;
            }
            return loginPwdValid;
        }
        @Override
        public void destroy() {
            if (toggle != null) {
                toggle.setEnabled(true);
                toggle = null;
            }
            // Releases the login dialog, if one was opened.
            if (pref != null) {
                pref.destroy();
            }
        }
    }
    

    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private SocialFacade() {
    }

}
