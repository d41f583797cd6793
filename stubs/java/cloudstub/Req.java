/*
 * Req.read turns an HttpExchange into one request: it strips the prefix, drops empty path segments
 * and percent-decodes each one (escaping '+' first so it stays literal), and parses the query
 * string into params. It then parses the body by Content-Type: an url-encoded form, a multipart
 * form found by a byte search for the boundary (parts with a filename go to files, the others to
 * params), or the primitive members of a top-level JSON object. Body values overwrite query values
 * that have the same key. Every JSESSIONID cookie value is kept, in order, and a malformed escape
 * is left undecoded.
 */
package cloudstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One parsed request of the cloud stand-in: the parameters from the query string, an url-encoded
 * form, a multipart form (fields and files) or a flat JSON object, all in one map; the raw body;
 * and the JSESSIONID values of the Cookie headers.
 */
final class Req {
    String method;
    /** The path after /cloud_platform_api/, e.g. "v1/user/login". */
    String path;
    String rawPath;
    final Map<String, String> params = new HashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    byte[] body = new byte[0];
    final List<String> sessionIds = new ArrayList<>();

    String p(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    /** The first uploaded file, or else the raw body when it is not a form. */
    byte[] upload() {
        if (!files.isEmpty()) return files.values().iterator().next();
        return body;
    }

    static Req read(HttpExchange ex, String prefix) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.rawPath = ex.getRequestURI().getRawPath();
        String p = r.rawPath.startsWith(prefix) ? r.rawPath.substring(prefix.length()) : r.rawPath;
        StringBuilder sb = new StringBuilder();
        for (String seg : p.split("/")) {
            if (seg.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(decode(seg.replace("+", "%2B")));
        }
        r.path = sb.toString();
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        r.body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        ct = ct == null ? "" : ct.toLowerCase();
        if (ct.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
        } else if (ct.startsWith("multipart/")) {
            String b = boundary(ex.getRequestHeaders().getFirst("Content-Type"));
            if (b != null) parseMultipart(r, b);
        } else if (ct.contains("json") && r.body.length > 0) {
            try {
                JsonElement e = new JsonParser().parse(new String(r.body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) {
                    JsonObject o = e.getAsJsonObject();
                    for (Map.Entry<String, JsonElement> en : o.entrySet()) {
                        if (en.getValue().isJsonPrimitive()) r.params.put(en.getKey(), en.getValue().getAsString());
                    }
                }
            } catch (RuntimeException ignored) {
                // not a JSON object: the body stays raw
            }
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String c : line.split(";")) {
                    String t = c.trim();
                    if (t.startsWith("JSESSIONID=")) r.sessionIds.add(t.substring("JSESSIONID=".length()).trim());
                }
            }
        }
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static void parseForm(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = decode(i < 0 ? pair : pair.substring(0, i));
            String v = i < 0 ? "" : decode(pair.substring(i + 1));
            into.put(k, v);
        }
    }

    private static String boundary(String ct) {
        for (String part : ct.split(";")) {
            String t = part.trim();
            if (t.toLowerCase().startsWith("boundary=")) {
                String b = t.substring("boundary=".length());
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) b = b.substring(1, b.length() - 1);
                return b;
            }
        }
        return null;
    }

    private static void parseMultipart(Req r, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] b = r.body;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(b, delim, start);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next delimiter
            int hEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (hEnd < 0 || hEnd > end) { pos = next; continue; }
            String headers = new String(b, start, hEnd - start, StandardCharsets.UTF_8);
            byte[] content = new byte[Math.max(0, end - (hEnd + 4))];
            System.arraycopy(b, hEnd + 4, content, 0, content.length);
            String name = attr(headers, "name");
            String filename = attr(headers, "filename");
            if (name != null) {
                if (filename != null) r.files.put(name, content);
                else r.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) continue;
            for (String part : line.split(";")) {
                String t = part.trim();
                if (t.startsWith(key + "=")) {
                    String v = t.substring(key.length() + 1);
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
                    return v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
