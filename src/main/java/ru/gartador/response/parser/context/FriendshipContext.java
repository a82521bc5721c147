/*
 * Reads the relation key through Relation.parse and returns the resulting code as the model, or 0
 * if the key is absent.
 */
package ru.gartador.response.parser.context;

import ru.gartador.data.Relation;
import ru.gartador.response.parser.ParserContext;

public class FriendshipContext extends ParserContext {
	private int relation = 0;

	public FriendshipContext() {
		defineSimpleResultHandler(new SimpleResultHandler() {

			@Override
			public void handleValue(String key, String text) {
				if ("relation".equals(key))
					relation = Relation.parse(text);
			}
		});
	}

	@Override
	public Integer getModel() {
		return relation;
	}
}
