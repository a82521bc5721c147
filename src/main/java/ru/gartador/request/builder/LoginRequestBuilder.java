/*
 * Builds LOGIN requests for concrete login types, which supply getLoginType and setSessionInfo.
 * Before execution it attaches the device's C2DM registration id as "androidtoken", unless a
 * caller already set one through setC2DMRegistrationId.
 */
package ru.gartador.request.builder;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.c2dm.C2DMessaging;

import ru.gartador.request.Operation;
import ru.gartador.service.auth.LoginType;
import ru.gartador.service.auth.SessionInfo;
import ru.gartador.utils.RequestPerformer;

public abstract class LoginRequestBuilder extends PlatformNotifierRequestBuilder{

    /**
     * True once an androidtoken parameter has been added; it keeps the token from being added
     * twice.
     */
    private boolean c2dmSet = false;

    public LoginRequestBuilder(Context context, RequestPerformer<?> support) {
	super(context, support);
    }

    @Override
    public Operation getOperation() {
	return Operation.LOGIN;
    }

    private void setupC2DMToken(){
	if(!c2dmSet){
	    String rId = C2DMessaging.getRegistrationId(getContext());
	    setC2DMRegistrationId(rId);
	}
    }

    public LoginRequestBuilder setC2DMRegistrationId(String rId){
	// Null or empty ids are ignored and leave the flag false, so execute still tries the id from
	// C2DMessaging.
	if(!c2dmSet && !TextUtils.isEmpty(rId)){
	    addSimpleParameter("androidtoken", rId);
	    c2dmSet = true;
	}
	return this;
    }

    public abstract LoginType getLoginType();
    public abstract LoginRequestBuilder setSessionInfo(SessionInfo info);

    public LoginRequestBuilder setVkontakteAction(String action){
	addSimpleParameter("vkontakte_action_flag", action);
	return this;
    }

    @Override
    public void execute(int token) {
	// The token must be in place before the base execute sends the request.
	setupC2DMToken();
	super.execute(token);
    }
}
