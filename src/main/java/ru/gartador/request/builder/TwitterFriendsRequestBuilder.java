/*
 * Builds the request for Twitter friends: setUsername optionally adds a username, and getOperation
 * reports GET_TWITTER_FRIENDS.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.text.TextUtils;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class TwitterFriendsRequestBuilder extends RequestBuilder{
    
    public TwitterFriendsRequestBuilder(Context context,
            RequestPerformer<?> requestPerformer) {
        super(context, requestPerformer);
    }
    
    public TwitterFriendsRequestBuilder setUsername(String username) {
        // TextUtils.isEmpty skips both null and empty usernames, so in those cases the request
        // carries no twitter_username parameter.
        if (!TextUtils.isEmpty(username)) {
            addSimpleParameter("twitter_username", username);
        }
        return this;
    }
    
    @Override
    public Operation getOperation() {
        return Operation.GET_TWITTER_FRIENDS;
    }

}
