/*
 * Reads the "album_id" field as a long and returns it, boxed, as the model.
 */
package ru.gartador.response.parser.context;

import android.text.TextUtils;

import ru.gartador.response.parser.ParserContext;

public class UserAlbumContext extends ParserContext {
	
	/**
	 * Stays -1 when the field is absent, null or empty, because TextUtils.isEmpty rejects both of
	 * the last two before parsing.
	 */
	private long albumId = -1L;
	
	public UserAlbumContext() {
		defineSimpleResultHandler(new SimpleResultHandler() {
			@Override
			public void handleValue(String name, String value) {
				if ("album_id".equals(name) && !TextUtils.isEmpty(value)) {
					albumId = Long.parseLong(value);
				}
			}
		});
	}
	
	@Override
	public Long getModel() {
		return albumId;
	}

}
