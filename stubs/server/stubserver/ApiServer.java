/* Stand-in for the app's API server (not available): a small local HTTP server that answers the app's XML API,
 * its web pages and images from in-memory data. Listens on 127.0.0.1 only. */
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** POST /apihttpxml (form or multipart), GET /apihtml/... and GET /images/...; one request at a time touches the data. */
public final class ApiServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\"");
    private final HttpServer server;
    private final ExecutorService pool;
    private final State st = new State();
    private final Dispatcher dispatcher;
    private final Pages pages = new Pages(st);

    private ApiServer(int port) throws IOException {
        st.seed();
        dispatcher = new Dispatcher(st);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and returns the running server. */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
        System.out.println("Stand-in API server at http://127.0.0.1:" + s.port() + " (API: /apihttpxml)");
        Thread.currentThread().join();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            if (path.equals("/apihttpxml") && "POST".equals(ex.getRequestMethod())) {
                api(ex, base);
            } else if (path.startsWith("/images/")) {
                byte[] b;
                synchronized (st) {
                    b = st.images.get(path);
                }
                send(ex, 200, b != null ? "image/jpeg" : "image/png", b != null ? b : Pages.placeholder(path));
            } else {
                String html = null;
                if (path.startsWith("/apihtml/")) {
                    synchronized (st) {
                        html = pages.page(path, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Cookie"), base);
                    }
                }
                send(ex, html == null ? 404 : 200, "text/html; charset=UTF-8",
                    (html == null ? "<html><body><h1>Not found</h1></body></html>" : html).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String base) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), fields, files);
        } else {
            for (String kv : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    fields.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        Req.Node request;
        try {
            request = Req.Node.parse(fields.getOrDefault("xml", "")).find("request");
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null) {
            send(ex, 400, "text/plain", "Expected form field xml with <query><request>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String reply;
        synchronized (st) {
            reply = dispatcher.handle(new Req(st, base, request, files));
        }
        send(ex, 200, "text/xml; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** Splits a multipart body: text parts into fields (UTF-8), parts with a filename into files. */
    private static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        String s = new String(body, StandardCharsets.ISO_8859_1), b = "--" + boundary;
        for (int pos = s.indexOf(b); pos >= 0 && !s.startsWith("--", pos + b.length());) {
            int next = s.indexOf(b, pos + b.length());
            if (next < 0) {
                break;
            }
            String part = s.substring(pos + b.length(), next);
            int h = part.indexOf("\r\n\r\n");
            if (h >= 0) {
                String head = part.substring(0, h), content = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
                Matcher name = NAME.matcher(head);
                if (name.find()) {
                    byte[] raw = content.getBytes(StandardCharsets.ISO_8859_1);
                    if (FILE.matcher(head).find()) {
                        files.put(name.group(1), raw);
                    } else {
                        fields.put(name.group(1), new String(raw, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
