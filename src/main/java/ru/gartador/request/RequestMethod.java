/*
 * Builds the shared HTTP client and runs one API request through it, feeding the XML reply to an
 * XMLHandler. A client from createHttpClient adds a gzip Accept-Encoding and, for the API host, a
 * Basic Authorization header to each request, and it swaps gzip reply bodies for an inflating
 * wrapper, so start can read plain bytes. start takes a fresh id from the static counter and asks
 * the RequestDescription for the request. It then executes the request, rejects any status but 200
 * and parses the body into the given ParserContext. Execution, status and parsing failures leave
 * start as a RequestMethodException whose isConnectionError flag is true only for I/O errors.
 */
package ru.gartador.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthState;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.gartador.Base64;
import ru.gartador.Constants;
import ru.gartador.response.parser.ParserContext;
import ru.gartador.response.parser.XMLHandler;

public final class RequestMethod {

    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String ENCODING_GZIP = "gzip";
    private static final String HEADER_AUTH = "Authorization";

    /**
     * Built once at class load: the word Basic, a space, then Base64 of user:password from
     * Constants, encoded with getBytes() in the platform default charset.
     */
    private static final String CREDS;

    static {
        CREDS = "Basic "
                + Base64.encodeBytes((Constants.API_AUTH_USER + ":" + Constants.API_AUTH_PASSWORD)
                        .getBytes());
    }

    /**
     * The single shared instance; the private constructor keeps callers from making others, and
     * the request counter and parser factory are static anyway.
     */
    public static final RequestMethod INSTANCE = new RequestMethod();

    private RequestMethod() {
    }

