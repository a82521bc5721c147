/*
 * Base for helpers that connect a social account of connection type LT. It keeps the context and a
 * request performer that a subclass factory creates once in the constructor, and leaves
 * connecting, logout, removal and authorization checks to subclasses.
 */
package ru.gartador.social;

import android.app.Activity;
import android.content.Context;

import ru.gartador.utils.Destroyable;
import ru.gartador.utils.RequestPerformer;

public abstract class SocialConnectHelper<LT> implements Destroyable {

    private final Context context;
    private final RequestPerformer<?> requestPerformer;

    public final RequestPerformer<?> getRequestPerformer() {
        return requestPerformer;
    }
    
    public SocialConnectHelper(Context context) {
        this.context = context;
        // The subclass factory runs from this constructor, so the subclass's own fields are not
        // yet initialized when it is called.
        this.requestPerformer = createRequestPerformer(context);
    }

    protected abstract RequestPerformer<?> createRequestPerformer(Context context);

    public final Context getContext() {
        return context;
    }

    public abstract void logout(LT connection, boolean force);
    
    public abstract boolean isAuthorized();

    @Override
    public void destroy() {
        Context context = this.context;
        RequestPerformer<?> requestPerformer = this.requestPerformer;
        
    }

    public boolean isActivityFinishing() {
        // A context that is not an Activity is treated as not finishing.
        return context instanceof Activity ? ((Activity) context).isFinishing() : false;
    }

    public abstract void startConnect(LT connection);
    
    public abstract void removeConnection(LT connection);
    
    public abstract void forceConnection(boolean updSubscription);
}
