/*
 * Stand-in server helper (not app code): one HTTP exchange of the stand-in servers in StandInServer,
 * with its host, path, query and form parameters, cookies, and the ways to answer it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

final class Req {
    final HttpExchange ex;
    final String scheme, host, method, rawPath, path;
    final Map<String, String> query;
    final byte[] body;
    private Map<String, String> form;

    Req(HttpExchange ex, String scheme) throws IOException {
        this.ex = ex;
        this.scheme = scheme;
        String h = ex.getRequestHeaders().getFirst("Host");
        this.host = h == null ? "localhost" : h.replaceAll(":\\d+$", "").toLowerCase();
        this.method = ex.getRequestMethod();
        this.rawPath = ex.getRequestURI().getRawPath();
        this.path = ex.getRequestURI().getPath();
        this.query = parse(ex.getRequestURI().getRawQuery());
        try (InputStream in = ex.getRequestBody()) {
            this.body = in.readAllBytes();
        }
    }

    static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            m.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return m;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    String base() {
        return scheme + "://" + host;
    }

    String form(String name) {
        if (form == null) form = parse(new String(body, StandardCharsets.UTF_8));
        return form.get(name);
    }

    String cookie(String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1].replace("\"", "");
            }
        }
        return null;
    }

    void send(int status, String type, byte[] b) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean noBody = b == null || b.length == 0 || status == 204 || method.equals("HEAD");
        ex.sendResponseHeaders(status, noBody ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!noBody) os.write(b);
        }
    }

    void text(int status, String type, String s) throws IOException {
        send(status, type + "; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    void json(int status, Object o) throws IOException {
        text(status, "application/json", o instanceof String ? (String) o : StandInServer.GSON.toJson(o));
    }

    void html(int status, String s) throws IOException {
        text(status, "text/html", s);
    }

    void status(int status) throws IOException {
        send(status, null, null);
    }

    void redirect(String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(302, null, null);
    }

    void file(File f) throws IOException {
        send(200, StandInServer.mimeType(f.getName()), Files.readAllBytes(f.toPath()));
    }

    /** The parts of a multipart/form-data body: field name to its bytes. */
    Map<String, byte[]> multipart() {
        Map<String, byte[]> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return parts;
        byte[] delim = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            if (next < 0 || start >= body.length) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headerEnd + 4, next - 2 - (headerEnd + 4));
            String name = attribute(headers, "name");
            if (name != null) parts.put(name, content.toByteArray());
            pos = next;
        }
        return parts;
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
