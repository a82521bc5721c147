/*
 * Preference that connects or disconnects a login/password social account; only the LIVEJOURNAL
 * mode has request builders. The constructor wires a request performer whose callback handles only
 * this preference's save and delete operations, then sets the mode, listener and attributes,
 * creates both builders and inflates the credentials dialog. A click logs out when authorized and
 * otherwise opens the dialog. confirm validates the fields, asks the listener, shows progress and
 * sends the credentials. On success of the save request the social flag is set and the listener
 * told; on any result, dismissing the dialogs and refreshing the preference are posted to the
 * handler.
 */
package ru.gartador.social;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

import ru.gartador.R;
import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.request.builder.DeleteLiveJournalConnectionRequestBuilder;
import ru.gartador.request.builder.SetLiveJournalCredsRequestBuilder;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.Destroyable;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.ServiceRequestPerformer;
import ru.gartador.widget.ProgressDialog;

public class LoginPwdSocialConnectionPreference extends SocialPreference implements
		Destroyable, DialogInterface.OnCancelListener {

    /**
     * onConfirm and onCancel return whether to go on (send the request, close the dialog);
     * onSuccess fires after saved credentials are accepted; onError receives a message meant for
     * the user.
     */
    public interface IResultListener {
        boolean onConfirm(LoginPwdSocialConnectionPreference sender);

        boolean onCancel(LoginPwdSocialConnectionPreference sender);

        void onSuccess();
        
        void onError(String message);
    }
    
    /**
     * Used when no listener is given: it allows every confirm and cancel and shows errors as a
     * toast.
     */
    private class NullListener implements IResultListener {

        public boolean onCancel(LoginPwdSocialConnectionPreference sender) {
            return true;
        }

        public boolean onConfirm(LoginPwdSocialConnectionPreference sender) {
            return true;
        }
        
        public void onSuccess() {}
        
        public void onError(String message) {
        	GUIUtils.showToast(getContext(), message);
        }
        
    }
    
	private final NullListener defaultListener = new NullListener();
	private AlertDialog dial;

	private EditText inputLogin;
	private EditText inputPwd;
	private Button buttonOk;
	private Button buttonCancel;
	private ProgressDialog progress;
	
	/**
	 * Starts as defaultListener, and setListener swaps a null for it, so calls on this field need
	 * no null check.
	 */
	private IResultListener listener = defaultListener;
	private SharedPreferences settings;
	private RequestBuilder requestBuilder;
	private RequestBuilder logoutRequestBuilder;
	private ServiceRequestPerformer requestPerformer;

    public LoginPwdSocialConnectionPreference(Context context,
            AttributeSet attrs) {
        this(context, attrs, null, null);
    }

    /**
     * Each mode-dependent factory below supports only LIVEJOURNAL; any other mode throws
     * UnsupportedOperationException.
     */
    private RequestBuilder createRequestBuilder() {
        
        switch (getMode()) {
        case LIVEJOURNAL:
            return new SetLiveJournalCredsRequestBuilder(getContext(), requestPerformer);
        default:
            throw new UnsupportedOperationException("Mode " + getMode() + " is not supported");
        }
        
    }
    
    private RequestBuilder createLogoutRequestBuilder() {
        
        switch (getMode()) {
        case LIVEJOURNAL:
            return new DeleteLiveJournalConnectionRequestBuilder(getContext(), requestPerformer);
        default:
            throw new UnsupportedOperationException("Mode " + getMode() + " is not supported");
        }
        
    }
    
    /**
     * Casts the builder made by createRequestBuilder, so it relies on the same mode having
     * produced it; returns the builder with credentials set so execute can be chained.
     */
    private RequestBuilder configureRequestBuilder(String login, String password) {

        switch (getMode()) {
        case LIVEJOURNAL:
            return ((SetLiveJournalCredsRequestBuilder)requestBuilder).setCredentials(login, password);
        default:
            throw new UnsupportedOperationException("Mode " + getMode() + " is not supported");
        }

    }
    
    public LoginPwdSocialConnectionPreference(final Context context,
            AttributeSet attrs, SocialConnection mode, IResultListener listener) {
        super(context, attrs);
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Handler bound to the constructing thread's looper; dialog teardown and the preference
        // refresh run there after a request finishes.
        final Handler h = new Handler();
        requestPerformer = new ServiceRequestPerformer(context,
                new ServiceRequestPerformer.RequestCallback() {

                    @Override
                    protected boolean filterOperation(Operation o) {
                        // Reads the builder fields, which are only assigned further down in this
                        // constructor, and matches just this preference's save and delete
                        // operations.
                        return o == requestBuilder.getOperation() || logoutRequestBuilder.getOperation() == o;
                    }
                    
                    @Override
                    protected void onError(Operation operation,
                            int errorCode, String internalMessage) {
                        super.onError(operation, errorCode, internalMessage);
                        // The listener gets the error right away inside the callback, while the
                        // dialog teardown and refresh are posted to the handler.
                        LoginPwdSocialConnectionPreference.this.listener.onError(resolveUserMessage(
                                LoginPwdSocialConnectionPreference.this.getContext(), errorCode, internalMessage));
                        h.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                dismissDialogs();
                                analyzePreference();
                            }
                        });
                    }

                    @Override
                    protected void onSuccess(Operation operation,
                            String message, Uri dataUri) {
                        super.onSuccess(operation, message, dataUri);
                        // Only the save request marks the connection as set and notifies the
                        // listener; a finished delete goes straight to the posted refresh.
                        if (operation == requestBuilder.getOperation()) {
                            SocialFacade.setSocialFlag(LoginPwdSocialConnectionPreference.this.getContext(),
                                    LoginPwdSocialConnectionPreference.this.getMode(), true);
                            LoginPwdSocialConnectionPreference.this.listener.onSuccess();
                        }
                        h.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                dismissDialogs();
                                analyzePreference();
                            }
                        });
                    }
                    
                });
       
        // The mode must be known before the builders are created below, since each factory
        // switches on it; attributes parsed afterwards override a mode passed in.
        if (mode != null) {
            setMode(mode);
        }

        if (listener != null) {
            setListener(listener);
        }

        if (attrs != null) {
            parseAttributes(context, attrs);
        }
		
        requestBuilder = createRequestBuilder();
        logoutRequestBuilder = createLogoutRequestBuilder();
        
		final View view = LayoutInflater.from(getContext()).inflate(
				R.layout.login_pwd_dialog, null);
		
		inputLogin = (EditText) view.findViewById(R.id.login);
		inputPwd = (EditText) view.findViewById(R.id.password);
		
		buttonOk = (Button) view.findViewById(R.id.ok);
		buttonCancel = (Button) view.findViewById(R.id.cancel);
		
		buttonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		// The title also comes from the mode; cancelling the dialog routes to this class's
		// onCancel.
		dial = new AlertDialog.Builder(context).setCancelable(true)
				.setView(view).setTitle(getMode().getSectionCaption())
				.setOnCancelListener(this).create();

		
		analyzePreference();
	}

	@Override
	protected boolean isAuthorized(SharedPreferences sp) {
		 return SocialFacade.isLoginPwdValid(sp, getMode());
	}
	
	/**
	 * Reads the first attribute of the SocialConnection styleable as a mode name, upper-cased with
	 * the English locale so "livejournal" maps to LIVEJOURNAL; valueOf throws
	 * IllegalArgumentException for a name with no matching constant.
	 */
	private void parseAttributes(Context context, AttributeSet attrs) {
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.SocialConnection, 0, 0);

		if (array != null) {
			String mode = array.getString(0);
			array.recycle();
			if (mode != null) {
				// The string is read before recycle, so it stays usable after the array is
				// released.
				setMode(SocialConnection.valueOf(mode.toUpperCase(Locale.ENGLISH)));
			}
		}
	}

	private void setListener(IResultListener listener) {
		if (listener != null) {
			this.listener = listener;
		} else {
			this.listener = defaultListener;
		}
	}
	
	/**
	 * The key is derived from the mode rather than taken from the XML.
	 */
	public String getKey() {
		return SocialFacade.formLoginPwdPrefix(getMode());
	}
	
	/**
	 * The fields are refilled on every show: the login comes from the saved config and the
	 * password is always cleared.
	 */
	public void show() {
		retriveFromConfig();
		dial.show();
	}

	@Override
	protected void doLogout() {
	    cleanBroadcastFlags();
        SharedPreferences.Editor editor = settings.edit();
        SocialFacade.saveLoginPwdValid(editor, getMode(), false);
        editor.commit();
        logoutRequestBuilder.execute();
	}
	
	@Override
	protected void onClick() {
		// Acts as a toggle: an authorized click logs out, otherwise the credentials dialog opens.
		if (isAuthorized(settings)) {
			logout();
		} else {
			show();
		}
	}

	private void retriveFromConfig() {
		// This local shadows the settings field; both are the context's default shared
		// preferences.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getContext());

		final String login = resolveName(settings);
		inputLogin.setText(login);
		inputPwd.setText("");
	}

	/**
	 * An empty login is checked first, then an empty password; each case shows a toast and focuses
	 * the field without sending anything. Only when onConfirm returns true is a progress dialog
	 * shown and the request sent; both dialogs are closed later from the request callback.
	 */
	protected void confirm() {
		String login = inputLogin.getText().toString();
		String password = inputPwd.getText().toString();
		if (TextUtils.isEmpty(login)) {
			GUIUtils.showToast(getContext(), R.string.loginscreen_username_error);
			inputLogin.requestFocus();
		} else {
			if (TextUtils.isEmpty(password)) {
				GUIUtils.showToast(getContext(), R.string.loginscreen_password_error);
				inputPwd.requestFocus();
			} else {
				boolean res = listener.onConfirm(this);
				if (res) {
					progress = GUIUtils.showProgressDialog(getContext());
					AppUtils.hideSoftInput(inputPwd);
					// sending request
					configureRequestBuilder(login, password).execute();
				}
			}
		}
	}

	private void cancel() {
		// The Cancel button closes the dialog only if the listener agrees.
		boolean res = listener.onCancel(this);
		if (res) {
			dial.dismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The dialog is already cancelled at this point, so the listener's return value is
		// ignored.
		listener.onCancel(this);
	}


	
	public void destroy() {
		dismissDialogs();
	}

	@Override
	public void dismissDialogs() {
		// Each of the credentials and progress dialogs is dismissed only if it exists and is
		// showing; progress stays null until the first confirmed request.
		Dialog d = dial;
		if (d != null && d.isShowing()) {
			d.dismiss();
		}
		d = progress;
		if (d != null && d.isShowing()) {
			d.dismiss();
		}
		
	}
	

}
