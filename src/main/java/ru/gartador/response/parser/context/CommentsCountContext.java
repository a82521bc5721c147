/*
 * Reads comments_count from the reply and returns it as the model, or 0 if the key is absent.
 */
package ru.gartador.response.parser.context;

import ru.gartador.response.parser.ParserContext;

public class CommentsCountContext extends ParserContext {
	private int commentsCount = 0;

	public CommentsCountContext() {
		defineSimpleResultHandler(new SimpleResultHandler() {

			@Override
			public void handleValue(String key, String text) {
				// Non-numeric text makes Integer.parseInt throw NumberFormatException.
				if ("comments_count".equals(key))
					commentsCount = Integer.parseInt(text);
			}
		});
	}

	@Override
	public Integer getModel() {
		return commentsCount;
	}

}
