/*
 * Stand-in for the remote sites the app reads (77-hd.net, zmdb.net, wow-drama.com, getplay-cdn.com,
 * www.wokcode.com, www.serieday-z.com, main.24playerhd.com and its CDN hosts, www.watchlakorn.org,
 * the update feed): one HTTPS server on 127.0.0.1:443 that picks the site by the Host header. Every
 * answer is computed from the sites' own small data sets. A run points the host names at this
 * machine (stubs/hosts) and trusts the certificate that build/Android.java makes.
 * Start: java -Dstub.keystore=target/stub-sites.p12 -cp target/test-classes stubs.StubSites
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubSites {
  /** Handles one request of a site; an exception answers 500. */
  public interface Site {
    void handle(Request request) throws Exception;
  }

  private static final Map<String, Site> SITES = new LinkedHashMap<>();
  private static final List<String> LOG = Collections.synchronizedList(new ArrayList<>());
  private static final Set<String> FAILING = ConcurrentHashMap.newKeySet();
  private static HttpsServer server;

  static {
    HdSite.register(SITES);
    WowSite.register(SITES);
    SerieDaySite.register(SITES);
    LakornSite.register(SITES);
    UpdateSite.register(SITES);
  }

  private StubSites() {}

  public static void main(String[] args) throws Exception {
    start();
    System.out.println("Stub sites on https://127.0.0.1:443 for " + String.join(", ", SITES.keySet()));
    Thread.currentThread().join();
  }

  /** Starts the server once; later calls reuse it. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] password = "stubsites".toCharArray();
    try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-sites.p12"))) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "stub-sites");
      thread.setDaemon(true);
      return thread;
    }));
    server.createContext("/", StubSites::dispatch);
    server.start();
  }

  /** Requests seen so far, each as "METHOD host/path?query". */
  public static List<String> requests() {
    synchronized (LOG) {
      return new ArrayList<>(LOG);
    }
  }

  /** While set, requests whose "host/path" starts with prefix answer 503. */
  public static void failing(String prefix, boolean failing) {
    if (failing) FAILING.add(prefix); else FAILING.remove(prefix);
  }

  private static void dispatch(HttpExchange exchange) throws IOException {
    try (exchange) {
      Request request = new Request(exchange);
      String target = request.host + exchange.getRequestURI().getRawPath();
      LOG.add(exchange.getRequestMethod() + " " + target
          + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
      Site site = SITES.get(request.host);
      if (site == null) {
        request.send(404, "text/plain", "Unknown host");
      } else if (FAILING.stream().anyMatch(target::startsWith)) {
        request.send(503, "text/plain", "Unavailable");
      } else {
        try {
          site.handle(request);
        } catch (Exception error) {
          if (!request.sent) request.send(500, "text/plain", String.valueOf(error));
        }
      }
      if (!request.sent) request.send(404, "text/html", "<html><body>Not found</body></html>");
    }
  }

  /** One request: its host, decoded path, parameters of query and form, and the answer. */
  public static final class Request {
    public final HttpExchange exchange;
    public final String host;
    public final String path;
    public final Map<String, String> query;
    public final Map<String, String> form;
    public final String body;
    boolean sent;

    Request(HttpExchange exchange) throws IOException {
      this.exchange = exchange;
      String header = exchange.getRequestHeaders().getFirst("Host");
      host = header == null ? "" : header.replaceFirst(":\\d+$", "").toLowerCase();
      path = exchange.getRequestURI().getPath();
      query = parameters(exchange.getRequestURI().getRawQuery());
      body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String type = exchange.getRequestHeaders().getFirst("Content-Type");
      form = type != null && type.startsWith("application/x-www-form-urlencoded")
          ? parameters(body) : Collections.emptyMap();
    }

    public String header(String name) {
      String value = exchange.getRequestHeaders().getFirst(name);
      return value == null ? "" : value;
    }

    public boolean post() {
      return "POST".equals(exchange.getRequestMethod());
    }

    public void header(String name, String value) {
      exchange.getResponseHeaders().add(name, value);
    }

    public void send(int status, String type, String text) throws IOException {
      send(status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public void send(int status, String type, byte[] data) throws IOException {
      sent = true;
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(data);
      }
    }

    public void html(String html) throws IOException {
      send(200, "text/html; charset=UTF-8", html);
    }

    public void json(String json) throws IOException {
      send(200, "application/json; charset=UTF-8", json);
    }

    public void redirect(String location) throws IOException {
      header("Location", location);
      send(302, "text/plain", "");
    }

    /** A one-segment HLS playlist whose segment lies at segment (relative or absolute). */
    public void playlist(String segment) throws IOException {
      send(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n"
          + "#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:1.0,\n" + segment + "\n#EXT-X-ENDLIST\n");
    }

    /** The placeholder media segment: one second of black 64x64 H.264 in MPEG-TS. */
    public void segment() throws IOException {
      send(200, "video/mp2t", Files.readAllBytes(Paths.get(System.getProperty("stub.media", "stubs/media/seg.ts"))));
    }
  }

  static Map<String, String> parameters(String raw) {
    Map<String, String> values = new LinkedHashMap<>();
    if (raw == null || raw.isEmpty()) return values;
    for (String pair : raw.split("&")) {
      String[] parts = pair.split("=", 2);
      values.putIfAbsent(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
    }
    return values;
  }

  static String decode(String value) {
    return URLDecoder.decode(value, StandardCharsets.UTF_8);
  }

  static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static String hex(String algorithm, String value) {
    return hex(algorithm, value.getBytes(StandardCharsets.UTF_8));
  }

  static String hex(String algorithm, byte[] value) {
    try {
      StringBuilder out = new StringBuilder();
      for (byte b : MessageDigest.getInstance(algorithm).digest(value)) {
        out.append(String.format("%02x", b));
      }
      return out.toString();
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  /** Page number of a listing path such as "/x/page/3/" (1 when absent), or 0 when malformed. */
  static int page(String rest) {
    if (rest.isEmpty()) return 1;
    if (!rest.matches("page/[1-9]\\d*/")) return 0;
    return Integer.parseInt(rest.substring(5, rest.length() - 1));
  }

  /** The items of one page of a listing, or null past the end. */
  static <T> List<T> slice(List<T> items, int page, int size) {
    int from = (page - 1) * size;
    if (page < 1 || from >= items.size() && page > 1) return null;
    return items.subList(from, Math.min(items.size(), from + size));
  }

  static void each(Map<String, Site> sites, Site site, String... hosts) {
    for (String host : hosts) sites.put(host, site);
  }
}
