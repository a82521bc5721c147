/*
 * Turns the authorization URL from the response into a Uri and returns it, or returns null when
 * the response carries no URL.
 */
package ru.gartador.response.parser.analyze;

import android.net.Uri;

import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.context.GetTwitterAuthUrlContext;
import ru.gartador.service.GartadorService;

public class GetTwitterAuthUrlAnalyzer extends ContextAnalyzer<GetTwitterAuthUrlContext> {
    @Override
    public Uri analyze(GetTwitterAuthUrlContext parserContext, GartadorService context) {
        String url = parserContext.getUrl();

        return url != null ? Uri.parse(url) : null;
    }
}
