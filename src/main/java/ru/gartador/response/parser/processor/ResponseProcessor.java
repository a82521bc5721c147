/*
 * Reads the response envelope: error code, message, the id attribute and the readable-error flag,
 * which syncData passes to the context through defineResponse. Extra values such as the user
 * address, the coupon flag and the social count texts are forwarded directly to the context. This
 * happens only when the value is non-empty and the context is of the matching type. The nested
 * AuthInfoMailProcessor reads an email block and reports it to an AuthInfoContext.
 */
package ru.gartador.response.parser.processor;

import android.text.TextUtils;

import ru.gartador.response.parser.context.AuthInfoContext;
import ru.gartador.response.parser.context.ContactsContext;
import ru.gartador.response.parser.context.ListResultContext;
import ru.gartador.utils.AppUtils;

public class ResponseProcessor extends ElementProcessor {

	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public ElementProcessor createProcessor() {
			return new ResponseProcessor();
		}
	};

	/**
	 * Collects value, confirmed and unconfirmed for one email entry; any other name returns false.
	 */
	public static final class AuthInfoMailProcessor extends ElementProcessor {
		public static final Descriptor DESCRIPTOR = new Descriptor() {
			@Override
			public ElementProcessor createProcessor() {
				return new AuthInfoMailProcessor();
			}
		};

		@Override
		public boolean processValue(String name, String value) {
			boolean ok = true;
			if ("value".equals(name)) {
				this.value = value;
			} else if ("confirmed".equals(name)) {
				this.confirmed = parseBoolean(value);
			} else if ("unconfirmed".equals(name)) {
				this.unconfirmed = value;
			} else {
				ok = false;
			}
			return ok;
		}

		@Override
		public void syncData() {
			// Under any other context the collected fields are dropped without notice.
			if (context instanceof AuthInfoContext) {
				((AuthInfoContext) context).setEmailConfirmed(value, confirmed);
				((AuthInfoContext) context).setUnconfirmed(unconfirmed);
			}
		}

		private String unconfirmed;
		private String value;
		private boolean confirmed;
	}

	@Override
	protected boolean ignoreAttributes() {
		return false;
	}

	@Override
	protected boolean processAttribute(String name, String value) {
		boolean ok = false;
		// id is the only attribute read, and it is parsed with Integer.parseInt, which throws on
		// non-numeric input.
		if ("id".equals(name)) {
			id = Integer.parseInt(value);
			ok = false;
		} else {
			ok = true;
		}
		return ok;
	}

	@Override
	public boolean processValue(String name, String value) {
		boolean ok = true;

		if ("error_code".equals(name)) {
			// Integer.parseInt throws NumberFormatException on a non-numeric code.
			errorCode = Integer.parseInt(value);
		} else if ("error_string".equals(name)) {
			// error_string and msg both write message, so whichever arrives later is kept.
			message = value;
		} else if ("msg".equals(name)) {
			message = value;
		} else if ("error_show".equals(name)) {
			// Only the exact string "1" sets the flag; "true" or "01" give false.
			readableError = "1".equals(value);
		} else if ("user_address".equals(name)) {
			// These context-specific keys still return true when the value is empty or the context
			// has another type, so they count as handled even when nothing is stored.
			if (!TextUtils.isEmpty(value)
					&& context instanceof ListResultContext.ExtendedPlacesListContext) {
				ListResultContext.ExtendedPlacesListContext ex = (ListResultContext.ExtendedPlacesListContext) context;
				ex.setUserAddress(value);
			}
		} else if ("offer_show".equals(name)) {
			if (!TextUtils.isEmpty(value)
					&& context instanceof ListResultContext.ExtendedPlacesListContext) {
				((ListResultContext.ExtendedPlacesListContext) context)
						.setShowCouponBtn(AppUtils.parseInt(value));
			}
		} else if ("facebook_count_text".equals(name)) {
			if (!TextUtils.isEmpty(value)
					&& context instanceof ContactsContext) {
				((ContactsContext) context).setFacebookCountText(value);
			}
		} else if ("vkontakte_count_text".equals(name)) {
			if (!TextUtils.isEmpty(value)
					&& context instanceof ContactsContext) {
				((ContactsContext) context).setVkontakteCountText(value);
			}
		} else if ("twitter_count_text".equals(name)) {
			if (!TextUtils.isEmpty(value)
					&& context instanceof ContactsContext) {
				((ContactsContext) context).setTwitterCountText(value);
			}
		} else if ("address_book_count_text".equals(name)) {
			if (!TextUtils.isEmpty(value)
					&& context instanceof ContactsContext) {
				((ContactsContext) context).setAddressBookCountText(value);
			}
		} else if ("search_hint".equals(name)) {
			if (!TextUtils.isEmpty(value)
					&& context instanceof ContactsContext) {
				((ContactsContext) context).setSearchHint(value);
			}
		} else {
			ok = false;
		}

		return ok;
	}

	private int errorCode;
	private String message;

	private int id;

	private boolean readableError;

	@Override
	public void syncData() {
		// Fields never seen keep their defaults: 0 for errorCode and id, null for message and
		// false for readableError.
		context.defineResponse(errorCode, message, id, readableError);
	}
}
