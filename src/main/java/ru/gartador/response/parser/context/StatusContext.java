/*
 * Captures a status text from either the "custom_status" or the "msg" field and returns it as the
 * model.
 */
package ru.gartador.response.parser.context;

import ru.gartador.response.parser.ParserContext;

public class StatusContext extends ParserContext {
	
	private String message = null;
	
	public StatusContext() {
		defineSimpleResultHandler(new SimpleResultHandler() {
			@Override
			public void handleValue(String name, String value) {
				// If both fields appear, whichever is handled last wins; with neither, the model
				// is null.
				if ("custom_status".equals(name) || "msg".equals(name)) {
					message = value;
				}
			}
		});
	}
	
	@Override
	public String getModel() {
		return message;
	}

}
