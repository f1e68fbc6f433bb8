// Stand-in for the app's content server (Constants.API_URL): a small HTTP server on localhost.
// POST /list (form fields name, type) answers [{"id": "http://localhost:<port>/files/<type>/Original/<file>"}]
// for the files in <root>/<type>/Original, sorted by name; GET /files/<path> serves <root>/<path>.
// Run: java contentserver.ContentServer <rootFolder> [port=8910]
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ContentServer {

    private static final int DEFAULT_PORT = 8910;

    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        File root = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        int bound = start(root, port);
        System.out.println("Serving " + root.getAbsolutePath() + " on http://localhost:" + bound + "/");
    }

    // Starts serving root on localhost; returns the port (port 0 picks a free one).
    public static synchronized int start(final File root, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final int bound = server.getAddress().getPort();
        server.createContext("/list", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, "text/plain", new byte[0]);
                    return;
                }
                Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8"));
                String type = form.containsKey("type") ? form.get("type") : "";
                send(exchange, 200, "application/json; charset=utf-8",
                        list(root, type, bound).getBytes("UTF-8"));
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath().substring("/files/".length());
                File file = new File(root, path);
                if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()
                        || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
                    return;
                }
                send(exchange, 200, contentType(file.getName()), readAll(new FileInputStream(file)));
            }
        });
        server.start();
        return bound;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // The JSON array of {"id": url} for the files in <root>/<type>/Original, sorted by name.
    private static String list(File root, String type, int port) {
        File[] files = new File(new File(root, type), "Original").listFiles();
        StringBuilder json = new StringBuilder("[");
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                if (json.length() > 1) {
                    json.append(",");
                }
                json.append("{\"id\":\"").append(escape(fileUrl(port, type + "/Original/" + file.getName())))
                        .append("\"}");
            }
        }
        return json.append("]").toString();
    }

    private static String fileUrl(int port, String path) {
        try {
            return new URI("http", null, "localhost", port, "/files/" + path, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String contentType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
