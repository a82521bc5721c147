/*
 * Builds a SET_TASK_HIDDEN request whose only parameter is the task id, sent as "task_id" in
 * decimal text; setTaskId returns the builder so calls can chain before execution.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public class HideTaskRequestBuilder  extends RequestBuilder {

	public HideTaskRequestBuilder(Context context,
			RequestPerformer<?> support) {
		super(context, support);
	}

	public HideTaskRequestBuilder setTaskId(long id){
		addSimpleParameter("task_id", String.valueOf(id));
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.SET_TASK_HIDDEN;
	}

}
