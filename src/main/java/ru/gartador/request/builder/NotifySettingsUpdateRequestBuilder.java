/*
 * Builds a SET_NOTIFY_SETTINGS request with two caller-formatted strings, "email_ids" and
 * "push_ids". The builder passes them through without parsing or checking, so the caller decides
 * their format and whether they may be empty.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class NotifySettingsUpdateRequestBuilder extends RequestBuilder {

	public NotifySettingsUpdateRequestBuilder(Context context,
			RequestPerformer<?> support) {
		super(context, support);
	}


	@Override
	public Operation getOperation() {
		return Operation.SET_NOTIFY_SETTINGS;
	}

	public NotifySettingsUpdateRequestBuilder setCheckedEmails(String emails){
		addSimpleParameter("email_ids", emails);
		return this;
	}

	public NotifySettingsUpdateRequestBuilder setCheckedPushes(String pushes){
		addSimpleParameter("push_ids", pushes);
		return this;
	}
}
