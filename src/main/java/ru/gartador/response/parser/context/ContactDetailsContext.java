/*
 * Parses a list of UniqueObject elements and returns that element list as the model.
 */
package ru.gartador.response.parser.context;

import java.io.Serializable;

import ru.gartador.data.UniqueObject;

public class ContactDetailsContext extends ListResultContext<UniqueObject> {

	public ContactDetailsContext() {
		super(UniqueObject.class);
	}

	@Override
	public Serializable getModel() {
		return getElements();
	}
}
