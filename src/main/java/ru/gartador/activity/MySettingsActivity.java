/*
 * Preference screen built from the app preferences resource plus one category per social
 * connection that has a preference type. It also opens notification settings and pushes changes of
 * the position update interval to the location service. The location support is bound and the
 * change listener registered in onStart, and both are undone in onStop, where open social dialogs
 * are also dismissed.
 */
package ru.gartador.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.social.LoginPwdSocialConnectionPreference;
import ru.gartador.social.SocialConnection;
import ru.gartador.social.SocialPreference;
import ru.gartador.social.facebook.FBConnectPreference;
import ru.gartador.social.twitter.TwitterPreference;
import ru.gartador.social.vkontakte.VkontaktePreference;
import ru.gartador.utils.FlurryHelper;
import ru.gartador.utils.LocationMethodsSupport;

/**
 * Application settings, including a section per social connection.
 */
public class MySettingsActivity extends PreferenceActivity 
		implements SharedPreferences.OnSharedPreferenceChangeListener
{

	static final String TAG  = "SettingsA";
	static final boolean DEBUG = Constants.DEBUG_GUI;
	
	private static final SocialConnection[] CONNECTIONS = SocialConnection.values();
	/**
	 * Both arrays are indexed by connection ordinal. A connection without an assigned title keeps
	 * 0 here.
	 */
	private static final int[] SOCIAL_SECTIONS = new int[CONNECTIONS.length];
	private static final String[] SOCIAL_PREFS_KEYS = new String[CONNECTIONS.length];
	
	private LocationMethodsSupport locationMethodsSupport;
	private ListPreference updatePositionPeriodPreference;
	private SocialPreference[] socialPreferences = new SocialPreference[CONNECTIONS.length];
	
	static{
		SOCIAL_SECTIONS[SocialConnection.FACEBOOK.ordinal()] = R.string.settings_section_facebook;
		SOCIAL_SECTIONS[SocialConnection.TWITTER.ordinal()] = R.string.settings_section_twitter;
		SOCIAL_SECTIONS[SocialConnection.VKONTAKTE.ordinal()] = R.string.settings_section_vkontakte;
		SOCIAL_SECTIONS[SocialConnection.LIVEJOURNAL.ordinal()] = R.string.settings_section_livejournal;
		for(SocialConnection connection : CONNECTIONS){
			// Each social preference is stored under "upref_" followed by the connection's
			// toString text.
			SOCIAL_PREFS_KEYS[connection.ordinal()] = "upref_" + connection.toString();
		}
		
	}
	
	/**
	 * Returns null for connections with no case in the switch; onCreate then adds no category for
	 * them.
	 */
	private static SocialPreference createSocialPreference(SocialConnection connection, Context context){
		SocialPreference p = null;
		switch(connection){
			case FACEBOOK: p = new FBConnectPreference(context, null); break;
			case TWITTER: p = new TwitterPreference(context, null); break;
			case VKONTAKTE:	p = new VkontaktePreference(context, null); break;
			case LIVEJOURNAL: p = new LoginPwdSocialConnectionPreference(context, null, SocialConnection.LIVEJOURNAL, null); break;
		}
		if(p != null){
			p.setKey(SOCIAL_PREFS_KEYS[connection.ordinal()]);
		}
		return p;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.app_preferences);
		final PreferenceScreen screen = getPreferenceScreen();
		// Looping over SOCIAL_SECTIONS walks every connection, because values() lists them in
		// ordinal order, so CONNECTIONS[i] has ordinal i.
		for(int i = 0; i < SOCIAL_SECTIONS.length; i++){
			final SocialConnection connection = CONNECTIONS[i];
			final SocialPreference p = createSocialPreference(connection, this);
			if(p != null){
				final PreferenceCategory category = new PreferenceCategory(this);
				// The category is attached to the screen before the preference is added to it,
				// since a PreferenceCategory needs its preference manager to accept children.
				screen.addPreference(category);
				category.setTitle(SOCIAL_SECTIONS[i]);
				socialPreferences[connection.ordinal()] = p;				
				category.addPreference(p);
			}
		}												
		
		updatePositionPeriodPreference = (ListPreference)findPreference("pos_update_interval");
		setListSummary(updatePositionPeriodPreference);
		
		
		final Preference notifPref = findPreference("_notification_key_");
		notifPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
		{
      @Override
      public boolean onPreferenceClick(Preference preference) 
      {
        MySettingsActivity.this.startActivity(Gartador.notificationSettingsIntent(MySettingsActivity.this.getBaseContext()));
        return true;
      }
		});
    
		locationMethodsSupport = new LocationMethodsSupport(this);
		FlurryHelper.onEvent("M:Settings");
	}

	
	/**
	 * Shows the label of the selected entry as the summary and returns the raw stored value.
	 * onSharedPreferenceChanged relies on that value.
	 */
	private static String setListSummary(ListPreference lp) {
		String value = null;
		if (lp != null)
		{
			value = lp.getValue();
			// Set the summary text
			int index = lp.findIndexOfValue(value);

			lp.setSummary(lp.getEntries()[index]);
		}
		return value;
	}
		
	@Override
	protected void onStart(){
		super.onStart();
		locationMethodsSupport.bind();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onStop(){
		super.onStop();
		for(SocialPreference sp : socialPreferences){
			if(sp != null) sp.dismissDialogs();
		}
		locationMethodsSupport.unbind();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key)
	{
		if("pos_update_interval".equals(key) && updatePositionPeriodPreference != null){
			if(DEBUG) Log.d(TAG, "Position update period changed");
			// The stored value is in minutes and is converted to milliseconds; for example "15"
			// gives 15 * 60 * 1000 = 900000.
			locationMethodsSupport.updatePeriod(Long.parseLong(setListSummary(updatePositionPeriodPreference)) * 60 * 1000l);
		}
		
	}	
	
}
