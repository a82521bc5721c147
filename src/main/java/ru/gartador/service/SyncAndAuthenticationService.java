/*
 * Hosts the account authenticator and the sync adapter in one service. Both are created in
 * onCreate, and onBind returns the binder matching the intent action, either the AccountManager
 * authenticator action or the platform sync adapter action. It returns null for any other action.
 */
package ru.gartador.service;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.gartador.Gartador;
import ru.gartador.service.auth.Authenticator;
import ru.gartador.service.sync.SyncAdapter;

public class SyncAndAuthenticationService extends Service {
   
   private SyncAdapter syncAdapter;
   private Authenticator authenticator;
   
   public Gartador getGartador() {
      // Assumes the application object is a Gartador and throws ClassCastException otherwise.
      return (Gartador) getApplication();
   }

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new Authenticator(this);
      syncAdapter = new SyncAdapter(this, true);
	}

	@Override
	public IBinder onBind(Intent intent) {
	   
	   final String action = intent.getAction();
      if(AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(action)) {
         return authenticator.getIBinder();
      }
      
      if("android.content.SyncAdapter".equals(action)) {
         return syncAdapter.getSyncAdapterBinder();
      }
      
      return null;
	}
}
