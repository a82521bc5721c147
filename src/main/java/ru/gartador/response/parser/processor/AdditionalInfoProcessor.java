/*
 * Collects account changes from a response element: a new e-mail, a new phone and a forced
 * sign-out flag with its message. processValue stores each value as it arrives, and syncData,
 * which must run afterwards, passes the identifiers, the same-response flag and any sign-out
 * request to the context.
 */
package ru.gartador.response.parser.processor;

import android.text.TextUtils;

import ru.gartador.response.parser.context.AuthInfoContext;

public class AdditionalInfoProcessor extends ElementProcessor {

	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public AdditionalInfoProcessor createProcessor() {
			return new AdditionalInfoProcessor();
		}
	};
	
	// [0] - new e-mail, [1] - new phone
	private String[] data = new String[2];
	private boolean forceLogout;
	private String forceLogoutMessage;
	
	@Override
	public boolean processValue(String name, String value) {
		boolean processed = true;
		if ("new_email".equals(name)) {
			data[0] = value;
		} else if ("new_phone".equals(name)) {
			data[1] = value;
		} else if ("force_signout".equals(name)) {
			forceLogout = parseBoolean(value);
		} else if ("force_signout_message".equals(name)) {
			forceLogoutMessage = value;
		} else {
			// Returning false reports to the caller that the name is not one of these four.
			processed = false;
		}
		return processed;
	}

	@Override
	public void syncData() {
		context.defineNewIdentifiers(data);
		// Only an AuthInfoContext receives the flag, and it is true only when a non-empty new
		// e-mail was stored.
		if (context instanceof AuthInfoContext) {
			((AuthInfoContext) context).setSameResponse(!TextUtils.isEmpty(data[0]));
		}
		
		// forceLogout stays false unless force_signout parsed as true, so a message alone never
		// triggers sign-out.
		if (forceLogout) {
			context.forceLogout(forceLogoutMessage);
		}
	}

}
