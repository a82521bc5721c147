/*
 * Hooks the app into the Android account framework so that adding an account opens LoginActivity.
 * addAccount does not create the account itself: it returns an Intent carrying the framework's
 * response object, the framework starts that screen, and the screen can report the outcome back
 * through the response. Every other request returns null, except hasFeatures, which always answers
 * false.
 */
package ru.gartador.service.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.gartador.activity.LoginActivity;

/**
 * Account authenticator: adding an account opens the login screen, which reports the result.
 */
public class Authenticator extends AbstractAccountAuthenticator {

  /**
   * Kept only to build the login Intent in addAccount.
   */
  private final Context context;

  public Authenticator(final Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType, final String authTokenType,
      final String[] requiredFeatures, final Bundle options) {
    // The response extra lets LoginActivity deliver its result to the caller that asked to add the
    // account.
    final Intent intent = new Intent(context, LoginActivity.class)
        .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    final Bundle result = new Bundle();
    // The result holds only the Intent, with no account name or type, so the caller gets no
    // account from this call.
    result.putParcelable(AccountManager.KEY_INTENT, intent);
    return result;
  }

  @Override
  public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
    return null;
  }

  @Override
  public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account, final Bundle options) {
    return null;
  }

  @Override
  public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, final String authTokenType,
      final Bundle options) {
    return null;
  }

  @Override
  public String getAuthTokenLabel(final String authTokenType) {
    return null;
  }

  @Override
  public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account, final String authTokenType,
      final Bundle options) {
    return null;
  }

  @Override
  public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account, final String[] features) {
    // Answers false for any feature list, including an empty one.
    final Bundle result = new Bundle();
    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
    return result;
  }

}
