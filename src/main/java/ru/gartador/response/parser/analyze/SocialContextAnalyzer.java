/*
 * Hands the social data carried by the response to SocialFacade.saveSocialData for storage and
 * returns null, so the call's result carries no URI.
 */
package ru.gartador.response.parser.analyze;

import android.net.Uri;

import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.context.SocialResponseContext;
import ru.gartador.service.GartadorService;
import ru.gartador.social.SocialFacade;

public class SocialContextAnalyzer extends ContextAnalyzer<SocialResponseContext> {
    @Override
    public Uri analyze(SocialResponseContext parserContext, GartadorService context) {
        SocialFacade.saveSocialData(context, parserContext.getSocialData());
        return null;
    }
}
