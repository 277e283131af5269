/*
 * Stand-in for the tracking server, which can't be had here: a small working replacement written
 * from the Tracker's upload code, not the real server. It takes the Tracker's multipart POSTs to
 * /api/tracking/v5/events and answers from what it received: 410 for an app code it doesn't know,
 * 403 when the signature doesn't match its secret, 400 when a part is missing or "events" isn't a
 * JSON array, else 200, printing each accepted event on a line.
 *
 * Run: java stubs/TrackingServer.java PORT APPCODE [SECRET]
 * and start the tracker with the system property com.zalvotor.serverurl=http://localhost:PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TrackingServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=([^;\\s]+)");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern LITERAL = Pattern.compile("true|false|null|-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

    private final String appCode;
    private final String secret;
    private final HttpServer server;
    /** The events of every accepted upload, in the order received. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /** The status of every answer given, in order. */
    public final List<Integer> answers = new CopyOnWriteArrayList<>();

    public TrackingServer(int port, String appCode, String secret) throws IOException {
        this.appCode = appCode;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/tracking/v5/events", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = answer(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        answers.add(status);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private int answer(String contentType, String body) {
        Map<String, String> parts = parts(contentType, body);
        String et = parts.get("et");
        String userId = parts.get("user_id");
        String signature = parts.get("signature");
        String eventsText = parts.get("events");
        if (et == null || userId == null || signature == null || eventsText == null) {
            return 400;
        }
        if (!et.equals(appCode)) {
            return 410;
        }
        if (!signature.equals(sign(et + userId + eventsText))) {
            return 403;
        }
        List<String> accepted = jsonArrayElements(eventsText);
        if (accepted == null) {
            return 400;
        }
        for (String event : accepted) {
            System.out.println(event);
        }
        events.addAll(accepted);
        return 200;
    }

    /** The form-data parts by name: each part is headers, a blank line and the value, ended by CRLF. */
    private static Map<String, String> parts(String contentType, String body) {
        Map<String, String> parts = new HashMap<>();
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return parts;
        }
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int valueStart = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (valueStart >= 0 && name.find() && name.start() < valueStart && part.endsWith("\r\n")) {
                parts.put(name.group(1), part.substring(valueStart + 4, part.length() - 2));
            }
        }
        return parts;
    }

    /** The hex HMAC-SHA1 of data with the secret, or "" without a secret, as the Tracker signs. */
    private String sign(String data) {
        if (secret.isEmpty()) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the elements of a JSON array, or null when text is not one JSON array. */
    static List<String> jsonArrayElements(String text) {
        Json json = new Json(text);
        List<String> elements = new ArrayList<>();
        try {
            json.expect('[');
            if (!json.eat(']')) {
                do {
                    json.skipWhitespace();
                    int start = json.at;
                    json.value();
                    elements.add(text.substring(start, json.at));
                } while (json.eat(','));
                json.expect(']');
            }
            json.skipWhitespace();
            return json.at == text.length() ? elements : null;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /** Reads JSON values for their syntax only. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        void skipWhitespace() {
            while (at < text.length() && " \t\r\n".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
        }

        boolean eat(char c) {
            skipWhitespace();
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!eat(c)) {
                throw new IllegalArgumentException("expected " + c + " at " + at);
            }
        }

        void value() {
            skipWhitespace();
            char c = text.charAt(at);
            if (c == '{') {
                at++;
                if (!eat('}')) {
                    do {
                        skipWhitespace();
                        string();
                        expect(':');
                        value();
                    } while (eat(','));
                    expect('}');
                }
            } else if (c == '[') {
                at++;
                if (!eat(']')) {
                    do {
                        value();
                    } while (eat(','));
                    expect(']');
                }
            } else if (c == '"') {
                string();
            } else {
                Matcher literal = LITERAL.matcher(text).region(at, text.length());
                if (!literal.lookingAt()) {
                    throw new IllegalArgumentException("no value at " + at);
                }
                at = literal.end();
            }
        }

        void string() {
            if (text.charAt(at++) != '"') {
                throw new IllegalArgumentException("expected a string at " + (at - 1));
            }
            for (char c; (c = text.charAt(at++)) != '"'; ) {
                if (c == '\\') {
                    at++;
                } else if (c < ' ') {
                    throw new IllegalArgumentException("control character at " + (at - 1));
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/TrackingServer.java PORT APPCODE [SECRET]");
            System.exit(2);
        }
        TrackingServer server = new TrackingServer(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "");
        System.out.println("Tracking server replacement listening on http://localhost:" + server.port());
    }
}
