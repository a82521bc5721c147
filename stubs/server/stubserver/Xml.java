/* Stand-in for the app's API server (not available): a tiny writer for the XML replies. */
package stubserver;

import java.util.ArrayDeque;
import java.util.Deque;

/** Appends elements in order; open/close nest, leaf writes one text element. */
final class Xml {
    private final StringBuilder sb = new StringBuilder();
    private final Deque<String> stack = new ArrayDeque<>();

    Xml open(String name) {
        sb.append('<').append(name).append('>');
        stack.push(name);
        return this;
    }

    Xml close() {
        sb.append("</").append(stack.pop()).append('>');
        return this;
    }

    /** A null or empty value is left out; anything else is written as escaped text. */
    Xml leaf(String name, Object value) {
        if (value != null && !"".equals(value)) {
            sb.append('<').append(name).append('>');
            esc(sb, String.valueOf(value));
            sb.append("</").append(name).append('>');
        }
        return this;
    }

    Xml raw(String s) {
        sb.append(s);
        return this;
    }

    static String esc(String s) {
        return esc(new StringBuilder(), s).toString();
    }

    private static StringBuilder esc(StringBuilder out, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '&': out.append("&amp;"); break;
            case '"': out.append("&quot;"); break;
            default: out.append(c);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
