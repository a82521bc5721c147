package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

/**
 * Builder to get albums of user
 * 
 *
 */
public class UserAlbumsRequestBuilder extends ListRequestBuilder {

	public UserAlbumsRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer);
	}

	@Override
	public Operation getOperation() {
		return Operation.GET_USER_ALBUMS;
	}
	
	/**
	 * 
	 * Set user id whose albums you want to get
	 * 
	 * @param userId id of the user
	 * @return Builder to allow method chains
	 */
	public UserAlbumsRequestBuilder setUserId(long userId) {
		addSimpleParameter("user_id", String.valueOf(userId));
		return this;
	}

}
