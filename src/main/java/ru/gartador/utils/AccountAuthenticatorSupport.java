/*
 * Chooses, once at class load time, which account authenticator support to build. On API level
 * Eclair or above it looks up a Context constructor on a class loaded by name; below that it looks
 * up nothing. createInstance tries that constructor and otherwise falls back to this base class,
 * whose removeAccount does nothing and whose commitResult returns null.
 */
package ru.gartador.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Constructor;

/**
 * Base account authenticator support. On platforms that provide account
 * management the Eclair implementation is looked up by reflection.
 */
public class AccountAuthenticatorSupport {
   
    static final String TAG="AccountAuthenticatorSupport";
    
    /**
     * Null when the API level is below Eclair or the reflective lookup threw; it is set exactly
     * once, at the end of the static block.
     */
    private static final Constructor<?> CONSTRUCTOR;
    
    static {
        String name;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            name = "ru.gartador.utils.EclairAccountAuthenticatorSupport";
        } else {
            name = null;
        }
        Constructor<?> c = null;
        if (name != null) {
            try {
                c = Class.forName(name).getConstructor(Context.class);
            } catch (Exception e) {
                Log.w(TAG, "Cannot get constructor for " + name, e);
            }
        }
        CONSTRUCTOR = c;
    }
    
    public static AccountAuthenticatorSupport createInstance(Context context) {
        AccountAuthenticatorSupport accountAuthenticatorSupport = null;
        if (CONSTRUCTOR != null) {
            try {
                // Any exception from newInstance, including a failed cast, is swallowed, so the
                // base-class fallback below is used instead.
                accountAuthenticatorSupport = (AccountAuthenticatorSupport) CONSTRUCTOR.newInstance(context);
            } catch (Exception e) {
            }
        }
        if (null == accountAuthenticatorSupport) {
            accountAuthenticatorSupport = new AccountAuthenticatorSupport(context);
        }
        return accountAuthenticatorSupport;
    }
    
    final Context context;

    public AccountAuthenticatorSupport(Context context) {
        this.context = context;
    }
    
    protected Activity getActivity() {
        // Returns null when the instance was built from a non-Activity context, such as an
        // application context.
        if (context instanceof Activity) {
            return (Activity) context;
        }
        return null;
    }

    public void removeAccount(String accountName) {
    }

    public Bundle commitResult(String accountName, String password) {
        return null;
    }
}
