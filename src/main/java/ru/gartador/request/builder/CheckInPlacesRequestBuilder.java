/*
 * List request for places open for check-in; a second constructor rebuilds the builder from a
 * saved RequestDescription.
 */
package ru.gartador.request.builder;

import android.content.Context;

import java.util.LinkedList;

import ru.gartador.request.Operation;
import ru.gartador.request.Parameter;
import ru.gartador.request.ParameterValue;
import ru.gartador.request.RequestDescription;
import ru.gartador.utils.RequestPerformer;

public class CheckInPlacesRequestBuilder extends ListRequestBuilder {
    public CheckInPlacesRequestBuilder(Context context, RequestPerformer<?> preformer) {
        super(context, preformer);
    }

    /**
     * Restores paging by scanning the simple parameters for the first one named offset and handing
     * it to setOffset, so the rebuilt builder keeps the stored offset. If none is found, the
     * offset stays as the superclass set it.
     */
    public CheckInPlacesRequestBuilder(RequestDescription rd) {
        super(rd);

        LinkedList<Parameter> list = rd.getSimpleParameters().getChildren();
        for (Parameter p : list) {
            if ("offset".equals(p.getName())) {
                setOffset((ParameterValue) p);
                break;
            }
        }
    }

    @Override
    public Operation getOperation() {
        return Operation.GET_PLACES_FOR_CHECKIN;
    }
}
