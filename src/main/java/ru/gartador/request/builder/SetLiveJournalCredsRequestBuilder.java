/*
 * Builds the request that stores LiveJournal credentials: setCredentials adds the login and
 * password as simple parameters, and getOperation tags the request as SET_LIVE_JOURNAL_CREDS.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class SetLiveJournalCredsRequestBuilder extends RequestBuilder {
	public SetLiveJournalCredsRequestBuilder(Context context,
			RequestPerformer<?> preformer) {
		super(context, preformer);
	}
	
	@Override
	public Operation getOperation() {
		return Operation.SET_LIVE_JOURNAL_CREDS;
	}

    /**
     * Both values are checked before either is added, so a null in either one leaves the builder
     * unchanged; empty strings are accepted.
     */
    public SetLiveJournalCredsRequestBuilder setCredentials(String login, String password) {
        if (login == null) {
            throw new IllegalArgumentException("Login is required.");
        }
        if (password == null) {
            throw new IllegalArgumentException("Password is required.");
        }

        addSimpleParameter("login", login);
        addSimpleParameter("pwd", password);

        return this;
    }
}
