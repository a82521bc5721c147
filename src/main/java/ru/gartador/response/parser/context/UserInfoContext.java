/*
 * Keeps the PersonData posted by the parser and returns it both from getUserData and as the model;
 * objects of other types are ignored.
 */
package ru.gartador.response.parser.context;

import ru.gartador.data.PersonData;
import ru.gartador.response.parser.ParserContext;

public class UserInfoContext extends ParserContext {

	private PersonData userData;

	@Override
	public void postData(Object data) {
		if (data instanceof PersonData) {
			userData = (PersonData)data;
		}
	}

	public PersonData getUserData() {
		return userData;
	}

    @Override
    public PersonData getModel() {
    	return userData;
    }


}
