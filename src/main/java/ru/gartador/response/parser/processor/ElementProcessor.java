package ru.gartador.response.parser.processor;

import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import ru.gartador.Constants;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.utils.AppUtils;

/**
 * Handles one XML element of a response: takes the values of its leaf children, then posts its
 * result to the context on sync. Processors are made per element by a {@link Descriptor}.
 */
public abstract class ElementProcessor {

    protected static final boolean DEBUG = Constants.DEBUG_PARSER;

    /** Context the results go to; given by the parent element's processor. */
    protected ParserContext context;

    public void setContext(final ParserContext context) {
        this.context = context;
    }

    /**
     * @return whether the value was taken; an untaken one goes to the context's simple result
     *         handler
     */
    public boolean processValue(final String name, final String value) {
        return false;
    }

    /** Called when the element ends, after all its children. */
    public void syncData() {
    }

    /** @return context for the processors of child elements; asked once per child */
    public ParserContext childContext() {
        return context;
    }

    protected boolean ignoreAttributes() {
        return true;
    }

    /** @return whether to go on with the element's next attribute */
    protected boolean processAttribute(final String name, final String value) {
        return true;
    }

    /** Hands the attributes of the parser's current start tag to {@link #processAttribute}. */
    public void processAttributes(final XmlPullParser parser) {
        if (ignoreAttributes()) {
            return;
        }
        final int count = parser.getAttributeCount();
        int i = 0;
        while (i < count && processAttribute(parser.getAttributeName(i), parser.getAttributeValue(i))) {
            i++;
        }
    }

    // Lenient helper parsers: a bad value gives 0, false or null.

    protected static int parseInt(final String value) {
        return AppUtils.parseInt(value);
    }

    protected static long parseLong(final String value) {
        return AppUtils.parseLong(value);
    }

    protected static double parseDouble(final String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected static boolean parseBoolean(final String value) {
        return AppUtils.parseBoolean(value);
    }

    protected static Date parseDate(final String value) {
        return AppUtils.parseDate(value);
    }

    /**
     * Makes the processor of an element. The tree built by {@link DescriptorBuilder} also answers
     * which descriptor handles a child element.
     */
    public abstract static class Descriptor {
        /** @return a new processor, or null for an element that only groups its children */
        public abstract ElementProcessor createProcessor();

        /** @return descriptor of the named child element, or null when that child is a value */
        public Descriptor getChild(final String name) {
            return null;
        }
    }

    /** Node of the element tree. */
    private static final class Node extends Descriptor {
        final Node parent;
        final Descriptor descriptor;
        final HashMap<String, Node> children = new HashMap<String, Node>();

        Node(final Node parent, final Descriptor descriptor) {
            this.parent = parent;
            this.descriptor = descriptor;
        }

        @Override
        public ElementProcessor createProcessor() {
            return descriptor == null ? null : descriptor.createProcessor();
        }

        @Override
        public Descriptor getChild(final String name) {
            return children.get(name);
        }
    }

    /**
     * Builds the element tree: {@code element} and {@code list} go one level down, {@code up},
     * {@code to} and {@code toGartador} climb back. {@link #build()} gives the document level,
     * whose only child is the {@code gartador} root element.
     */
    public static final class DescriptorBuilder {
        private final Node document = new Node(null, null);
        /** First node made for each descriptor, for {@link #to} when it is not an ancestor. */
        private final HashMap<Descriptor, Node> firstNodes = new HashMap<Descriptor, Node>();
        private Node gartador;
        private Node current = document;

        public DescriptorBuilder gartador() {
            current = document;
            element("gartador", EasyElementProcessor.GARTADOR_DESCRIPTOR);
            gartador = current;
            return this;
        }

        /** An element with no processor of its own: its values go to the enclosing processor. */
        public DescriptorBuilder element(final String name) {
            return element(name, null);
        }

        public DescriptorBuilder element(final String name, final Descriptor descriptor) {
            final Node node = new Node(current, descriptor);
            current.children.put(name, node);
            if (descriptor != null && !firstNodes.containsKey(descriptor)) {
                firstNodes.put(descriptor, node);
            }
            current = node;
            return this;
        }

        /** A list wrapper with paging values. */
        public DescriptorBuilder list(final String name) {
            return element(name, ListProcessor.DESCRIPTOR);
        }

        public DescriptorBuilder notifications(final String name) {
            return element(name, NotificationsProcessor.DESCRIPTOR);
        }

        public DescriptorBuilder up() {
            current = current.parent;
            return this;
        }

        /** Climbs to the nearest ancestor handled by the descriptor, else to its first element. */
        public DescriptorBuilder to(final Descriptor descriptor) {
            Node node = current;
            while (node != null && node.descriptor != descriptor) {
                node = node.parent;
            }
            current = node != null ? node : firstNodes.get(descriptor);
            return this;
        }

        public DescriptorBuilder toGartador() {
            current = gartador;
            return this;
        }

        public Descriptor build() {
            return document;
        }
    }
}
