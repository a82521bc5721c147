/*
 * Builds an INVITE request with one "invitation" group per invitee. Each add method starts its
 * group through newInvitation, which numbers it, then adds the channel key (user_id, email, phone,
 * facebook_id, twitter or vkontakte) plus the name and appends the group. clear zeroes the counter
 * so numbering restarts for the next batch.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.ParametersGroup;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class InviteRequestBuilder extends RequestBuilder {
    /**
     * Count of invitations made since construction or the last clear; it is also the last id
     * handed out.
     */
    private int invitationCounter = 0;

    public InviteRequestBuilder(Context context,
	    RequestPerformer<?> support) {
	super(context, support);
    }

    private ParametersGroup newInvitation(){
	ParametersGroup g = new ParametersGroup();
	g.setName("invitation");
	// Pre-increment makes ids start at 1: three invitations added in a row get ids 1, 2 and 3.
	g.addSimpleParameter("id", String.valueOf(++invitationCounter));
	return g;
    }

    public InviteRequestBuilder addUserInvitation(long id, String name){
	ParametersGroup i = newInvitation();
	// The user id is sent as decimal text, the name as given.
	i.addSimpleParameter("user_id", String.valueOf(id));
	i.addSimpleParameter("name", name);

	addParameter(i);
	return this;
    }

    public InviteRequestBuilder addEmailInvitation(String email, String name){
	ParametersGroup i = newInvitation();
	i.addSimpleParameter("email", email);
	i.addSimpleParameter("name", name);

	addParameter(i);
	return this;
    }

    public InviteRequestBuilder addPhoneInvitation(String phone, String name){
	ParametersGroup i = newInvitation();
	i.addSimpleParameter("phone", phone);
	i.addSimpleParameter("name", name);

	addParameter(i);
	return this;
    }

    public InviteRequestBuilder addFacebookInvitation(String fbId, String name){
	ParametersGroup i = newInvitation();
	i.addSimpleParameter("facebook_id", fbId);
	i.addSimpleParameter("name", name);

	addParameter(i);
	return this;
    }

    public InviteRequestBuilder addTwitterInvitation(String twitterId, String name){
	ParametersGroup i = newInvitation();
	i.addSimpleParameter("twitter", twitterId);
	i.addSimpleParameter("name", name);

	addParameter(i);
	return this;
    }

    public InviteRequestBuilder addVkontakteInvitation(String vkUid, String name){
	ParametersGroup i = newInvitation();
	i.addSimpleParameter("vkontakte", vkUid);
	i.addSimpleParameter("name", name);

	addParameter(i);
	return this;
    }

    @Override
    public Operation getOperation() {
	return Operation.INVITE;
    }

    @Override
    public void clear() {
	// Reset before the base clear so the first invitation after clearing again gets id 1.
	invitationCounter = 0;
	super.clear();
    }
}
