package ru.gartador.data;

import android.content.Context;

import ru.gartador.R;

/**
 * Lists the visibility states, each with its API string and two string resources. parse matches
 * the API string case-insensitively and throws NumberFormatException when nothing matches. The
 * display labels are loaded from the first Context given and are then cached, indexed by ordinal.
 */
public enum Visibility {
	VISIBLE("visible", R.string.map_infoview_visibility_title_visible,
			R.string.map_infoview_visibility_value_visible),
	FRIENDS("friends", R.string.map_infoview_visibility_title_friends,
			R.string.map_infoview_visibility_value_friends),
	HIDDEN("hidden", R.string.map_infoview_visibility_title_hidden,
			R.string.map_infoview_visibility_value_hidden);
	private final String apiValue;
	private final int messageTitleId;
	private final int messageValueId;
	/**
	 * Filled once, on the first call to ensureGuiValues, and never reloaded afterwards.
	 */
	private static CharSequence[] msgValues = null;
	private Visibility(String apiValue, int messageTitleId, int messageValueId) {
		this.apiValue = apiValue;
		this.messageTitleId = messageTitleId;
		this.messageValueId = messageValueId;
	}
	
	public int getMessageTitleId() {
		return messageTitleId;
	}

	public int getMessageValueId() {
		return messageValueId;
	}

	public String getApiValue() {
		return apiValue;
	}

	public static Visibility parse(String string) {
		for (Visibility rel : values()) {
			if (rel.getApiValue().equalsIgnoreCase(string)) {
				return rel;
			}
		}
		throw new NumberFormatException("Visibility status ["+string+"] cannot be resolved to a value.");
	}
	
	public static CharSequence[] getGuiValues(Context ctx) {
		ensureGuiValues(ctx);
		// A copy is returned so that callers cannot change the shared cache.
		return msgValues.clone();
	}
	
	public CharSequence getGuiValue(Context ctx) {
		ensureGuiValues(ctx);
		// Ordinal indexing works because the cache is built in values() order.
		return msgValues[ordinal()];
	}

	private static void ensureGuiValues(Context ctx) {
		if (msgValues == null) {
			msgValues = new CharSequence[values().length];
			Visibility[] v = values();
			for (int i = v.length - 1; i >= 0; i--) {
				msgValues[i] = ctx.getString(v[i].messageValueId);
			}
		}
	}
}
