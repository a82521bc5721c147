/*
 * Keeps the album_avatar value from the server reply and returns it as the model; the model stays
 * null if that key never arrives.
 */
package ru.gartador.response.parser.context;

import java.io.Serializable;

import ru.gartador.response.parser.ParserContext;

public class AddUserPhotoContext extends ParserContext {
	private String url = null;

	public AddUserPhotoContext() {
		defineSimpleResultHandler(new SimpleResultHandler() {

			@Override
			public void handleValue(String key, String text) {
				// Any other key is ignored, and a later album_avatar value overwrites an earlier
				// one.
				if ("album_avatar".equals(key))
					url = text;
			}
		});
	}

	@Override
	public Serializable getModel() {
		return url;
	}

}
