/*
 * Builds GET_USER_PLACES requests with paging, a user id, an optional search string and a select
 * mode from the SELECT_ constants. When rebuilt from a saved RequestDescription, its existing
 * offset parameter is relinked so paging continues from it.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.text.TextUtils;

import java.util.LinkedList;

import ru.gartador.request.Operation;
import ru.gartador.request.Parameter;
import ru.gartador.request.ParameterValue;
import ru.gartador.request.RequestDescription;
import ru.gartador.utils.RequestPerformer;

public class MyPlacesRequestBuilder extends ListRequestBuilder {

	public static final int SELECT_PLANNED = 2;
	public static final int SELECT_SEARCH = 1;
	public static final int SELECT_VISITED = 3;

	public MyPlacesRequestBuilder(Context context, RequestPerformer<?> performer) {
		super(context, performer);
	}

	public MyPlacesRequestBuilder(RequestDescription rd) {
		super(rd);
		// Only the first parameter named "offset" is linked, cast to ParameterValue; a later
		// setOffset then rewrites that value rather than adding a second offset.
		LinkedList<Parameter> list = rd.getSimpleParameters().getChildren();
		for (Parameter p : list) {
			if("offset".equals(p.getName())){
				setOffset((ParameterValue) p);
				break;
			}
		}
	}

	public MyPlacesRequestBuilder setUserId(long id){
		addSimpleParameter("user_id", String.valueOf(id));
		return this;
	}

	public MyPlacesRequestBuilder setSearchString(String q){
		// Null and empty queries throw IllegalArgumentException instead of being skipped.
		if(TextUtils.isEmpty(q)){
			throw new IllegalArgumentException("Query cannot be empty");
		}
		addSimpleParameter("search_string", q);
		return this;
	}

	public MyPlacesRequestBuilder setSelect(int select){
		addSimpleParameter("select", String.valueOf(select));

		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.GET_USER_PLACES;
	}

}
