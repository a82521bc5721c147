/* Stand-in for the app's API server (not available): one parsed API request and its reply. */
package stubserver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The request element with typed look-ups of its parameters, plus the reply being built. */
final class Req {
    /**
     * An element of the request XML. A small parser of its own (no DOM), so the server also runs inside
     * a Robolectric sandbox, whose class loader gives org.w3c.dom from the Android classes.
     */
    static final class Node {
        private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
        final String name;
        final Map<String, String> attrs = new HashMap<>();
        final List<Node> kids = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        Node(String name) {
            this.name = name;
        }

        String text() {
            StringBuilder sb = new StringBuilder(text);
            for (Node k : kids) {
                sb.append(k.text());
            }
            return sb.toString();
        }

        Node find(String n) {
            for (Node k : kids) {
                Node f = k.name.equals(n) ? k : k.find(n);
                if (f != null) {
                    return f;
                }
            }
            return null;
        }

        /** Elements, attributes and text; declarations and comments are skipped. */
        static Node parse(String s) {
            Deque<Node> open = new ArrayDeque<>();
            open.push(new Node("#document"));
            int i = 0;
            while (i < s.length()) {
                int lt = s.indexOf('<', i);
                open.peek().text.append(unescape(s.substring(i, lt < 0 ? s.length() : lt)));
                if (lt < 0) {
                    break;
                }
                if (s.startsWith("<![CDATA[", lt)) {
                    int end = s.indexOf("]]>", lt);
                    open.peek().text.append(s, lt + 9, end);
                    i = end + 3;
                    continue;
                }
                int gt = s.indexOf(s.startsWith("<!--", lt) ? "-->" : ">", lt);
                String tag = s.substring(lt + 1, gt);
                i = gt + (s.startsWith("<!--", lt) ? 3 : 1);
                if (tag.startsWith("/")) {
                    open.pop();
                } else if (!tag.startsWith("?") && !tag.startsWith("!")) {
                    boolean empty = tag.endsWith("/");
                    String[] parts = (empty ? tag.substring(0, tag.length() - 1) : tag).trim().split("\\s+", 2);
                    Node n = new Node(parts[0]);
                    for (Matcher m = ATTR.matcher(parts.length > 1 ? parts[1] : ""); m.find();) {
                        n.attrs.put(m.group(1), unescape(m.group(2) != null ? m.group(2) : m.group(3)));
                    }
                    open.peek().kids.add(n);
                    if (!empty) {
                        open.push(n);
                    }
                }
            }
            while (open.size() > 1) {
                open.pop();
            }
            return open.pop();
        }

        private static String unescape(String s) {
            if (s.indexOf('&') < 0) {
                return s;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                int semi = s.indexOf(';', i);
                if (s.charAt(i) != '&' || semi < 0) {
                    sb.append(s.charAt(i));
                    continue;
                }
                String e = s.substring(i + 1, semi);
                switch (e) {
                case "lt": sb.append('<'); break;
                case "gt": sb.append('>'); break;
                case "amp": sb.append('&'); break;
                case "quot": sb.append('"'); break;
                case "apos": sb.append('\''); break;
                default:
                    sb.appendCodePoint(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1)));
                }
                i = semi;
            }
            return sb.toString();
        }
    }

    /** An error reply: code and message, shown to the user. */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    final State st;
    final String base;
    final Node el;
    final Map<String, byte[]> files;
    final String type, action;
    final int id;
    final Xml out = new Xml();
    State.User user;
    String skey;
    int code;
    String msg;

    Req(State st, String base, Node el, Map<String, byte[]> files) {
        this.st = st;
        this.base = base;
        this.el = el;
        this.files = files;
        type = el.attrs.getOrDefault("type", "");
        action = el.attrs.getOrDefault("action", "");
        int i;
        try {
            i = Integer.parseInt(el.attrs.getOrDefault("id", ""));
        } catch (NumberFormatException e) {
            i = 0;
        }
        id = i;
        skey = s("skey");
    }

    String s(String name) {
        return text(el, name);
    }

    String s(String name, String def) {
        String v = s(name);
        return v == null || v.trim().isEmpty() ? def : v.trim();
    }

    long l(String name, long def) {
        try {
            return Long.parseLong(s(name, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    double d(String name, double def) {
        try {
            return Double.parseDouble(s(name, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    boolean flag(String name) {
        return "1".equals(s(name, ""));
    }

    /** Must have: a parameter that is missing or empty gives an error. */
    String need(String name) throws ApiError {
        String v = s(name, null);
        if (v == null) {
            throw new ApiError(3, "Missing parameter: " + name);
        }
        return v;
    }

    /** One page of the list, by the request's offset and limit. */
    <T> List<T> page(List<T> all) {
        int off = (int) Math.max(0, l("offset", 0));
        int lim = (int) l("limit", 20);
        if (off >= all.size()) {
            return Collections.emptyList();
        }
        return all.subList(off, lim <= 0 ? all.size() : Math.min(all.size(), off + lim));
    }

    /** Opens a list wrapper with its paging values. */
    void list(String name, int count) {
        out.open(name).leaf("count", count).leaf("limit", l("limit", 20)).leaf("offset", Math.max(0, l("offset", 0)));
    }

    /** Elements along a path of names, e.g. ("event_types", "event_type"). */
    List<Node> all(String... path) {
        List<Node> level = Collections.singletonList(el);
        for (String name : path) {
            List<Node> next = new ArrayList<>();
            for (Node e : level) {
                next.addAll(children(e, name));
            }
            level = next;
        }
        return level;
    }

    static List<Node> children(Node p, String name) {
        List<Node> r = new ArrayList<>();
        for (Node n : p.kids) {
            if (name.equals(n.name)) {
                r.add(n);
            }
        }
        return r;
    }

    static String text(Node p, String name) {
        List<Node> c = children(p, name);
        return c.isEmpty() ? null : c.get(0).text();
    }
}
