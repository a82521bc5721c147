/*
 * Request builder for the completed tasks list; all parameters come from ListRequestBuilder, and
 * only the operation is fixed here, as GET_COMPLETED_TASKS.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.utils.RequestPerformer;

public class CompletedTasksRequestBuilder extends ListRequestBuilder {
    public CompletedTasksRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    @Override
    public Operation getOperation() {
        return Operation.GET_COMPLETED_TASKS;
    }
}
