/*
 * Parses a social-network connection response by passing every simple name/value pair to a
 * SocialConnectionProcessor created for the given SocialConnection. getSocialData reads the
 * accumulated result back from the processor, and getAnalyzer supplies a shared
 * SocialContextAnalyzer. destroy nulls the processor reference, so getSocialData has to be called
 * before destroy.
 */
package ru.gartador.response.parser.context;

import ru.gartador.data.SocialConnectionData;
import ru.gartador.response.parser.ContextAnalyzer;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.analyze.SocialContextAnalyzer;
import ru.gartador.response.parser.processor.SocialConnectionProcessor;
import ru.gartador.social.SocialConnection;

public class SocialResponseContext extends ParserContext {
    
    private static final SocialContextAnalyzer ANALYZER = new SocialContextAnalyzer();

    /**
     * Non-null from construction until destroy.
     */
    private SocialConnectionProcessor scProcessor = null;

    public SocialResponseContext(SocialConnection socialConnection) {
        scProcessor = new SocialConnectionProcessor(socialConnection);
        defineSimpleResultHandler(new ParserContext.SimpleResultHandler() {
            @Override
            public void handleValue(String name, String value) {
                scProcessor.processValue(name, value);
            }
        });
    }

    public SocialConnectionData getSocialData() {
        return scProcessor.getData();
    }
    
    @Override
    protected <T extends ParserContext> ContextAnalyzer<T> getAnalyzer() {
        return (ContextAnalyzer<T>)ANALYZER;
    }

    @Override
    public void destroy() {
        super.destroy();
        scProcessor.setContext(null);
        scProcessor = null;
    }
}
