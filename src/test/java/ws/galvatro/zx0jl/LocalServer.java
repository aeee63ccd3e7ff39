package ws.galvatro.zx0jl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A small HTTP server on 127.0.0.1 that stands in for a remote server in tests. */
public final class LocalServer {

    /** One request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String uri;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.uri = exchange.getRequestURI().toString();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        /**
         * Gives only the first value, or null when the header is absent.
         */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }

        public String bodyText() {
            // Decodes with the platform default charset.
            return new String(body);
        }
    }

    /** What the server answers to a path. */
    public interface Answer {
        void answer(HttpExchange exchange) throws IOException;
    }

    private final HttpServer server;
    private final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();
    /**
     * Keyed by path without the query string; a second on() for the same path replaces the first.
     */
    private final Map<String, Answer> answers = new java.util.concurrent.ConcurrentHashMap<String, Answer>();

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back. Backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops when read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
            // Recorded before answering, so a test still sees the request if its Answer throws.
            requests.add(new Request(exchange, body.toByteArray()));
            Answer answer = answers.get(exchange.getRequestURI().getPath());
            if (answer != null) {
                answer.answer(exchange);
            } else {
                reply(exchange, 200, "ok".getBytes());
            }
            // An Answer must send the response headers itself, for example through reply, before
            // the exchange is closed here.
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public void on(String path, Answer answer) {
        answers.put(path, answer);
    }

    public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // -1 tells HttpServer there is no body, while 0 would mean chunked; for example,
        // reply(exchange, 204, new byte[0]) sends length -1 and writes nothing.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** The next request, waiting up to ten seconds; null when none came. */
    public Request take() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Does not wait; null when no request is queued.
     */
    public Request poll() {
        return requests.poll();
    }

    public void stop() {
        // Delay 0 stops at once without waiting for exchanges still running.
        server.stop(0);
    }
}
