package ru.gartador.request;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import ru.gartador.utils.ApiMethodsSupport;

/**
 * Serializable so a pending request recipe can be stored and rebuilt later; any fields added by
 * subclasses must be serializable too.
 */
public abstract class RequestBuilderVisitor<T extends RequestBuilder> implements Serializable {
    private static final long serialVersionUID = 7135240423459781147L;

    /**
     * Returns entity type
     */
    public abstract int getBuilderType();

    /**
     * Returns some entity id
     */
    public abstract long getId();

    /**
     * Called before executing request, after this method is called visitor must
     * return builder and <b>not change it's internal state</b>
     */
    public abstract T getRequestBuilder(Context context, ApiMethodsSupport<?> support);

    /**
     * Visitor to be called as callback after some operation. Any built request
     * should expect some data to be returned from server. Activity don't need
     * to know how to process this data.
     */
    public static abstract class ResponseProcessingVisitor<T extends RequestBuilder, A extends Context> extends
            RequestBuilderVisitor<T> {
        /**
         * Separate serial id from the outer class, so changes to this nested type keep their own
         * serialization compatibility.
         */
        private static final long serialVersionUID = 6844961264382649359L;

        /**
         * Called to allow visitor to clear any reference to activity and
         * unregister service callback
         */
        public abstract void cleanup();

        /**
         * Call operation here to avoid context switching
         */
        public abstract void executeRequest(A activity, T request);

        public abstract void prepareDialog(Dialog dialog, A activity);

        /**
         * Called if something's changed activity. Returns <b>true</b> if
         * callback has been processed or <b>false</b> if it expects to be
         * called from another activity
         *
         * @param operation
         */
        public abstract boolean processOperation(Operation operation);

        public abstract void processData(A activity, Object result, int operationToken, String operationResult);

        /**
         * Default does nothing; override only where the visitor starts another activity for a
         * result.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    }
}
