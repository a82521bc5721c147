/*
 * Holds a contact list reply: parsed UniqueObject elements plus per-network count captions, a
 * search hint, a ContactData list and a result list that external code sets. The ContactsAnalyzer
 * is attached as this context's analyzer. getModel packs the elements and the five captions into
 * an ExtendedList.
 */
package ru.gartador.response.parser.context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

import ru.gartador.data.ContactData;
import ru.gartador.data.ExtendedList;
import ru.gartador.data.UniqueObject;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.analyze.ContactsAnalyzer;
import ru.gartador.response.parser.ContextAnalyzer;

public class ContactsContext extends ListResultContext<UniqueObject> {
	private static final ContactsAnalyzer ANALYZER = new ContactsAnalyzer();

	/**
	 * Grows through addContact in arrival order, and getContactsList returns it as is.
	 */
	private LinkedList<ContactData> contactsList = new LinkedList<ContactData>();
	private String facebookCountText;
	private String twitterCountText;
	private String vkontakteCountText;
	private String addressBookCountText;
	private String searchHint;
	private ArrayList<UniqueObject> resultModel;

	public ContactsContext() {
		super(UniqueObject.class);
	}

	public void setFacebookCountText(String s) {
		facebookCountText = s;
	}

	public String getFacebookCountText() {
		return facebookCountText;
	}

	public void setTwitterCountText(String s) {
		twitterCountText = s;
	}

	public String getTwitterCountText() {
		return twitterCountText;
	}

	public void setVkontakteCountText(String s) {
		vkontakteCountText = s;
	}

	public String getVkontakteCountText() {
		return vkontakteCountText;
	}

	public void setAddressBookCountText(String s) {
		addressBookCountText = s;
	}

	public String getAddressBookCountText() {
		return addressBookCountText;
	}

	public void setSearchHint(String s) {
		searchHint = s;
	}

	public String getSearchHint() {
		return searchHint;
	}

	public void addContact(ContactData data) {
		contactsList.add(data);
	}

	public LinkedList<ContactData> getContactsList() {
		// Returns the live list, so callers that change it change this context's state.
		return contactsList;
	}

	public void setResultModel(ArrayList<UniqueObject> list) {
		resultModel = list;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected <T extends ParserContext> ContextAnalyzer<T> getAnalyzer() {
		return (ContextAnalyzer<T>) (ContextAnalyzer) ANALYZER;
	}

	@Override
	public Serializable getModel() {

		// The order is fixed at Facebook, VKontakte, Twitter, address book, then search hint,
		// which differs from the order the fields are declared in, so readers of the message array
		// must index by this position. Captions that were never set are null entries.
		String[] message = { getFacebookCountText(), getVkontakteCountText(), getTwitterCountText(),
				getAddressBookCountText(), getSearchHint() };
		// A new wrapper is built on each call around the current elements.
		return new ExtendedList<UniqueObject>(getElements(), message);

	}
}
