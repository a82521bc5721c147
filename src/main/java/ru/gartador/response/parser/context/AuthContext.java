/*
 * Parses a login reply into a SessionInfo, a set of flags for linked social networks, help-screen
 * settings and a PersonData. Session and social keys are handled here, and every other key goes to
 * a UserProcessor. processResults flushes that processor and then copies the user's name, id,
 * gender and friends count into the session, stamped with the current time. Callers set the
 * resolver, identifier and password through the setters.
 */
package ru.gartador.response.parser.context;

import android.net.Uri;

import ru.gartador.data.PersonData;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.analyze.AuthAnalyzer;
import ru.gartador.response.parser.processor.UserProcessor;
import ru.gartador.service.auth.SessionInfo;
import ru.gartador.social.SocialConnection;

public class AuthContext extends ParserContext {
	public static final String
		RESOLVER = "resolver",
		IDENTIFIER = "id",
		AUTHORITY = "auth";

	/**
	 * Cached enum values; their count sizes connections, and ordinals index into it.
	 */
	static final SocialConnection[] SC_VALUES = SocialConnection.values();

	private static final AuthAnalyzer ANALYZER = new AuthAnalyzer();

	/**
	 * Package-visible so that code in the same package can reach the session directly.
	 */
	SessionInfo sessionInfo = new SessionInfo();
	private PersonData userData;
	UserProcessor user = new UserProcessor();
	/**
	 * One flag per SocialConnection; every entry is false until its has_* key arrives.
	 */
	boolean[] connections = new boolean[SC_VALUES.length];
	private String helpUrl = null;
	private boolean helpForceAppearance = false;

	public AuthContext() {

		user.setContext(this);
		defineSimpleResultHandler(new SimpleResultHandler() {
			@Override
			public void handleValue(String key, String text) {
				if ("skey".equals(key))
					sessionInfo.setKey(text);
				else if ("has_twitter".equals(key))
					hasConnection(SocialConnection.TWITTER, text);
				else if ("has_facebook".equals(key))
					hasConnection(SocialConnection.FACEBOOK, text);
				else if ("has_livejournal".equals(key))
					hasConnection(SocialConnection.LIVEJOURNAL, text);
				else if ("has_vkontakte".equals(key))
					hasConnection(SocialConnection.VKONTAKTE, text);
				else if ("help_url".equals(key))
					helpUrl = text;
				else if ("help_force_appearance".equals(key)) {
					// A blank value leaves the flag false; any integer above zero sets it, so "2"
					// gives true and "0" gives false. Non-numeric text makes Integer.parseInt
					// throw.
					if (text.trim().length() > 0)
						helpForceAppearance = Integer.parseInt(text) > 0;
				} else
					user.processValue(key, text);
			}

		});
	}

	@Override
	public void postData(Object data) {
		// Only PersonData is kept here; any other posted object goes to the base class.
		if (data instanceof PersonData)
			userData = (PersonData) data;
		else
			super.postData(data);
	}

	@Override
	public PersonData getModel() {
		return userData;
	}

	/*
	 * package
	 */
	void hasConnection(SocialConnection c, String value) {
		// Only the exact string "1" sets the flag; "0", "true" or null all give false.
		connections[c.ordinal()] = "1".equals(value);
	}

	public PersonData getUserData() {
		return userData;
	}

	public void setResolver(String resolver) {
		sessionInfo.setResolverType(resolver);
	}

	public void setPassword(String pswd) {
		// The password is stored as the session's authority.
		sessionInfo.setAuthority(pswd);
	}

	public void setIdentifier(String uid) {
		sessionInfo.setIdentifer(uid);
	}

	@Override
	public Uri processResults() {
		// Runs first so the user data is in place before its fields are read below; userData must
		// be non-null by this point.
		user.syncData();

		sessionInfo.setName(getUserData().getFullName());
		// The timestamp is the moment the results are processed, in epoch milliseconds.
		sessionInfo.setTimestamp(System.currentTimeMillis());
		sessionInfo.setUserId(getUserData().getId());
		sessionInfo.setGender(getUserData().getGender());
		sessionInfo.setFriendsCount(getUserData().getFriendsCount());
		return super.processResults();
	}

	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	public boolean[] getConnections() {
		// Returns the live array, so changes made by callers show up in this context.
		return connections;
	}

	public String getHelpUrl() {
		return helpUrl;
	}

	public boolean getHelpForceAppearance() {
		return helpForceAppearance;
	}

	@Override
	protected <T extends ParserContext> ContextAnalyzer<T> getAnalyzer() {
		// Same raw-type cast as the other contexts: AuthAnalyzer is typed to this class while the
		// method is generic.
		return (ContextAnalyzer<T>) (ContextAnalyzer) ANALYZER;
	}

	@Override
	public void destroy() {
		super.destroy();
		user.setContext(null);
		// After this, processResults would fail on the null processor, so destroy must come last.
		user = null;
	}
}
