/*
 * Builds a ContactData from a contact element, including its social network ids, relation and
 * grouping, and posts it to the context during syncData. Emails and phones are appended rather
 * than overwritten, so an element that repeats "email" or "phone" yields a contact with several of
 * each.
 */
package ru.gartador.response.parser.processor;

import android.text.TextUtils;

import ru.gartador.data.ContactData;
import ru.gartador.data.Relation;

public class ContactProcessor extends ElementProcessor {

	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public ElementProcessor createProcessor() {
			return new ContactProcessor();
		}
	};
	
	private ContactData data = new ContactData();

	@Override
	public boolean processValue(String name, String value) {
		if ("id".equals(name)) {
			// Long.parseLong throws NumberFormatException on an empty or non-numeric id.
			data.setId(Long.parseLong(value));
		} else if ("email".equals(name)) {
			// Empty e-mail and phone values are skipped so that no blank entries are added to the
			// lists.
			if (!TextUtils.isEmpty(value)) {
				data.addEmail(value);
			}
		} else if ("phone".equals(name)) {
			if (!TextUtils.isEmpty(value)) {
				data.addPhone(value);
			}
		} else if ("full_name".equals(name)) {
			data.setName(value);
		} else if ("tw_uid".equals(name)) {
			data.setTwitter(value);
		} else if ("fb_uid".equals(name)) {
			data.setFacebook(value);
		} else if ("vk_uid".equals(name)) {
			data.setVkontakte(value);
		} else if ("user_id".equals(name)) {
			data.setUserId(value);
		} else if ("imglink44".equals(name)) {
			data.setAvatarUrl(value);
		} else if ("social_description".equals(name)) {
			data.setSocialDescription(value);
		} else if ("friendship_description".equals(name)) {
			data.setFriendshipDescription(value);
		} else if ("sort_group_id".equals(name)) {
			data.setGroupId(parseInt(value));
		} else if ("relation".equals(name)) {
			data.setRelation(Relation.parse(value));
		} else if ("show_more".equals(name)) {
			data.setShowMore(parseBoolean(value));
		}
		// Always returns true, so unknown names are ignored rather than reported as unhandled.
		return true;
	}

	@Override
	public void syncData() {
		context.postData(data);
	}
	
}
