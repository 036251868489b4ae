package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the presence API, not the real server: a small HTTPS server (JDK only) that keeps
 * one couple's state in memory, computed from what the app sends. The couple's names, session
 * tokens and device ids come from stubs/couple.json. Routes are read from "?route=" or the path;
 * the session from the X-Presence-Session header.
 *
 * Run: java stubs/stub/PresenceApiStub.java [couple.json] [keystore.p12] [port]
 */
public final class PresenceApiStub {
  private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
  private final List<Map<String, Object>> members = new ArrayList<>();
  /** Newest first. */
  private final List<Map<String, Object>> events = new ArrayList<>();
  private final Map<String, String> pushTokens = new LinkedHashMap<>();
  private int nextEventId = 1;

  @SuppressWarnings("unchecked")
  private PresenceApiStub(Path coupleFile) throws IOException {
    Map<String, Object> data = (Map<String, Object>) new Json(Files.readString(coupleFile)).value();
    for (Object member : (List<Object>) data.get("members")) {
      Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) member);
      copy.putIfAbsent("avatarUrl", "");
      copy.putIfAbsent("sharing", true);
      copy.putIfAbsent("placeLabel", "");
      members.add(copy);
    }
  }

  public static void main(String[] args) throws Exception {
    PresenceApiStub stub = new PresenceApiStub(Path.of(args.length > 0 ? args[0] : "stubs/couple.json"));
    int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
    stub.start(Path.of(args.length > 1 ? args[1] : "target/stub/keystore.p12"), "presence", port);
    System.out.println("Presence API stand-in on https://127.0.0.1:" + port);
    for (Map<String, Object> member : stub.members) {
      System.out.println("  " + member.get("name") + ": session " + member.get("session") + ", device " + member.get("deviceId"));
    }
  }

  private void start(Path keystore, String password, int port) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore.toFile())) {
      keys.load(in, password.toCharArray());
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.start();
  }


  private void handle(HttpExchange exchange) throws IOException {
    int status;
    Object reply;
    try {
      String route = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getRawQuery();
      if (query != null) {
        for (String pair : query.split("&")) {
          if (pair.startsWith("route=")) route = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        }
      }
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String key = exchange.getRequestMethod() + " " + route.replaceFirst("^.*(/api/)", "$1");
      reply = answer(key, exchange.getRequestHeaders().getFirst("X-Presence-Session"), body);
      status = reply instanceof Integer ? (Integer) reply : 200;
    } catch (RuntimeException malformed) {
      status = 400;
      reply = 400;
    }
    if (reply instanceof Integer) reply = Map.of("ok", false, "error", status);
    byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The reply for one request: a JSON value, or an Integer status for an error. */
  @SuppressWarnings("unchecked")
  private synchronized Object answer(String key, String session, String body) {
    Map<String, Object> member = members.stream().filter(m -> m.get("session").equals(session)).findFirst().orElse(null);
    if (member == null) return 401;
    if (key.equals("GET /api/session")) return snapshot(member);
    Object parsed = new Json(body).value();
    if (!(parsed instanceof Map)) return 400;
    Map<String, Object> request = (Map<String, Object>) parsed;
    switch (key) {
      case "POST /api/location": {
        if (!(request.get("lat") instanceof Number) || !(request.get("lng") instanceof Number)) return 400;
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("lat", request.get("lat"));
        location.put("lng", request.get("lng"));
        location.put("accuracy", request.get("accuracy") instanceof Number ? request.get("accuracy") : 50);
        location.put("updatedAt", now());
        member.put("location", location);
        member.put("placeLabel", request.get("placeLabel") instanceof String ? request.get("placeLabel") : "");
        return Map.of("ok", true);
      }
      case "POST /api/push-token":
        if (!(request.get("token") instanceof String)) return 400;
        pushTokens.put(session, (String) request.get("token"));
        return Map.of("ok", true);
      case "POST /api/signals":
        if (!(request.get("signal") instanceof String)) return 400;
        return addEvent(member, "signal", String.valueOf(request.get("label")), String.valueOf(request.get("glyph")));
      case "POST /api/emergency":
        if (!(request.get("message") instanceof String)) return 400;
        return addEvent(member, "emergency", (String) request.get("message"), "🚨");
      default:
        return 404;
    }
  }

  private Map<String, Object> addEvent(Map<String, Object> member, String type, String title, String glyph) {
    Map<String, Object> event = new LinkedHashMap<>();
    event.put("id", "evt-" + nextEventId++);
    event.put("from", member.get("deviceId"));
    event.put("type", type);
    event.put("title", title);
    event.put("glyph", glyph);
    event.put("createdAt", now());
    events.add(0, event);
    return Map.of("ok", true, "event", event);
  }

  private Map<String, Object> snapshot(Map<String, Object> member) {
    Map<String, Object> partner = members.size() == 2 ? members.get(members.get(0) == member ? 1 : 0) : null;
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("ok", true);
    Map<String, Object> account = new LinkedHashMap<>();
    account.put("name", member.get("name"));
    account.put("avatarUrl", member.get("avatarUrl"));
    account.put("pushToken", pushTokens.get(member.get("session")));
    data.put("account", account);
    data.put("device", device(member));
    data.put("partner", partner == null ? null : device(partner));
    data.put("events", new ArrayList<>(events));
    return data;
  }

  private static Map<String, Object> device(Map<String, Object> member) {
    Map<String, Object> device = new LinkedHashMap<>();
    device.put("id", member.get("deviceId"));
    device.put("name", member.get("name"));
    device.put("avatarUrl", member.get("avatarUrl"));
    device.put("sharing", member.get("sharing"));
    device.put("placeLabel", member.get("placeLabel"));
    device.put("location", member.get("location"));
    return device;
  }

  private static String now() {
    // System.currentTimeMillis, so a host that fakes the clock sees consistent times.
    return Instant.ofEpochMilli(System.currentTimeMillis()).atOffset(ZoneOffset.UTC).format(ISO);
  }

  /** A minimal JSON reader and writer: objects, arrays, strings, numbers, booleans and null. */
  static final class Json {
    private final String text;
    private int at;

    Json(String text) {
      this.text = text;
    }

    Object value() {
      Object value = read();
      skipSpace();
      if (at != text.length()) throw new IllegalArgumentException("Trailing data at " + at);
      return value;
    }

    private Object read() {
      skipSpace();
      if (at >= text.length()) throw new IllegalArgumentException("Unexpected end");
      char c = text.charAt(at);
      if (c == '{') {
        Map<String, Object> map = new LinkedHashMap<>();
        at++;
        skipSpace();
        if (peek('}')) return map;
        do {
          skipSpace();
          String name = (String) read();
          skipSpace();
          expect(':');
          map.put(name, read());
          skipSpace();
        } while (peek(','));
        expect('}');
        return map;
      }
      if (c == '[') {
        List<Object> list = new ArrayList<>();
        at++;
        skipSpace();
        if (peek(']')) return list;
        do {
          list.add(read());
          skipSpace();
        } while (peek(','));
        expect(']');
        return list;
      }
      if (c == '"') {
        StringBuilder out = new StringBuilder();
        at++;
        while (text.charAt(at) != '"') {
          char next = text.charAt(at++);
          if (next == '\\') {
            char escape = text.charAt(at++);
            if (escape == 'u') {
              out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
              at += 4;
            } else {
              out.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(escape)));
            }
          } else {
            out.append(next);
          }
        }
        at++;
        return out.toString();
      }
      for (String word : new String[] {"true", "false", "null"}) {
        if (text.startsWith(word, at)) {
          at += word.length();
          return word.equals("null") ? null : Boolean.valueOf(word);
        }
      }
      int start = at;
      while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
      return Double.valueOf(text.substring(start, at));
    }

    private void skipSpace() {
      while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private boolean peek(char c) {
      if (at < text.length() && text.charAt(at) == c) {
        at++;
        return true;
      }
      return false;
    }

    private void expect(char c) {
      if (!peek(c)) throw new IllegalArgumentException("Expected " + c + " at " + at);
    }

    @SuppressWarnings("unchecked")
    static String write(Object value) {
      if (value == null) return "null";
      if (value instanceof String) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : ((String) value).toCharArray()) {
          if (c == '"' || c == '\\') out.append('\\').append(c);
          else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
          else out.append(c);
        }
        return out.append('"').toString();
      }
      if (value instanceof Map) {
        List<String> parts = new ArrayList<>();
        ((Map<String, Object>) value).forEach((k, v) -> parts.add(write(k) + ":" + write(v)));
        return "{" + String.join(",", parts) + "}";
      }
      if (value instanceof List) {
        List<String> parts = new ArrayList<>();
        ((List<Object>) value).forEach(v -> parts.add(write(v)));
        return "[" + String.join(",", parts) + "]";
      }
      return String.valueOf(value);
    }
  }
}
