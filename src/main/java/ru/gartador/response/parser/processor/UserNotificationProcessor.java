/*
 * Builds a UserNotification from the element's values and takes the TargetableData items produced
 * by its nested elements as its links. Nested elements report into a ListResultContext typed for
 * TargetableData. syncData copies that context's elements onto the notification as links and posts
 * the notification to the enclosing context.
 */
package ru.gartador.response.parser.processor;

import ru.gartador.data.TargetableData;
import ru.gartador.data.UserNotification;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.context.ListResultContext;
import ru.gartador.utils.AppUtils;

/**
 * Процессор уведомления пользователя
 */
public class UserNotificationProcessor extends ElementProcessor {

	public static final Descriptor DESCRIPTOR = new Descriptor() {
		@Override
		public ElementProcessor createProcessor() {
			return new UserNotificationProcessor();
		}
	};
	final UserNotification data = new UserNotification();

	/**
	 * A ListResultContext parameterised with TargetableData.class, whose collected elements become
	 * the notification's links.
	 */
	static class ChildContext extends ListResultContext<TargetableData> {
		public ChildContext() {
			super(TargetableData.class);
		}
	}

	final ChildContext childContext = new ChildContext();

	@Override
	public boolean processValue(String name, String value) {
		boolean ok = true;
		if ("type".equals(name)) {
			data.setType(Integer.parseInt(value));
		} else if ("text".equals(name)) {
			data.setText(value);
		} else if ("image".equals(name)) {
			data.setImageUrl(value);
		} else if ("expiration_datetime".equals(name)) {
			data.setExpireTime(parseDate(value));
		} else if ("create_datetime".equals(name)) {
			data.setCreateTime(parseDate(value));
		}
		else if ("no_cloud".equals(name)) {
			// Only a parsed value of 1 sets hideToast to true; 0 or any other number sets it to
			// false.
			data.setHideToast(AppUtils.parseInt(value) == 1);
		}

		return ok;
	}

	@Override
	public ParserContext childContext() {
		return childContext;
	}

	@Override
	public void syncData() {
		data.setLinks(childContext.getElements());
		context.postData(data);
	}
}
