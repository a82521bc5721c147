package ru.gartador.response.parser.context;

import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.Response;
import ru.gartador.response.parser.analyze.ContactDetailsAnalyzer;

/**
 * Result of sending invitations to contact details; its analyzer stores the server's message.
 */
public class InviteContactDetailsContext extends ParserContext {
	private static final ContactDetailsAnalyzer ANALYZER = new ContactDetailsAnalyzer();

	/**
	 * The message of the response, or null when there is none.
	 */
	public String getErrorMessage() {
		Response response = getResponse();
		return response == null ? null : response.getMessage();
	}

	@Override
	protected <T extends ParserContext> ContextAnalyzer<T> getAnalyzer() {
		return (ContextAnalyzer<T>) (ContextAnalyzer) ANALYZER;
	}
}