    /**
     * Without a Context a fixed text is returned. Otherwise package name, versionName and
     * versionCode are appended; e.g. a package p at version 1.2, code 7 gives 'Gartador Android
     * client, p/1.2 (7) (gzip)'. If the lookup throws NameNotFoundException, the exception is
     * dropped and null is returned.
     */
    private String buildUserAgent(Context context) {
        if (context == null)
            return "Gartador Android client";
        String user_agent = null;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            user_agent = "Gartador Android client, " + info.packageName + "/" + info.versionName
                    + " (" + info.versionCode + ") (gzip)";
        } catch (PackageManager.NameNotFoundException e) {
        }
        return user_agent;
    }

    /**
     * Wraps a gzip-encoded entity so readers of getContent get decompressed bytes; each getContent
     * call opens a new GZIPInputStream over the wrapped content.
     */
    private static final class InflatingEntity extends HttpEntityWrapper {
        public InflatingEntity(final HttpEntity wrapped) {
            super(wrapped);
        }

        @Override
        public InputStream getContent() throws IOException {
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            // The inflated size is not known in advance, so -1 reports an unknown length instead
            // of passing on the compressed Content-Length.
            return -1;
        }
    }

    /**
     * Creates a client with 40 second connect and read timeouts and an 8 KB socket buffer, then
     * installs the interceptors that add headers to requests and undo gzip on replies.
     */
    public DefaultHttpClient createHttpClient(Context context) {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 40000);
        HttpConnectionParams.setSoTimeout(params, 40000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpProtocolParams.setUserAgent(params, buildUserAgent(context));

        final DefaultHttpClient client = new DefaultHttpClient(params);

        client.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(final HttpRequest request, final HttpContext context) {
                // An Accept-Encoding already set by the caller is kept; otherwise gzip is offered,
                // which the response interceptor below undoes.
                if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
                    request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
                }
                if (Constants.API_AUTH_REQUIRED) {
                    // Reads the target auth state and host that HttpClient stores in the context.
                    // The header is added only while no auth scheme has been chosen and only for
                    // the configured API host, so this interceptor sends the credentials to that
                    // host alone.
                    AuthState authState = (AuthState) context
                            .getAttribute("http.auth.target-scope");
                    HttpHost targetHost = (HttpHost) context
                            .getAttribute("http.target_host");
                    if (authState.getAuthScheme() == null
                            && Constants.API_AUTH_HOST.equals(targetHost.getHostName())) {
                        request.addHeader(HEADER_AUTH, CREDS);
                    }
                }
            }
        });

        client.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(final HttpResponse response, final HttpContext context) {
                final HttpEntity entity = response.getEntity();
                final Header encoding = entity.getContentEncoding();
                // A reply with no Content-Encoding header is left as is; otherwise the first
                // element named gzip, in any letter case, replaces the entity with an
                // InflatingEntity.
                if (encoding != null) {
                    for (HeaderElement element : encoding.getElements()) {
                        if (element.getName().equalsIgnoreCase(ENCODING_GZIP)) {
                            response.setEntity(new InflatingEntity(response.getEntity()));
                            break;
                        }
                    }
                }
            }
        });

        return client;
    }

    /**
     * Reads the whole stream into a String in 8192-char chunks, decoding with the given charset.
     * Only positive counts are appended, and the method returns once read reports end of stream
     * (-1). The finally block closes the reader and with it the stream passed in.
     */
    private static String streamToString(InputStream is, Charset charset) throws IOException {
        Reader in = new InputStreamReader(new BufferedInputStream(is), charset);
        StringBuilder result = new StringBuilder();
        char[] buffer = new char[8192];
        int cnt = 0;
        try {
            while (true) {
                cnt = in.read(buffer);
                if (cnt > 0) {
                    result.append(buffer, 0, cnt);
                }
                if (cnt < 0)
                    return result.toString();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Shared by all threads; incremented only under the class lock in start, so the first request
     * gets 1, the next 2, and so on.
     */
    private static Long requestId = 0l;
    /**
     * Created on the first start call and reused for every later parser.
     */
    private static XmlPullParserFactory pFactory;

    // throws standard android exceptions, not including
    // IOException(RequestMethodException(true) class)
    public void start(DefaultHttpClient httpClient, RequestDescription reqDesc,
            ParserContext context) throws RequestMethodException {
        // Synchronizing on the class object so every thread locks the same monitor.
        long id;
        synchronized (RequestMethod.class) {
            id = ++requestId;
        }
        // Uses the id taken under the lock, so each request gets its own value.
        HttpUriRequest r = reqDesc.buildRequest(id);
        HttpResponse response;
        try {
            // Transport failures become a connection error. A RuntimeException from execute is
            // wrapped with no handler state, since parsing has not begun.
            response = httpClient.execute(r);
        } catch (IOException e) {
            throw new RequestMethodException(e);
        } catch (RuntimeException e) {
            throw new RequestMethodException(e, null);
        }
        int code = response.getStatusLine().getStatusCode();
        // Any status but 200, other 2xx codes included, is a failure. The body is consumed first
        // so HttpClient can release the connection; an I/O error while doing so is ignored because
        // the status error is thrown anyway.
        if (code != 200) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                }
            }
            throw new RequestMethodException(code);
        }
        XMLHandler xh = null;
        if (pFactory == null)
            try {
                pFactory = XmlPullParserFactory.newInstance();
            } catch (XmlPullParserException e) {
                throw new RuntimeException("Cannot create a pull parser", e);
            }
        InputStream in = null;
        try {
            in = response.getEntity().getContent();

            // In debug builds the body is read fully and logged, then replaced by a byte stream of
            // that text encoded as UTF-8, so the parser still has a stream to read.
            if (RequestDescription.DEBUG) {
                Charset charset = Charset.forName("UTF-8");
                String result = streamToString(in, charset);
                Log.d("ReqDesc", result);
                in = new ByteArrayInputStream(result.getBytes("UTF-8"));
            }

            XmlPullParser xpp = pFactory.newPullParser();
            // A null encoding lets the parser take the encoding from the XML itself.
            xpp.setInput(in, null);
            xh = new XMLHandler(xpp, context);
            xh.handleResponse();
        } catch (IOException e) {
            throw new RequestMethodException(e);
        } catch (XmlPullParserException e) {
            throw new RequestMethodException(e, xh);
        } catch (RuntimeException e) {
            throw new RequestMethodException(e, xh);
        } finally {
            // Closes whichever stream is current, the network one or the debug copy; close errors
            // are ignored so they cannot replace the result or the exception already thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The one checked exception for a failed request. The constructor chosen sets the message and
     * whether the cause was a connection error, which callers read through isConnectionError.
     */
    public static class RequestMethodException extends Exception {
        private static final long serialVersionUID = 3234117139338549788L;
        private boolean connectionError;

        /**
         * The only constructor that marks a connection error; used for I/O failures while
         * executing the request or reading the response.
         */
        public RequestMethodException(IOException e) {
            super("Connection error", e);
            connectionError = true;
        }

        /**
         * Used for a non-200 status; the code goes into the message, e.g. 'Bad server answer,
         * code=404'.
         */
        public RequestMethodException(int responseCode) {
            super("Bad server answer, code=" + responseCode);
            connectionError = false;
        }

        /**
         * Appends the handler's dumpState output when a handler exists, so the handler state at
         * the moment of failure appears in the message.
         */
        public RequestMethodException(XmlPullParserException e, XMLHandler xh) {
            super("XML parsing exception, handler state: " + (xh != null ? xh.dumpState() : "<none>"), e);
            connectionError = false;
        }

        public RequestMethodException(RuntimeException e, XMLHandler xh) {
            super("XML parsing exception" + (xh != null ? xh.dumpState() : "<none>"), e);
            connectionError = false;
        }

        public boolean isConnectionError() {
            return connectionError;
        }
    }
}
