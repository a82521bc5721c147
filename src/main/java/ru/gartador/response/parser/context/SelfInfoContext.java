/*
 * Handles the current user's info response the same way UserInfoContext does. It adds a debug log
 * of each posted object when Constants.DEBUG_API is set, and supplies a shared SelfInfoAnalyzer
 * through getAnalyzer.
 */
package ru.gartador.response.parser.context;

import android.util.Log;

import ru.gartador.Constants;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.analyze.SelfInfoAnalyzer;
import ru.gartador.utils.Format;

public class SelfInfoContext extends UserInfoContext {
	
	private static final String TAG = "SelfInfoC";
	private static final SelfInfoAnalyzer ANALYZER = new SelfInfoAnalyzer();

	@Override
	public void postData(Object data) {
		// Logging happens before delegation, so objects the parent ignores are logged too.
		if (Constants.DEBUG_API) Log.d(TAG, Format.entityToString(data));
		super.postData(data);
	}
    
	@Override
	protected <T extends ParserContext> ContextAnalyzer<T> getAnalyzer() {
		return (ContextAnalyzer<T>)ANALYZER;
	}
}
