/*
 * Dialog preference that, as soon as it is created, reads session info on a background thread and
 * uses one column of it as the preference title. When the user confirms the dialog, it starts the
 * service given by Gartador.logoutIntent.
 */
package ru.gartador.preferences;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import ru.gartador.Gartador;
import ru.gartador.content.GartadorContentProvider;

/**
 * Preference that sets its title from the session info and logs out on confirmation
 */
public class LogoutPreference extends DialogPreference {

	public LogoutPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LogoutPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The query runs off the UI thread, and the title is applied later in onPostExecute on the
		// UI thread.
		new ReadAcountTask().execute();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			Context ctx = getContext();
			ctx.startService(Gartador.logoutIntent(ctx));
		}
	}

	class ReadAcountTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			Cursor c = getContext().getContentResolver().query(
					GartadorContentProvider.Helper.URI_SESSION_INFO, null, null, null, null);
			// Reads column 4 of the first row only.
			c.moveToFirst();
			String result = c.getString(4);
			c.close();
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null value leaves the title declared for the preference in place.
			if (result != null) {
				setTitle(result);
			}
		}
	}

}
