package ru.gartador.response.parser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.gartador.response.parser.processor.ElementProcessor;

/**
 * Walks a response document with a pull parser along {@link Description#PARSER_DESCRIPTION}:
 * makes a processor for each described element, gives it the leaf values below it and syncs it
 * when the element ends. Values no processor takes go to its context's simple result handler.
 */
public class XMLHandler {

    /** One open element. */
    private static final class Level {
        final String name;
        final ElementProcessor.Descriptor descriptor;
        /** Processor in charge: the element's own, or the enclosing one for a grouping element. */
        final ElementProcessor processor;
        /** Context of that processor. */
        final ParserContext context;
        final boolean own;

        Level(final String name, final ElementProcessor.Descriptor descriptor,
                final ElementProcessor processor, final ParserContext context, final boolean own) {
            this.name = name;
            this.descriptor = descriptor;
            this.processor = processor;
            this.context = context;
            this.own = own;
        }
    }

    private final XmlPullParser parser;
    private final ParserContext context;
    private final ArrayList<Level> levels = new ArrayList<Level>();

    public XMLHandler(final XmlPullParser parser, final ParserContext context) {
        this.parser = parser;
        this.context = context;
    }

    /**
     * Parses the whole document into the context.
     */
    public void handleResponse() throws IOException, XmlPullParserException {
        Level top = new Level("", Description.PARSER_DESCRIPTION, null, context, false);
        levels.add(top);
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                final ElementProcessor.Descriptor child = top.descriptor.getChild(name);
                if (child == null) {
                    handleValue(top, name, readValue());
                    continue;
                }
                final ParserContext childContext = top.processor == null ? top.context : top.processor.childContext();
                final ElementProcessor p = child.createProcessor();
                if (p == null) {
                    top = new Level(name, child, top.processor, top.context, false);
                } else {
                    p.setContext(childContext);
                    top = new Level(name, child, p, childContext, true);
                    p.processAttributes(parser);
                }
                levels.add(top);
            } else if (event == XmlPullParser.END_TAG) {
                if (top.own) {
                    top.processor.syncData();
                }
                levels.remove(levels.size() - 1);
                top = levels.get(levels.size() - 1);
            }
        }
    }

    /**
     * Reads the current element to its end.
     * @return its text, or null when it holds elements
     */
    private String readValue() throws IOException, XmlPullParserException {
        final StringBuilder text = new StringBuilder();
        boolean nested = false;
        for (int depth = 1; depth > 0;) {
            switch (parser.next()) {
            case XmlPullParser.START_TAG:
                nested = true;
                depth++;
                break;
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.TEXT:
                text.append(parser.getText());
                break;
            case XmlPullParser.END_DOCUMENT:
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            default:
                break;
            }
        }
        return nested ? null : text.toString();
    }

    private static void handleValue(final Level level, final String name, final String value) {
        if (value == null || level.processor == null || level.processor.processValue(name, value)) {
            return;
        }
        final ParserContext.SimpleResultHandler handler = level.context.simpleResultHandler;
        if (handler != null) {
            handler.handleValue(name, value);
        }
    }

    /** @return the open elements, processor, context and parser position, for error reports */
    public String dumpState() {
        final StringBuilder b = new StringBuilder();
        for (Level l : levels) {
            b.append(l.name).append('/');
        }
        if (!levels.isEmpty()) {
            final Level top = levels.get(levels.size() - 1);
            b.append(" processor=").append(top.processor).append(" context=").append(top.context);
        }
        return b.append(" at ").append(parser.getPositionDescription()).toString();
    }
}
