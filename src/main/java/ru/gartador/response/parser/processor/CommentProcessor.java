/*
 * Assembles a CommentData from a comment element and its nested author element. Plain fields
 * arrive through processValue, while the author comes in through the child context, which writes
 * into the same data object. syncData then posts the finished comment to the parent context.
 */
package ru.gartador.response.parser.processor;

import ru.gartador.data.CommentData;
import ru.gartador.data.PersonData;
import ru.gartador.response.parser.ParserContext;

public class CommentProcessor extends ElementProcessor {

	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public ElementProcessor createProcessor() {
			return new CommentProcessor();
		}
	};

	/**
	 * The id starts at 0 until an "id" value replaces it.
	 */
	private CommentData data = new CommentData(0L);

	@Override
	public boolean processValue(String name, String value) {
		boolean processed = true;
		if ("create_time".equals(name)) {
			data.setCreateDate(parseDate(value));
		} else if ("id".equals(name)) {
			// Integer.parseInt throws on empty or non-numeric id or rating values.
			data.setId(Integer.parseInt(value));
		} else if ("text".equals(name)) {
			data.setCommentText(value);
		} else if ("user_rating".equals(name)) {
			data.setPlaceRating(Integer.parseInt(value));
		} else if ("create_time_text".equals(name)) {
			data.setCreateDateString(value);
		} else if ("is_nice".equals(name)) {
			data.setNice(parseBoolean(value));
		} else {
			processed = false;
		}
		return processed;
	}
	
	// Collects the comment author from the nested element
	@Override
	public ParserContext childContext() {
		// A new context is created on each call. Only PersonData results are kept and other nested
		// results are dropped, and each later PersonData replaces the earlier author.
		return new ParserContext() {
			@Override
			public void postData(Object resultData) {
				if (resultData instanceof PersonData) {
					CommentProcessor.this.data.setAuthorData((PersonData) resultData);
				}
			}
		};
	}

	@Override
	public void syncData() {
		context.postData(data);
	}

}
