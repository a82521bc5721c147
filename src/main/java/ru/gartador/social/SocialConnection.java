/*
 * Enumerates the four supported social networks. Each constant carries the string resource ids for
 * its settings section and the broadcast preference keys for that network, built as
 * "tell_<lowercase name>_<type>". A static initializer regroups those keys by broadcast type, with
 * a network-independent "gartador" key in slot zero, so getBroadcastFlagsKeys can return every key
 * for one type. saveData, readData and removeData keep a network's login and avatar URL in
 * SharedPreferences under "slogin_" and "savatar_" keys, suffixed with the same lowercase name.
 */
package ru.gartador.social;

import android.content.SharedPreferences;

import ru.gartador.R;
import ru.gartador.data.SocialConnectionData;

public enum SocialConnection {
	FACEBOOK(R.string.settings_section_facebook, R.string.settings_facebook_creds, R.string.settings_facebook_creds_summary, R.string.settings_facebook_logout),
	TWITTER(R.string.settings_section_twitter, R.string.settings_twitter_creds, R.string.settings_twitter_creds_summary, R.string.settings_twitter_logout),
	VKONTAKTE(R.string.settings_section_vkontakte, R.string.settings_vkontakte_creds, R.string.settings_vkontakte_creds_summary, R.string.settings_vkontakte_logout),
	LIVEJOURNAL(R.string.settings_section_livejournal, 
			R.string.settings_livejournal_creds, 
			R.string.settings_livejournal_creds_summary, 
			R.string.settings_livejournal_logout
			);

	/**
	 * Broadcast type names. The order of ALL fixes each type's index in every constant's
	 * broadcastKeys: 0 checkin, 1 comment, 2 status, 3 photo, 4 import.
	 */
	public static final class SocialBroadcast {
		private SocialBroadcast() {
		}

		public static final String CHECKIN = "checkin";
		public static final String COMMENT = "comment";
		public static final String IMPORT = "import";
		public static final String PHOTO = "photo";
		public static final String STATUS = "status";

		final static String[] ALL = { CHECKIN, COMMENT, STATUS, PHOTO, IMPORT };

	}

	/**
	 * Each per-type array has slot 0 for the internal key and one slot per constant at
	 * ordinal()+1. For checkin this gives tell_gartador_checkin, tell_facebook_checkin,
	 * tell_twitter_checkin, tell_vkontakte_checkin, tell_livejournal_checkin.
	 */
	private static final String[] CHECKIN_BROADCAST_KEYS = new String[values().length + 1];
	private static final String[] STATUS_BROADCAST_KEYS = new String[values().length + 1];
	private static final String[] PHOTO_BROADCAST_KEYS = new String[values().length + 1];
	private static final String[] IMPORT_BROADCAST_KEYS = new String[values().length + 1];
	public static final String[] GARTADOR_INTERNAL_BROADCAST_KEYS;
	/**
	 * Runs after the enum constants are built, so values() and each constant's broadcastKeys are
	 * ready. The indexes 0, 2, 3 and 4 used below must match the positions of checkin, status,
	 * photo and import in SocialBroadcast.ALL.
	 */
	static
	{
		CHECKIN_BROADCAST_KEYS[0] = generateBroadcastKey("gartador",SocialBroadcast.CHECKIN);
		for (SocialConnection sc:values()) {
			CHECKIN_BROADCAST_KEYS[sc.ordinal()+1] = sc.broadcastKeys[0];
		}
		
		STATUS_BROADCAST_KEYS[0] = generateBroadcastKey("gartador",SocialBroadcast.STATUS);
		for (SocialConnection sc:values()) {
			STATUS_BROADCAST_KEYS[sc.ordinal()+1] = sc.broadcastKeys[2];
		}
		
		PHOTO_BROADCAST_KEYS[0] = generateBroadcastKey("gartador",SocialBroadcast.PHOTO);
		for (SocialConnection sc:values()) {
			PHOTO_BROADCAST_KEYS[sc.ordinal()+1] = sc.broadcastKeys[3];
		}
		
		// Import uses the "contacts" prefix, giving "tell_contacts_import", rather than
		// "gartador".
		IMPORT_BROADCAST_KEYS[0] = generateBroadcastKey("contacts", SocialBroadcast.IMPORT);
		for (SocialConnection sc:values()) {
			IMPORT_BROADCAST_KEYS[sc.ordinal()+1] = sc.broadcastKeys[4];
		}
		// Only the internal checkin and status keys are listed here, and
		// SocialFacade.ensureDefaultValues switches exactly these on.
		GARTADOR_INTERNAL_BROADCAST_KEYS = new String[] {
			CHECKIN_BROADCAST_KEYS[0],
			STATUS_BROADCAST_KEYS[0]
		};
	}
	private static String generateBroadcastKey(String prefix, String type) {
		return "tell_"+prefix+'_'+type;
	}

