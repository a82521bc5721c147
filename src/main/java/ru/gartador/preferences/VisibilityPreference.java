/*
 * List preference for the user's visibility status. On creation it reads the stored status and
 * shows the matching label as its summary. When the user confirms a choice, it sends a
 * set-visibility request and shows a progress dialog. On success it writes the new status to the
 * current user info and updates the summary; on error it shows a toast. Either way the dialog is
 * dismissed.
 */
package ru.gartador.preferences;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import ru.gartador.Constants;
import ru.gartador.R;
import ru.gartador.content.GartadorContentProvider;
import ru.gartador.request.Operation;
import ru.gartador.request.builder.SetVisibilityStatusRequestBuilder;
import ru.gartador.utils.GUIUtils;
import ru.gartador.utils.ServiceRequestPerformer;
import ru.gartador.widget.ProgressDialog;

/**
 * Preference that update own summary
 */
public class VisibilityPreference extends ListPreference {

	private static final String TAG = "VisibilityPreference";

	private static final boolean DEBUG = Constants.DEBUG_GUI;

	private Activity activity;

	private SetVisibilityStatusRequestBuilder builder;

	/**
	 * Parallel to guiValues: the label for an API value is at the same index.
	 */
	private String[] apiValues;

	private String[] guiValues;

	/**
	 * Written on the UI thread and read from request callbacks and from the posted Runnable.
	 */
	private volatile String newVisibility;
	
	ProgressDialog progressDialog;

	public VisibilityPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VisibilityPreference(Context context) {
		super(context);
		init();
	}

	private void init() {
		// The context must be an Activity, because updateGui posts through runOnUiThread; any
		// other context makes this cast throw ClassCastException.
		activity = (Activity) getContext();
		apiValues = getContext().getResources().getStringArray(R.array.visibility_api_values);
		guiValues = getContext().getResources().getStringArray(R.array.visibility_gui_values);
		new RetrieveVisibilityTask().execute();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			builder = new SetVisibilityStatusRequestBuilder(getContext(),
					createApiMethodsSupport());
			// After super.onDialogClosed, getValue already holds the chosen entry value.
			newVisibility = getValue();
			builder.setVisibilityStatus(newVisibility);
			
			builder.execute();
			// Dismissed in updateGui once the request reports success or error.
			progressDialog = GUIUtils.showProgressDialog(getContext(), false);
		}
	}

	/**
	 * Can be called from any callback thread, because all view work is posted to the UI thread.
	 */
	private synchronized void updateGui(final boolean isNewSummary,
			final String errorMessage) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if (isNewSummary) {
					List<String> temp = Arrays.asList(apiValues);
					int number = temp.indexOf(newVisibility);						
					String result = guiValues[number];
				
					setSummary(result);
				}
				else if(!isNewSummary) {
					GUIUtils.showToast(getContext(),errorMessage);
				}
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}				
			}
		});
	}

	private ServiceRequestPerformer createApiMethodsSupport() {
		return new ServiceRequestPerformer(getContext(), new ServiceRequestPerformer.RequestCallback() {

			@Override
			protected boolean filterOperation(Operation op) {
				// Only the operation of the most recently created builder is handled.
				return op == builder.getOperation();
			}

			@Override
			protected void onError(Operation operation, int errorCode,
					String internalMessage) {
				if (DEBUG)
					Log.i(TAG, "Error code: " + errorCode);
				super.onError(operation, errorCode, internalMessage);
				updateGui(false, internalMessage);
			}

			@Override
			protected void onSuccess(Operation operation, String message,
					Uri dataUri) {
				super.onSuccess(operation, message, dataUri);
				if (DEBUG)
					Log.i(TAG, "onSuccess");
				
				final ContentValues cv = new ContentValues(1);
				// Same column that RetrieveVisibilityTask reads, so the stored status matches the
				// new summary.
				cv.put("visibility_status", newVisibility);
				activity.getContentResolver().update(
						GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, cv, null, null);

				updateGui(true, "");
			}
		});
	}

	class RetrieveVisibilityTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			Cursor c = getContext().getContentResolver().query(
					GartadorContentProvider.Helper.URI_CURRENT_USER_INFO,
					new String[] { "visibility_status" }, null,
					null, null);
			
			String result = null;
			// An empty cursor is closed and yields null; a null cursor also yields null.
			if (c != null && !c.moveToFirst()) {
				c.close();
			} else if (c != null) {
				try {
					List<String> temp = Arrays.asList(apiValues);
					int number = temp.indexOf(c.getString(0));						
					// A stored value missing from apiValues leaves the summary unchanged.
					if (number >= 0) {
						result = guiValues[number];
					}
									
				} finally {
					c.close();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				setSummary(result);
			}
		}
	}

}
