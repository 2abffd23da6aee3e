package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the replacement backend in stubs/ (see Backend.java), not the app's real server.
 * One request to the replacement backend: path, headers and the fields of its body.
 * Form-urlencoded bodies and the query string give text fields; a multipart/form-data body gives a
 * text field per part without a file name and a file per part with one.
 */
public class Request {

    private static final Gson GSON = new Gson();

    public final String method;
    public final String path;
    public final Map<String, List<String>> fields = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    private final HttpExchange exchange;

    Request(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();

        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query);
        }

        byte[] body = readAll(exchange.getRequestBody());
        String type = header("Content-Type");
        if (type == null) {
            type = "";
        }
        if (type.toLowerCase().startsWith("multipart/form-data")) {
            parseMultipart(body, boundaryOf(type));
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** First value of a field, or null when the field was not sent. */
    public String field(String name) {
        List<String> values = fields.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** First value of a field, trimmed, or "" when the field was not sent. */
    public String text(String name) {
        String value = field(name);
        return value == null ? "" : value.trim();
    }

    /** First value of a field as an int, or the fallback when missing or not a number. */
    public int number(String name, int fallback) {
        try {
            return Integer.parseInt(text(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** All values of a field (e.g. "selected_filters[]"), empty when none. */
    public List<String> values(String name) {
        List<String> values = fields.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    private void add(String name, String value) {
        List<String> values = fields.get(name);
        if (values == null) {
            values = new ArrayList<>();
            fields.put(name, values);
        }
        values.add(value);
    }

    private void parseForm(String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            add(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String boundaryOf(String contentType) {
        for (String piece : contentType.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        throw new IllegalArgumentException("multipart body without boundary");
    }

    /**
     * Splits the body on "--boundary" lines. Each part has headers, an empty line and its content.
     * A text value sent JSON-encoded (a quoted string, as a Gson converter writes a String part)
     * is decoded back to plain text.
     */
    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            parsePart(body, start, end);
            pos = next;
        }
    }

    private void parsePart(byte[] body, int start, int end) {
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headersEnd = indexOf(body, blank, start);
        int contentStart;
        if (headersEnd < 0 || headersEnd > end) {
            blank = "\n\n".getBytes(StandardCharsets.ISO_8859_1);
            headersEnd = indexOf(body, blank, start);
            if (headersEnd < 0 || headersEnd > end) {
                return;
            }
        }
        contentStart = headersEnd + blank.length;
        String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String fileName = null;
        String type = "";
        for (String line : headers.split("\r?\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                name = parameter(line, "name");
                fileName = parameter(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                type = lower.substring("content-type:".length()).trim();
            }
        }
        if (name == null) {
            return;
        }
        int length = Math.max(0, end - contentStart);
        byte[] content = new byte[length];
        System.arraycopy(body, contentStart, content, 0, length);
        if (fileName != null) {
            files.put(name, content);
            return;
        }
        String value = new String(content, StandardCharsets.UTF_8);
        String trimmed = value.trim();
        if (type.startsWith("application/json") || (trimmed.length() > 1 && trimmed.startsWith("\"") && trimmed.endsWith("\""))) {
            try {
                String decoded = GSON.fromJson(trimmed, String.class);
                if (decoded != null) {
                    value = decoded;
                }
            } catch (RuntimeException e) {
                // not a JSON string: keep the text as sent
            }
        }
        add(name, value);
    }

    /** Value of name="..." in a Content-Disposition line, or null. */
    private static String parameter(String line, String key) {
        for (String piece : line.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase().startsWith(key + "=")) {
                String v = p.substring(key.length() + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] body, int i) {
        if (i < body.length && body[i] == '\r') {
            i++;
        }
        if (i < body.length && body[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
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
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Fields for the log line, long values shortened. */
    String summary() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : fields.entrySet()) {
            for (String v : e.getValue()) {
                if (e.getKey().equals("password")) {
                    v = "***";
                }
                String shown = v.length() > 40 ? v.substring(0, 40).replace("\n", "\\n") + "...(" + v.length() + " chars)" : v.replace("\n", "\\n");
                sb.append(' ').append(e.getKey()).append('=').append(shown);
            }
        }
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=<file ").append(e.getValue().length).append(" bytes>");
        }
        return sb.toString();
    }
}
