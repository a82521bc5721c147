/*
 * Builds a SocialConnectionData for one social network account from its login and avatar URL, and
 * posts it to the enclosing context. The network is fixed when the processor is created, because
 * each of the four descriptors passes its own SocialConnection value to the constructor. getData
 * exposes the object being filled.
 */
package ru.gartador.response.parser.processor;

import ru.gartador.data.SocialConnectionData;
import ru.gartador.social.SocialConnection;

public class SocialConnectionProcessor extends ElementProcessor {

	public static final Descriptor TWITTER_DESCRIPTOR = new Descriptor() {
		@Override
		public ElementProcessor createProcessor() {
			return new SocialConnectionProcessor(SocialConnection.TWITTER);
		}
	};

	public static final Descriptor FACEBOOK_DESCRIPTOR = new Descriptor() {
		@Override
		public ElementProcessor createProcessor() {
			return new SocialConnectionProcessor(SocialConnection.FACEBOOK);
		}
	};

	public static final Descriptor LIVEJOURNAL_DESCRIPTOR = new Descriptor() {
		@Override
		public ElementProcessor createProcessor() {
			return new SocialConnectionProcessor(SocialConnection.LIVEJOURNAL);
		}
	};

	public static final Descriptor VKONTAKTE_DESCRIPTOR = new Descriptor() {
		@Override
		public ElementProcessor createProcessor() {
			return new SocialConnectionProcessor(SocialConnection.VKONTAKTE);
		}
	};

	private final SocialConnectionData data = new SocialConnectionData();

	/**
	 * The connection is set before any values arrive, so the posted data always names its network.
	 */
	public SocialConnectionProcessor(SocialConnection connection) {
		data.setConnection(connection);
	}

	@Override
	public boolean processValue(String name, String value) {
		boolean ok = true;

		// Other names return true and are ignored.
		if ("login".equals(name)) {
			data.setLogin(value);
		} else if ("avatar".equals(name)) {
			data.setAvatarUrl(value);
		}

		return ok;
	}

	@Override
	public void syncData() {
		context.postData(data);
	}

	public SocialConnectionData getData() {
		return data;
	}
}
