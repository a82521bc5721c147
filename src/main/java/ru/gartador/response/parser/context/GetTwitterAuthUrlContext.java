/*
 * Captures the url value of a reply and binds GetTwitterAuthUrlAnalyzer as this context's
 * analyzer. getModel is not overridden, so the URL is read through getUrl.
 */
package ru.gartador.response.parser.context;

import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.analyze.GetTwitterAuthUrlAnalyzer;

public class GetTwitterAuthUrlContext extends ParserContext {
	private static final GetTwitterAuthUrlAnalyzer ANALYZER = new GetTwitterAuthUrlAnalyzer();

	/**
	 * Package-visible and null until the url key is parsed.
	 */
	String url;

	public GetTwitterAuthUrlContext() {
		defineSimpleResultHandler(new SimpleResultHandler() {

			@Override
			public void handleValue(String key, String value) {
				if ("url".equals(key))
					url = value;
			}
		});
	}

	public String getUrl() {
		return url;
	}

	@Override
	protected <T extends ParserContext> ContextAnalyzer<T> getAnalyzer() {
		// The static analyzer is cast through the raw type to fit the generic method signature.
		return (ContextAnalyzer<T>) (ContextAnalyzer) ANALYZER;
	}

}
