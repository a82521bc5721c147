/*
 * Collects the server's reply to adding a place into one AddPlaceResultData that serves as both
 * the result and the model. The result handler fills it from key/value pairs. The static analyzer
 * then turns the parsed place id into a link to that place's profile screen.
 */
package ru.gartador.response.parser.context;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;

import ru.gartador.data.AddPlaceResultData;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.service.GartadorService;

public class AddNewPlaceContext extends ParserContext {
	public static final String
		KEY_PLACE_ID = "place_id",
		KEY_TEXT = "text",
		KEY_URL = "url";

	private static final ContextAnalyzer<AddNewPlaceContext> ANALYZER = new ContextAnalyzer<AddNewPlaceContext>() {
		@Override
		public Uri analyze(AddNewPlaceContext parserContext, GartadorService context) {
			long id = parserContext.getResultData().getId();
			return Uri.parse("gartador://place/profile/" + id);
		}
	};

	/**
	 * Created eagerly, so getResultData and getModel return this object even before any value is
	 * parsed.
	 */
	private AddPlaceResultData resultData = new AddPlaceResultData();

	public AddNewPlaceContext() {
		defineSimpleResultHandler(new SimpleResultHandler() {

			@Override
			public void handleValue(String key, String text) {
				// An empty place_id is skipped so that Long.parseLong is not handed an empty
				// string; non-numeric text still makes it throw NumberFormatException.
				if (KEY_PLACE_ID.equals(key) && !TextUtils.isEmpty(text))
					resultData.setId(Long.parseLong(text));
				else if (KEY_TEXT.equals(key))
					resultData.setText(text);
				else if (KEY_URL.equals(key))
					resultData.setUrl(text);
			}
		});
	}

	public AddPlaceResultData getResultData() {
		return resultData;
	}

	@Override
	public Serializable getModel() {
		return resultData;
	}

	@Override
	protected <T extends ParserContext> ContextAnalyzer<T> getAnalyzer() {
		// The static analyzer is typed to this class while the method is generic, so it is cast
		// through the raw type.
		return (ContextAnalyzer<T>) (ContextAnalyzer) ANALYZER;
	}
}
