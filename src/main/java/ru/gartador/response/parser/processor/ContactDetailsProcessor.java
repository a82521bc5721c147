/*
 * Fills one ContactDetail from a contact-detail element, including its id, text value, type,
 * checkbox state, date text, group and avatar link, and posts it to the context on sync.
 */
package ru.gartador.response.parser.processor;

import ru.gartador.contacts.ContactDetail;

public class ContactDetailsProcessor extends ElementProcessor {

	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public ElementProcessor createProcessor() {
			return new ContactDetailsProcessor();
		}
	};

	private ContactDetail data = new ContactDetail();

	@Override
	public boolean processValue(String name, String value) {
		if ("contact_id".equals(name)) {
			// The id goes through the inherited parseLong helper rather than Long.parseLong.
			data.setId(parseLong(value));
		} else if ("text".equals(name)) {
			data.setValue(value);
		} else if ("contact_type".equals(name)) {
			data.setType(value);
		} else if ("contact_checkbox".equals(name)) {
			data.setCheckboxState(parseBoolean(value));
		} else if ("date_text".equals(name)) {
			data.setDateText(value);
		} else if ("sort_group_id".equals(name)) {
			data.setGroupId(parseInt(value));
		} else if ("imglink44".equals(name)) {
			data.setAvatarUrl(value);
		}
		// Every name counts as handled, and unrecognised names are ignored.
		return true;
	}

	@Override
	public void syncData() {
		context.postData(data);
	}

}
