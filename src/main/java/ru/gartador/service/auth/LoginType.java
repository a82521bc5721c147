/*
 * Maps each stored resolver name to the builder that repeats that kind of login. AuthManager looks
 * the name up with byName and calls createLoginRequestBuilder on the result.
 */
package ru.gartador.service.auth;

import android.content.Context;

import ru.gartador.request.builder.FacebookLoginRequestBuilder;
import ru.gartador.request.builder.LoginRequestBuilder;
import ru.gartador.request.builder.SimpleLoginRequestBuilder;
import ru.gartador.request.builder.VKLoginRequestBuilder;
import ru.gartador.utils.RequestPerformer;

/**
 * Enumeration of supported authentication types.
 */
public enum LoginType {

	GARTADOR {
		@Override
		LoginRequestBuilder createLoginRequestBuilder(Context context, RequestPerformer<?> requestPerformer) {
			return new SimpleLoginRequestBuilder(context, requestPerformer);
		}
	},

	FACEBOOK {
		@Override
		LoginRequestBuilder createLoginRequestBuilder(Context context, RequestPerformer<?> requestPerformer) {
			return new FacebookLoginRequestBuilder(context, requestPerformer);
		}
	},

	VKONTAKTE {
		@Override
		LoginRequestBuilder createLoginRequestBuilder(Context context, RequestPerformer<?> requestPerformer) {
			return new VKLoginRequestBuilder(context, requestPerformer);
		}
	};

	/**
	 * Exact, case-sensitive match on the constant name; any other string, including null, gives
	 * null.
	 */
	public static final LoginType byName(String name) {
		return (GARTADOR.name().equals(name)) ? GARTADOR : //
				(FACEBOOK.name().equals(name)) ? FACEBOOK : //
						(VKONTAKTE.name().equals(name)) ? VKONTAKTE : null;
	}

	/**
	 * Queries the provider on each call; an emptied session row has a null resolver, which yields
	 * null.
	 */
	public static final LoginType getCurrentLoginType(Context context) {
		final String type = SessionInfo.query(context).resolverType;
		return LoginType.byName(type);
	}

	abstract LoginRequestBuilder createLoginRequestBuilder(Context context, RequestPerformer<?> requestPerformer);
}
