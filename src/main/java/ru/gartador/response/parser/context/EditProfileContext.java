/*
 * Parses requests to change the email or phone number. The static analyzer then marks the current
 * user's stored profile as waiting for confirmation. It puts only the values that arrived into the
 * update and returns no link.
 */
package ru.gartador.response.parser.context;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;

import ru.gartador.content.GartadorContentProvider;
import ru.gartador.data.EditProfileResultData;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.service.GartadorService;

public class EditProfileContext extends ParserContext {
	private static final ContextAnalyzer<EditProfileContext> ANALYZER = new ContextAnalyzer<EditProfileContext>() {
		@Override
		public Uri analyze(EditProfileContext parserContext, GartadorService context) {
			EditProfileResultData data = parserContext.getResultData();
			// When neither value is set, the provider is not touched at all.
			if (!TextUtils.isEmpty(data.getNewMail()) || !TextUtils.isEmpty(data.getNewPhone())) {

				long uid = context.getGartador().getAuthManager().getUserId();
				ContentResolver cr = context.getContentResolver();
				// Restricts the update to the signed-in user's row.
				String where = "id=" + uid;
				ContentValues cv = new ContentValues();
				// Each pending value goes in with its own confirm flag set to 1; for example a
				// phone-only change writes new_phone and confirm_phone and leaves the email
				// columns unchanged.
				if (!TextUtils.isEmpty(data.getNewMail())) {
					cv.put("new_email", data.getNewMail());
					cv.put("confirm_email", 1);
				}
				if (!TextUtils.isEmpty(data.getNewPhone())) {
					cv.put("new_phone", data.getNewPhone());
					cv.put("confirm_phone", 1);
				}

				cr.update(GartadorContentProvider.Helper.URI_CURRENT_USER_INFO, cv, where, null);

			}
			return null;
		}
	};

	/**
	 * Created eagerly, so the analyzer can read it even when neither key arrived.
	 */
	private EditProfileResultData resultData = new EditProfileResultData();

	public EditProfileContext() {

		defineSimpleResultHandler(new SimpleResultHandler() {

			@Override
			public void handleValue(String key, String text) {
				if ("request_phone_change".equals(key))
					resultData.setNewPhone(text);
				else if ("request_email_change".equals(key))
					resultData.setNewMail(text);
			}
		});
	}

	public EditProfileResultData getResultData() {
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
