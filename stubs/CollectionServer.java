// Stand-in for the collection server (HTTPS POST /sessions and /survey), written from Reporter's
// and SurveyReporter's requests; not the real server. Keystore: stubs/localhost.p12, or the path in
// system property stubs.keystore. Run: java stubs/CollectionServer.java [port] [dataDir]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CollectionServer implements AutoCloseable {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public final List<String> batches = Collections.synchronizedList(new ArrayList<>());
    public final List<String> surveys = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean blacklist;

    private final int port;
    private final File dataDir;
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File dir = args.length > 1 ? new File(args[1])
                : Files.createTempDirectory("collection").toFile();
        CollectionServer s = new CollectionServer(port, dir).start();
        int bound = s.server.getAddress().getPort();
        System.out.println("collection server on https://localhost:" + bound);
        System.out.println("storing into " + dir);
    }

    public CollectionServer(int port, File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
    }

    public CollectionServer start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        String path = System.getProperty("stubs.keystore", "stubs/localhost.p12");
        try (InputStream in = new FileInputStream(path)) {
            keys.load(in, PASSWORD);
        }
        String algorithm = KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        dataDir.mkdirs();
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/sessions", this::sessions);
        server.createContext("/survey", this::survey);
        server.start();
        return this;
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Gzipped {"sessions":[...], ...}: answers {"created": number of sessions}. */
    private void sessions(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (blacklist) {
            reply(ex, 403, "{\"reason\":\"blacklisted\"}");
            return;
        }
        String json;
        int count;
        try {
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            json = new String(body, StandardCharsets.UTF_8);
            count = ((List<?>) ((Map<?, ?>) Json.parse(json)).get("sessions")).size();
        } catch (IOException | RuntimeException e) {
            reply(ex, 400, "{\"reason\":\"malformed\"}");
            return;
        }
        store("sessions.jsonl", json, batches);
        reply(ex, 200, "{\"created\": " + count + "}");
    }

    /** Plain JSON survey: answers {"created": 1}. */
    private void survey(HttpExchange ex) throws IOException {
        String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            Json.parse(json);
        } catch (RuntimeException e) {
            reply(ex, 400, "{\"reason\":\"malformed\"}");
            return;
        }
        store("surveys.jsonl", json, surveys);
        reply(ex, 200, "{\"created\": 1}");
    }

    /** Appends one line; raw line breaks in valid JSON are whitespace, so they become spaces. */
    private synchronized void store(String file, String json, List<String> memory)
            throws IOException {
        String line = json.replace('\r', ' ').replace('\n', ' ');
        Files.writeString(new File(dataDir, file).toPath(), line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        memory.add(json);
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Minimal JSON reader: objects become Maps, arrays Lists, other values Strings or null. */
    private static final class Json {
        private static final Pattern NUMBER =
                Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.skip(' ');
            if (p.i != text.length()) {
                throw new IllegalArgumentException("trailing data at " + p.i);
            }
            return value;
        }

        private Object value() {
            if (skip('{')) {
                Map<String, Object> map = new HashMap<>();
                if (skip('}')) {
                    return map;
                }
                do {
                    skip(' ');
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (skip(','));
                expect('}');
                return map;
            }
            if (skip('[')) {
                List<Object> list = new ArrayList<>();
                if (skip(']')) {
                    return list;
                }
                do {
                    list.add(value());
                } while (skip(','));
                expect(']');
                return list;
            }
            if (s.charAt(i) == '"') {
                return string();
            }
            for (String literal : new String[] {"true", "false", "null"}) {
                if (s.startsWith(literal, i)) {
                    i += literal.length();
                    return literal.equals("null") ? null : literal;
                }
            }
            Matcher m = NUMBER.matcher(s).region(i, s.length());
            if (!m.lookingAt()) {
                throw new IllegalArgumentException("unexpected character at " + i);
            }
            i = m.end();
            return m.group();
        }

        /** Returns a string's text as written: escapes are checked, not decoded. */
        private String string() {
            expect('"');
            int start = i;
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c < 0x20) {
                    throw new IllegalArgumentException("control character at " + i);
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    if (e == 'u' ? !s.substring(i, i + 4).matches("\\p{XDigit}{4}")
                            : "\"\\/bfnrt".indexOf(e) < 0) {
                        throw new IllegalArgumentException("bad escape at " + i);
                    }
                }
            }
            return s.substring(start, i - 1);
        }

        /** Skips whitespace, then consumes c if it is next; ' ' only skips whitespace. */
        private boolean skip(char c) {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            if (c != ' ' && i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!skip(c)) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
        }
    }
}
