package ru.gartador.service.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Sync adapter of the account. Sync is switched off for the account, so there is nothing to do.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

  public SyncAdapter(final Context context, final boolean autoInitialize) {
    super(context, autoInitialize);
  }

  @Override
  public void onPerformSync(final Account account, final Bundle extras, final String authority,
      final ContentProviderClient provider, final SyncResult syncResult) {
  }

}
