/*
 * Runs the sign-in screen: login with a password, Facebook or VK connect, and launching the
 * registration and password-reminder screens, whose results come back through onActivityResult. A
 * password login is sent with an MD5 digest of the password, and every control is disabled until
 * the request callback re-enables it. On success, loginSuccess reads the stored session row,
 * commits its name and authority through AccountAuthenticatorSupport, sets the result, finishes
 * and opens the dashboard. When VK connect reports an account to bind, connectVk is set, so the
 * next successful password login sends the VK credentials instead of finishing. Error code 69 on
 * that request opens a dialog that saves the VK link or keeps the current login.
 */
package ru.gartador.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.gartador.Gartador;
import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.SetVkontakteConnectionRequestBuilder;
import ru.gartador.request.builder.SimpleLoginRequestBuilder;
import ru.gartador.service.auth.SessionInfo;
import ru.gartador.social.Mode;
import ru.gartador.social.facebook.FBConnectHelper;
import ru.gartador.social.facebook.FBConnectListener;
import ru.gartador.social.facebook.FacebookInfo;
import ru.gartador.social.vkontakte.VKConnectListener;
import ru.gartador.social.vkontakte.VKHelper;
import ru.gartador.social.vkontakte.VKInfo;
import ru.gartador.utils.AccountAuthenticatorSupport;
import ru.gartador.utils.ApiMethodsSupport;
import ru.gartador.utils.AppUtils;
import ru.gartador.utils.Format;
import ru.gartador.utils.GUIUtils;

/**
 * Login activity.
 */
