/*
 * Sends the same filters as PeopleSearchRequestBuilder, so all its setters apply, but under the
 * MY_FRIENDS operation.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class MyFriendsRequestBuilder extends PeopleSearchRequestBuilder {

    public MyFriendsRequestBuilder(Context context, RequestPerformer<?> performer) {
	super(context, performer);
    }

    @Override
    public Operation getOperation() {
	return Operation.MY_FRIENDS;
    }

}
