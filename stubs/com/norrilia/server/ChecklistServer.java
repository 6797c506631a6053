// Stands in for the checklist app's backend service (its OAuth, REST and private API, the media file
// host and the remote configuration), which cannot be had here. A small working replacement on the
// JDK's HTTP server, written from the client code in com.norrilia.android.api: state lives in memory,
// templates and wizard campaigns come from a data file (default stubs/server-data.json, system
// property checklist.server.data). It listens on 127.0.0.1 only, port 8642 unless told otherwise.
//
//   java -cp <classes:jackson jars> com.norrilia.server.ChecklistServer [port]
package com.norrilia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChecklistServer {

    public static final int DEFAULT_PORT = 8642;

    private static final Pattern CONFIG_LOCATION =
            Pattern.compile("<setting\\s+name=\"config-location\"\\s*>\\s*([^<\\s]+)\\s*</setting>");

    private final int port;
    private final Store store;
    private HttpServer server;
    private ExecutorService executor;

    public ChecklistServer() {
        this(Integer.getInteger("checklist.server.port", DEFAULT_PORT));
    }

    public ChecklistServer(int port) {
        this.port = port;
        this.store = new Store(new File(System.getProperty("checklist.server.data", "stubs/server-data.json")));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("checklist.server.port", DEFAULT_PORT);
        new ChecklistServer(port).start();
        System.out.println("Checklist server listening on http://127.0.0.1:" + port);
    }

    public synchronized ChecklistServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Store.Res res;
        try {
            res = dispatch(ex);
        } catch (Exception e) {
            e.printStackTrace();
            res = Store.status(500);
        }
        for (Map.Entry<String, String> h : res.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    private Store.Res dispatch(HttpExchange ex) throws IOException {
        Store.Req req = new Store.Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getRawPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        req.base = "http://" + (host == null ? "127.0.0.1:" + port : host);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            req.bearer = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : auth.trim();
        }
        req.subscriber = ex.getRequestHeaders().getFirst("x-subscriber-id");
        req.cid = ex.getRequestHeaders().getFirst("x-client-uuid");
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), req.params);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type, req);
        }
        if (req.path.startsWith("/files/")) {
            return store.download(req.path.substring("/files/".length()));
        }
        Store.Res config = "GET".equals(req.method) ? remoteConfig(req.path) : null;
        return config != null ? config : store.handle(req);
    }

    /**
     * Serves the bundled configuration at the path its own config-location setting names, read
     * from the app's resources (system property checklist.server.res, default src/main/res).
     */
    private Store.Res remoteConfig(String path) throws IOException {
        File[] dirs = new File(System.getProperty("checklist.server.res", "src/main/res")).listFiles();
        if (dirs == null) {
            return null;
        }
        for (File dir : dirs) {
            File[] files = dir.isDirectory() ? dir.listFiles((d, n) -> n.endsWith(".xml")) : null;
            for (File file : files == null ? new File[0] : files) {
                String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                Matcher m = CONFIG_LOCATION.matcher(xml);
                if (xml.contains("<configuration") && m.find()) {
                    String location = m.group(1).replaceFirst("^[a-z]+://[^/]+", "");
                    if (location.equals(path)) {
                        Store.Res res = new Store.Res(200, xml.getBytes(StandardCharsets.UTF_8));
                        res.type = "application/xml; charset=utf-8";
                        return res;
                    }
                }
            }
        }
        return null;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body: the part with a filename is the file, the others are params. */
    private static void parseMultipart(byte[] body, String type, Store.Req req) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) {
            return;
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher contentType = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
            if (filename.find()) {
                req.file = content;
                req.fileName = filename.group(1);
                req.fileType = contentType.find() ? contentType.group(1) : "application/octet-stream";
            } else if (name.find()) {
                req.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