public class LoginActivity extends AuthActivity implements View.OnClickListener, 
            FBConnectListener, TextView.OnEditorActionListener, VKConnectListener {

  /** Registration screen request code. */
  private static final int REQUEST_REGISTER = 100;
  /** Remind password screen request code. */
  private static final int REQUEST_PASSWORD = 200;

  /** Log tag. */
  static final String TAG = "LoginA";
  /** Debug. */
  static final boolean DEBUG = Constants.DEBUG_GUI;
  /** Login editor. */
  EditText login;
  /** Password editor. */
  EditText password;
  /** Login button. */
  View buttonLogin;
  /**
   * Disabled and re-enabled together with the other buttons while a request or connect is in
   * progress.
   */
  View buttonFBLogin;
  View buttonVKLogin;
  /** Register button. */
  View buttonRegister;
  /** Remind password button. */
  View remindPassword;
  /** Simple login request builder. */
  SimpleLoginRequestBuilder loginRequestBuilder;
  
  /**
   * Built on the UI thread when the VK credentials request fails with code 69, and dismissed in
   * onDestroy.
   */
  private AlertDialog alertDialog;
  
  /**
   * Created in onCreate; loginSuccessful commits the final login and digest through it.
   */
  private AccountAuthenticatorSupport authSupport;
  /**
   * Stays null until the first Facebook tap; a new helper is made on each tap and destroyed in
   * onStop.
   */
  private FBConnectHelper fbConnectHelper;
  /**
   * Created in onCreate and destroyed and cleared in onDestroy. Its last VK info feeds both the
   * credentials request and the saved preferences.
   */
  private VKHelper vkHelper;
  
  /**
   * True once VK connect reports an account to bind. The next LOGIN success then sends
   * SET_VKONTAKTE_CREDS instead of finishing.
   */
  private boolean connectVk;
  
  @Override
  protected ApiMethodsSupport<?> createApiMethodsSupport() {
    return new ApiMethodsSupport.NoModelApiMethodsSupport(this, new ApiMethodsSupport.NoModelApiMethodsSupport.RequestCallback() {
      @Override
      protected boolean filterOperation(int token, Operation o) {
          // Only the password login and the VK credentials operation reach this callback.
          return o == loginRequestBuilder.getOperation() || o == Operation.SET_VKONTAKTE_CREDS;
      }
      @Override
      protected void onOperationFinished(Operation operation) {
          // This re-enables the controls that perfomLogin, fbPartDone or partDone disabled, on the
          // UI thread because they are views.
          runOnUiThread( new Runnable() {
              @Override
              public void run() {
                  enableControls();
              }
          });
      }
      @Override
      protected void processServerError(Operation operation, final int code, final String message) {
        // Code 69 on the VK credentials request opens the account choice dialog instead of the
        // default error handling. Code 30 on any operation is swallowed silently, and every other
        // error goes to the base handler.
        if(operation == Operation.SET_VKONTAKTE_CREDS && code==69) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDialog = buildAlertDialog(message);
                    showAlert();
                }
            });
        } else if (code != 30) { 
            super.processServerError(operation, code, message);
        }
      }
      @Override
      protected void onLastOperationSuccess(int token, Operation operation, Uri data, String message) {
          // A LOGIN reported here finishes the login directly, without the VK handling done in
          // processSuccess.
          if(operation == Operation.LOGIN){
              if(DEBUG) Log.d(TAG, "onLastOperationSuccess. Login ok: " + data);
              loginSuccess("ApiMethodsSupport");     
              getGartador().getAuthManager().onLogin();
          }
      }
      @Override
      protected void onLastOperationError(int token, Operation operation, String message, int errorCode) {
      }
      @Override
      protected void processSuccess(Operation operation, String message, Uri data) {
        switch (operation) {
          case LOGIN:
            // A plain login stores any pending VK info and finishes. In the binding flow the
            // finish is deferred: the VK credentials are sent first, and the SET_VKONTAKTE_CREDS
            // success finishes instead.
            if(!connectVk) {
                if(DEBUG) Log.d(TAG, "Login ok: " + data);
                if(vkHelper.getLastInfo() != null) {
                    vkHelper.setupPreferences(vkHelper.getLastInfo());
                }
                loginSuccess("ApiMethodsSupport");     
                getGartador().getAuthManager().onLogin();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new SetVkontakteConnectionRequestBuilder(LoginActivity.this, getApiMethodsSupport()).setInfo(vkHelper.getLastInfo()).execute();
                    }
                });
                
                // Reset at once, before the posted request even runs, so a later LOGIN success
                // takes the plain path.
                connectVk=false;
            }
            break;
          case SET_VKONTAKTE_CREDS:
              // Saves the VK preferences only after the server accepted the link, then finishes
              // the same way as a plain login.
              vkHelper.setupPreferences(vkHelper.getLastInfo());
              loginSuccess("ApiMethodsSupport");     
              getGartador().getAuthManager().onLogin(); 
              break;
          default:
        }
      }
    });
  }

  @Override
  protected void onCreate(final Bundle icicle) {
    super.onCreate(icicle);
    // Needs the API support that is available only after super.onCreate.
    loginRequestBuilder = new SimpleLoginRequestBuilder(this, getApiMethodsSupport());
    authSupport = AccountAuthenticatorSupport.createInstance(this);
    if (DEBUG) Log.d(TAG, "Auth support: " + authSupport);

    setContentView(R.layout.login);
    login = (EditText) findViewById(R.id.login);
    password = (EditText) findViewById(R.id.password);
    password.setOnEditorActionListener(this);
    buttonLogin = findViewById(R.id.button_login);
    buttonLogin.setOnClickListener(this);
    
    buttonFBLogin = findViewById(R.id.button_login_fb);
    buttonFBLogin.setOnClickListener(this);    
    buttonVKLogin = findViewById(R.id.button_login_vk);
    buttonVKLogin.setOnClickListener(this);
    
    buttonRegister = findViewById(R.id.button_register);
    buttonRegister.setOnClickListener(this);
    remindPassword = findViewById(R.id.button_password);
    remindPassword.setOnClickListener(this);
    vkHelper = new VKHelper(this);
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // Null until Facebook login has been tapped at least once.
    if(fbConnectHelper!=null){
        fbConnectHelper.destroy();
    }
  }
  
  /**
   * Call this to finish login successfully.
   * @param login login
   * @param digest authority digest
   * @param from The caller identifier (just for debug).
   */
  void loginSuccessful(final String login, final String digest, final String from) {
    // A null bundle from commitResult still counts as success, just with no extras in the result
    // intent.
    final Bundle b = authSupport.commitResult(login, digest);
    if (DEBUG) Log.d(TAG, "Login success: " + b);
    if(b != null) {
        final Intent i = new Intent().putExtras(b);
        setResult(RESULT_OK, i);
    } else setResult(RESULT_OK);
    // The activity finishes before the dashboard is started, so Back from the dashboard does not
    // return to this screen.
    finish();
    if (DEBUG) Log.d(TAG, "Login from: " + from);
    startActivity(Gartador.dashboardIntent(this));
  }

  /**
   * Register successful.
   * @param message to show
   */
  private void registerSuccessful(final String message, final String login, final String pass) {
    if (DEBUG) Log.d(TAG, "Register ok " + message
      + ", login is null: " + (login == null)
      + ", pass is null: " + (pass == null));
    // Fields are prefilled only when both values came back. Either way the dialog's OK button runs
    // perfomLogin, which validates the fields first.
    if(login != null && pass != null) {
        this.login.setText(login);
        this.password.setText(pass);
    }
    GUIUtils.showDialogMessage(this, message, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        perfomLogin();
      }
    });
  }

  /**
   * Remind password successful.
   * @param message message
   */
  private void requestForPasswordSuccessful(final String message) {
    if (DEBUG) Log.d(TAG, "Remind password ok " + message);
    GUIUtils.showDialogMessage(this, message);
    // The old password is cleared, since a reminder was requested for it.
    password.setText(null);
  }

  // Listeners

  @Override
  public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.button_login:
        perfomLogin();
        break;
      case R.id.button_password:
        // Passes the login typed so far, so the reminder screen can start with it.
        startActivityForResult(Gartador.remindPasswordIntent(this, login.getText().toString()), REQUEST_PASSWORD);
        break;
        
      case R.id.button_login_vk:
          performVKLogin();
          break;
      case R.id.button_login_fb:
        performFBLogin();
        break;
      case R.id.button_register:
        startActivityForResult(Gartador.registerIntent(this), REQUEST_REGISTER);
        break;
    }
  }

  @Override
  public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
    boolean processed = false;
    // A null event comes from an IME action, while a hardware Enter key fires on both down and up;
    // accepting only ACTION_DOWN runs the login once.
    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (v.getId()) {
        case R.id.password:
          perfomLogin();
          processed = true;
          break;
      }
    }
    return processed;
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      case REQUEST_REGISTER:
        if (resultCode == RESULT_OK) {
          // With RESULT_OK the registration screen must return an intent; message, login and pass
          // may each be absent.
          final String message = data.getStringExtra("message");
          final String login = data.getStringExtra("login");
          final String pass = data.getStringExtra("pass");
          registerSuccessful(message, login, pass);
        }
        break;
      case REQUEST_PASSWORD:
        if (resultCode == RESULT_OK) {
          final String message = data.getStringExtra("message");
          requestForPasswordSuccessful(message);
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }
  
  
  @Override
  public void fbPartDone() {
    // Called as the Facebook flow starts work; the UI stays locked with a progress indicator until
    // enableControls runs.
    disableControls();
    getActionBarSupport().setProgressVisibility(true);
  }

  @Override
  public void fbLogoutComplete() {
  }

  @Override
  public void fbLogoutError(String message) {
  }

  @Override
  public void fbConnectFinish(final FacebookInfo info) {
    if(DEBUG)Log.d(TAG, "FB connect finished: " + info.isAuthorized());
    // Only a failed Facebook connect is handled here: the controls come back and the error message
    // is shown.
    if(!info.isAuthorized()) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableControls();

                GUIUtils.showToast(LoginActivity.this, info.getErrorMessage());
            }
        });
    }
  }
  
  /**
   * Call this to finish login successfully.
   * @param from The caller identifier (just for debug).
   */
  void loginSuccess(final String from) {
    // The first session row supplies the name and authority that are committed as the account's
    // login and digest.
    final Cursor c = getContentResolver().query(GartadorContentProvider.Helper.URI_SESSION_INFO, 
      null, null, null, null);
    c.moveToFirst();
    SessionInfo sessionInfo = SessionInfo.Contract.fromCursor(c, new SessionInfo());
    c.close();
    loginSuccessful(sessionInfo.getName(), sessionInfo.getAuthority(), from);
  }

  /**
   * The login field is checked before the password, so focus moves to the first empty field and
   * only one error toast appears.
   */
  private boolean validate() {
    boolean result = false;
    final CharSequence login = this.login.getText();
    final CharSequence password = this.password.getText();
    if (TextUtils.isEmpty(login)) {
      GUIUtils.shortToast(this, R.string.loginscreen_username_error);
      this.login.requestFocus();
    } else if (TextUtils.isEmpty(password)) {
      GUIUtils.shortToast(this, R.string.loginscreen_password_error);
      this.password.requestFocus();
    } else {
      result = true;
    }
    return result;
  }
  
  /**
   * Enable controls.
   */
  void enableControls() {
    // Called from the request callback and the connect listeners, always on the UI thread.
    buttonLogin.setEnabled(true);
    buttonFBLogin.setEnabled(true);
    buttonVKLogin.setEnabled(true);
    buttonRegister.setEnabled(true);
    remindPassword.setEnabled(true);
  }
  
  private void disableControls() {
    buttonLogin.setEnabled(false);
    buttonFBLogin.setEnabled(false);
    buttonVKLogin.setEnabled(false);
    buttonRegister.setEnabled(false);
    remindPassword.setEnabled(false);
  }

  /**
   * Hides the keyboard for both fields before validating. The controls are disabled only when a
   * request is actually sent.
   */
  private void perfomLogin() {
    AppUtils.hideSoftInput(password);
    AppUtils.hideSoftInput(login);
    if (validate()) {
      disableControls();
      
      // Clears parameters from an earlier attempt; the password is passed only as its
      // Format.getMd5 digest.
      loginRequestBuilder.clear();
      loginRequestBuilder.setLoginPwd(login.getText().toString(),
        Format.getMd5(password.getText().toString()));
      loginRequestBuilder.execute();
    }
  }
  
  private void performFBLogin(){
      fbConnectHelper = new FBConnectHelper(this);
      fbConnectHelper.startConnect(this, Mode.FB_LOGIN);
  }
  
  private void performVKLogin(){
      vkHelper.startConnect(this, Mode.VK_LOGIN);
  }

  @Override
  public void connectFinish(final VKInfo info) {
      // an account to be bound: ask for a login, the VK connection
      // is set after it succeeds
      if(DEBUG)Log.d(TAG, "VK connect finished: " + info.isAuthorized());
      // Authorized but not bound: the user is told to log in. The VK and register controls are
      // hidden, and connectVk makes the next login send the credentials. An authorized result
      // without an account to bind needs no action here.
      if(info.isAuthorized() && info.isConnectAcc()) {
          runOnUiThread(new Runnable() {
              
              @Override
              public void run() {
                  final AlertDialog d = GUIUtils.createDialogMessage(LoginActivity.this, getString(R.string.vkontakte_bind_toast));
                  // The dialog is shown only while the activity is not finishing, because a dialog
                  // shown on a closing window cannot be attached.
                  if(!isFinishing()) {
                      d.show();
                  }
                  enableControls();
                  buttonVKLogin.setVisibility(View.GONE);
                  buttonRegister.setVisibility(View.GONE);
                  findViewById(R.id.label_register).setVisibility(View.GONE);
                  connectVk=true;
              }
          });
      } else if(!info.isAuthorized()) {
          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  enableControls();
                  // A denial by the user needs no error toast; every other failure message is
                  // shown.
                  if(!"user_denied".equals(info.getErrorMessage())){
                      GUIUtils.showToast(LoginActivity.this, info.getErrorMessage());
                  }
              }
          });
      }
  }

  @Override
  public void logoutComplete() {
  }

  @Override
  public void logoutError(String message) {
  }

  @Override
  public void partDone() {
    // VK counterpart of fbPartDone: locks the controls and shows progress while the connect runs.
    disableControls();
    getActionBarSupport().setProgressVisibility(true);
  }
  
  private void showAlert() {
      // Skips showing when the activity is closing, the dialog was never built, or it is already
      // visible.
      if (!isFinishing() && alertDialog != null && !alertDialog.isShowing()) {
          alertDialog.show();
      }
  }
  
  private void hideAlert() {
      if (alertDialog != null && alertDialog.isShowing()) {
          alertDialog.dismiss();
      }
  }
  
  /**
   * The positive button resends the VK credentials with the action "save". The negative button
   * dismisses the dialog and finishes with the current session.
   */
  private AlertDialog buildAlertDialog(final String message) {
      return new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(R.string.vkontakte_new_acc, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  new SetVkontakteConnectionRequestBuilder(LoginActivity.this, getApiMethodsSupport())
                    .setInfo(vkHelper.getLastInfo())
                    .setVkontakteAction("save")
                    .execute();
              }
          })
          .setNegativeButton(R.string.vkontakte_old_acc, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {                          
                  hideAlert();
                  loginSuccess("ApiMethodsSupport");     
                  getGartador().getAuthManager().onLogin();
              }
          })
          .create();
  }

  @Override
  protected void onDestroy() {
      // The dialog is dismissed before the window goes away, and the VK helper is released and
      // cleared before super.onDestroy.
      hideAlert();
      alertDialog = null;
      if(vkHelper != null){
          vkHelper.destroy();
          vkHelper = null;
      }
      super.onDestroy();
  }

}
