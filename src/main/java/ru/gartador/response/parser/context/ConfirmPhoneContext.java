/*
 * Captures the confirmed phone number from the reply. The static analyzer writes that number into
 * the current user's stored profile, and can also move the saved login identifier to it. It always
 * returns no link.
 */
package ru.gartador.response.parser.context;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.Serializable;

import ru.gartador.content.GartadorContentProvider;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.service.GartadorService;

public class ConfirmPhoneContext extends ParserContext {
	private static final ContextAnalyzer<ConfirmPhoneContext> ANALYZER = new ContextAnalyzer<ConfirmPhoneContext>() {
		@Override
		public Uri analyze(ConfirmPhoneContext parserContext, GartadorService context) {
			String data = parserContext.getResultData();

			// Nothing is stored when the reply carried no phone key.
			if (data != null) {
				long uid = context.getGartador().getAuthManager().getUserId();
				ContentResolver cr = context.getContentResolver();
				// Restricts the update to the signed-in user's row, using the id from the auth
				// manager.
				String where = "id=" + uid;
				ContentValues cv = new ContentValues(1);
				cv.put("phone", data);

				cr.update(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, cv, where, null);

				Cursor c = cr.query(GartadorContentProvider.Helper.URI_SESSION_INFO, new String[] { "id" }, null, null, null);

				if (c != null)
					try {
						// Only the first session row is read.
						c.moveToFirst();
						String id = c.getString(3);

						// a phone-number login identifier follows the confirmed phone
						if (id.matches("\\+\\d+")) {
							// The same ContentValues is reused, so it is cleared so that the phone
							// column is not sent with the identifier update.
							cv.clear();
							cv.put("id", data);
							cr.update(GartadorContentProvider.Helper.URI_USER_IDENTIFIER, cv, null, null);
						}
					} finally {
						// Closed in finally so the cursor is released even if the read or the
						// update throws.
						c.close();
					}

			}
			return null;
		}
	};

	/**
	 * Stays null when the reply has no phone key; the analyzer checks for that.
	 */
	private String resultData;

	public ConfirmPhoneContext() {
		defineSimpleResultHandler(new SimpleResultHandler() {

			@Override
			public void handleValue(String key, String text) {
				if ("phone".equals(key))
					resultData = text;
			}
		});
	}

	public String getResultData() {
		return resultData;
	}

	@Override
	public Serializable getModel() {
		return resultData;
	}

	@Override
	protected <T extends ParserContext> ContextAnalyzer<T> getAnalyzer() {
		return (ContextAnalyzer<T>) (ContextAnalyzer) ANALYZER;
	}
}
