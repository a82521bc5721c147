/*
 * Finishes an account-manager add-account request for the hosting activity. The constructor takes
 * the authenticator response from the activity's intent and signals that the request is still in
 * progress. commitResult adds an account of type "ru.gartador", turns off sync for it, reports
 * success or an error to that response, then drops the response. removeAccount deletes a named
 * account of the same type and waits for the outcome.
 */
package ru.gartador.utils;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import ru.gartador.Constants;

public class EclairAccountAuthenticatorSupport extends AccountAuthenticatorSupport {

  private static final boolean DEBUG = Constants.DEBUG_UTILS;
  private static final String TAG = "EclairAccountAuth";
  /**
   * Non-null only when the activity's intent carried a response; while it is null, commitResult
   * reports to nobody and returns null.
   */
  private AccountAuthenticatorResponse accountAuthenticatorResponse = null;

  public EclairAccountAuthenticatorSupport(final Context context) {
    super(context);
    final Activity activity = getActivity();
    if (activity != null) {
      accountAuthenticatorResponse =
        (AccountAuthenticatorResponse) activity.getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
      if (accountAuthenticatorResponse != null) {
        accountAuthenticatorResponse.onRequestContinued();
      }
    }
  }

  @Override
  public Bundle commitResult(final String accountName, final String password) {
    
    boolean accountCreated = false;
    // Create the account on the AccountManagerService
    if (accountName != null) {
      final Account account = new Account(accountName, "ru.gartador");
      accountCreated = AccountManager.get(getActivity()).addAccountExplicitly(account, password, null);
      if (accountCreated) {
        // Sync is switched off for the new account's authority as soon as the account exists.
        ContentResolver.setIsSyncable(account, "ru.gartador", 0);
      }
    }
    if (DEBUG) {
      Log.d(TAG, "Account created: " + accountCreated);
    }

    final Bundle response;
    if (accountAuthenticatorResponse != null) {
      if (accountName != null) {
        if (accountCreated) {
          response = new Bundle();
          response.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
          response.putString(AccountManager.KEY_ACCOUNT_TYPE, "ru.gartador");

          // Finish the authentication and return the result of the process
          accountAuthenticatorResponse.onResult(response);
        } else {
          accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_BAD_REQUEST, "account not added");
          response = null;
        }
      } else {
        // A null account name is reported to the caller as a cancellation, not as a failed add.
        accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
        response = null;
      }
      // Cleared after one answer, so a later commitResult call still tries to add an account but
      // reports nothing and returns null.
      accountAuthenticatorResponse = null;
    } else {
      response = null;
    }

    return response;
  }

  @Override
  public void removeAccount(String accountName) {
    try {
      final AccountManager am = AccountManager.get(context);
      final Account gartadorAccount = new Account(accountName, "ru.gartador");
      // getResult waits for the removal to finish; any failure, including an interrupted wait, is
      // only logged.
      Boolean deleted = (Boolean) am.removeAccount(gartadorAccount, null, null).getResult();
      if (DEBUG) {
        Log.d(TAG, "Delete account result: " + deleted);
      }
    } catch (Exception e) {
      Log.e(TAG, "Cannot delete account", e);
    }
  }

  
}
