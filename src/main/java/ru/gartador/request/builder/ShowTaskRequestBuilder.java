/*
 * Builds the request that unhides a task: setTaskId adds the task id as a decimal string, and
 * getOperation reports UNSET_TASK_HIDDEN.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

/**
 * Builder for unhiding a task
 * 
 *
 */
public class ShowTaskRequestBuilder extends RequestBuilder {

	public ShowTaskRequestBuilder(Context context,
			RequestPerformer<?> requestPerformer) {
		super(context, requestPerformer);
	}
	
	/**
	 * Any long, including zero or a negative value, is sent as is.
	 */
	public ShowTaskRequestBuilder setTaskId(long taskId) {
		addSimpleParameter("task_id", String.valueOf(taskId));
		return this;
	}

	@Override
	public Operation getOperation() {
		return Operation.UNSET_TASK_HIDDEN;
	}

}
