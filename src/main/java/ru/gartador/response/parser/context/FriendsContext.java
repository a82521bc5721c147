/*
 * Parses a friends list of PersonData together with three counters: friends, invitations sent and
 * invitations received. getModel copies all three into a new FriendsList.
 */
package ru.gartador.response.parser.context;

import ru.gartador.data.FriendsList;
import ru.gartador.data.PersonData;
import ru.gartador.response.parser.ParserContext;

public class FriendsContext extends ListResultContext<PersonData> {
	/**
	 * Each counter is -1 until its key arrives, which marks it as not reported rather than zero;
	 * for example a reply without inv_me_count leaves invitedMeCount at -1.
	 */
	private int friendsCount = -1;
	private int invitedByMeCount = -1;
	private int invitedMeCount = -1;

	public FriendsContext() {
		super(PersonData.class);
		defineSimpleResultHandler(new SimpleResultHandler() {

			@Override
			public void handleValue(String key, String text) {
				// Non-numeric text makes Integer.parseInt throw NumberFormatException.
				if ("friends_count".equals(key))
					friendsCount = Integer.parseInt(text);
				else if ("inv_me_count".equals(key))
					invitedMeCount = Integer.parseInt(text);
				else if ("inv_by_me_count".equals(key))
					invitedByMeCount = Integer.parseInt(text);
			}
		});
	}

	@Override
	public FriendsList getModel() {
		FriendsList result = new FriendsList(getElements());
		result.setFriendsCount(friendsCount);
		result.setInvitedByMeCount(invitedByMeCount);
		result.setInvitedMeCount(invitedMeCount);
		return result;
	}

	public int getFriendsCount() {
		return friendsCount;
	}

	public int getInvitedByMeCount() {
		return invitedByMeCount;
	}

	public int getInvitedMeCount() {
		return invitedMeCount;
	}

}
