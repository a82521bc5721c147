/*
 * Holds email and phone confirmation state in an AuthInfoResultData that external callers fill
 * through setters, since this context registers no result handler. The same object is returned as
 * the result and as the model.
 */
package ru.gartador.response.parser.context;

import java.io.Serializable;

import ru.gartador.data.AuthInfoResultData;
import ru.gartador.response.parser.ParserContext;

public class AuthInfoContext extends ParserContext {
	private AuthInfoResultData data = new AuthInfoResultData();

	/**
	 * Sets the address and its confirmation flag together so they always describe the same email.
	 */
	public void setEmailConfirmed(String email, boolean confirmed) {
		data.setEmail(email);
		data.setEmailConfirmed(confirmed);
	}

	public void setPhoneConfirmed(String string, boolean confirmed) {
		data.setPhone(string);
		data.setPhoneConfirmed(confirmed);
	}

	/**
	 * The login is stored as the unconfirmed email.
	 */
	public void setUnconfirmed(String login) {
		data.setUnconfirmedEmail(login);
	}

	public void setSameResponse(boolean b) {
		data.setSameResponse(b);
	}

	public AuthInfoResultData getResultData() {
		return data;
	}

	@Override
	public Serializable getModel() {
		return data;
	}
}
