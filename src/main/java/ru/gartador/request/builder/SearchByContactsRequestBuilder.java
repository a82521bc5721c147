/*
 * Builds a contact-based search request that carries a single q parameter and its own operation.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class SearchByContactsRequestBuilder extends RequestBuilder {
	public SearchByContactsRequestBuilder(Context ctx,
			RequestPerformer<?> performer) {
		super(ctx, performer);
	}

	public SearchByContactsRequestBuilder addQuery(String query) {
		// The query is not checked here, unlike the other query setters, so a null or empty value
		// is passed on as it is.
		addSimpleParameter("q", query);
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.SEARCH_BY_CONTACTS;
	}
}