	private final int preferenceTitleId;
	private final int preferenceSummaryId;
	private final int preferenceTitleIdLogout;
	private final String[] broadcastKeys;
	private final int sectionCaption;

	SocialConnection(
			int sectionCaption,
			int preferenceTitleId, 
			int preferenceSummaryId,
			int preferenceTitleIdLogout
			)
	{
		this.sectionCaption = sectionCaption;
		this.preferenceTitleId = preferenceTitleId;
		this.preferenceSummaryId = preferenceSummaryId;
		this.preferenceTitleIdLogout = preferenceTitleIdLogout;
		// Builds one key per broadcast type from the constant's lowercase name; for example,
		// TWITTER with status gives tell_twitter_status.
		final String[] keys = new String[SocialBroadcast.ALL.length];
		final String prefix = toString().toLowerCase();
		for (int i=0; i<SocialBroadcast.ALL.length; i++) {
			keys[i] = generateBroadcastKey(prefix, SocialBroadcast.ALL[i]);
		}
		this.broadcastKeys = keys;
	}

	public int getPreferenceTitleId() {
		return preferenceTitleId;
	}

	public int getPreferenceSummaryId() {
		return preferenceSummaryId;
	}

	public int getPreferenceTitleIdLogout() {
		return preferenceTitleIdLogout;
	}

	public String[] getBroadcastKeys()
	{
		return broadcastKeys;
	}

	public int getSectionCaption() {
		return sectionCaption;
	}
	
	/**
	 * Maps a broadcast type to its grouped key array. Comment, null or any other string yields
	 * null, because no grouped array exists for them.
	 */
	public static String[] getBroadcastFlagsKeys(String broadcast) {
		return SocialBroadcast.CHECKIN.equals(broadcast) ? CHECKIN_BROADCAST_KEYS
				: (SocialBroadcast.STATUS.equals(broadcast) ? STATUS_BROADCAST_KEYS
						: (SocialBroadcast.PHOTO.equals(broadcast) ? PHOTO_BROADCAST_KEYS : (SocialBroadcast.IMPORT.equals(broadcast)? IMPORT_BROADCAST_KEYS : null)));
	}
	
    /**
     * Writes login and avatar URL into the caller's editor without committing; the caller decides
     * when to commit.
     */
    void saveData(final SocialConnectionData data, final SharedPreferences.Editor e) {
        String p = toString().toLowerCase();
        e.putString("slogin_" + p, data.getLogin()) //
                .putString("savatar_" + p, data.getAvatarUrl());
	}

    /**
     * Returns a new data object bound to this constant; fields that were never saved come back as
     * null.
     */
    SocialConnectionData readData(final SharedPreferences pref) {
        final String p = toString().toLowerCase();
        final SocialConnectionData data = new SocialConnectionData();
        data.setConnection(this);

        data.setAvatarUrl(pref.getString("savatar_" + p, null));
        data.setLogin(pref.getString("slogin_" + p, null));
        return data;
    }

	/**
	 * Removes both stored fields through the caller's editor without committing.
	 */
	void removeData(final SharedPreferences.Editor e) {
        final String p = toString().toLowerCase();
        e.remove("savatar_" + p) //
                .remove("slogin_" + p);
	}

}
