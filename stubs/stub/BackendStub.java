package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend (https://alarms.example and https://app.example), which can't be
 * had here: a small HTTPS server on 127.0.0.1:443 with the self-signed certificate in
 * stubs/server.p12. Its state lives in memory, seeded from stubs/seed.json (the token and the
 * alarms), and it keeps every request it receives so tests can read what the app sent.
 */
public final class BackendStub {
  public static final String TOKEN_HEADER = "x-obneren-native-alarm-token";
  private static final String IMAGE_PATH = "/stub/character.png";
  private static final Pattern EVENT = Pattern.compile("^/api/native/alarms/([^/]+)/(fired|snooze|dismiss)$");
  private static final Pattern URL_IN_TEXT = Pattern.compile("(https?://|obneren://)\\S+");
  private static BackendStub instance;

  /** One request as the server received it. */
  public static final class Request {
    public final String method;
    public final String path;
    public final String token;
    public final String body;

    Request(String method, String path, String token, String body) {
      this.method = method;
      this.path = path;
      this.token = token;
      this.body = body;
    }

    public JSONObject json() throws Exception {
      return new JSONObject(body.isEmpty() ? "{}" : body);
    }
  }

  private final List<Request> requests = new ArrayList<>();
  private String token;
  private JSONArray alarms;
  private JSONObject lastSyncReport;

  private BackendStub() {}

  /** Starts the server once per JVM and returns it, seeded afresh from stubs/seed.json. */
  public static synchronized BackendStub start() throws Exception {
    if (instance == null) {
      BackendStub stub = new BackendStub();
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
        keyStore.load(in, "changeit".toCharArray());
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, "changeit".toCharArray());
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);
      HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(ssl));
      server.createContext("/", stub::handle);
      server.start();
      instance = stub;
    }
    instance.seed(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
    return instance;
  }

  /** Replaces the state with {"token":..., "alarms":[...]} and forgets the requests received. */
  public synchronized void seed(String json) throws Exception {
    JSONObject seed = new JSONObject(json);
    token = seed.getString("token");
    alarms = seed.optJSONArray("alarms") == null ? new JSONArray() : seed.getJSONArray("alarms");
    lastSyncReport = null;
    requests.clear();
  }

  public synchronized String token() {
    return token;
  }

  public synchronized JSONArray alarms() {
    return alarms;
  }

  public synchronized JSONObject lastSyncReport() {
    return lastSyncReport;
  }

  public synchronized List<Request> requests() {
    return new ArrayList<>(requests);
  }

  /** Waits up to timeoutMs for a request to method and path, since the app sends many off its main thread. */
  public Request await(String method, String path, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    do {
      for (Request request : requests()) {
        if (request.method.equals(method) && request.path.equals(path)) return request;
      }
      Thread.sleep(20);
    } while (System.currentTimeMillis() < end);
    return null;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getRawPath();
    String sentToken = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
    String body = "";
    try {
      body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (IMAGE_PATH.equals(path)) {
        send(exchange, 200, "image/png", characterImage());
        return;
      }
      if (sentToken == null || !sentToken.equals(token())) {
        sendJson(exchange, 401, new JSONObject().put("ok", false).put("message", "invalid native token"));
        return;
      }
      JSONObject in = new JSONObject(body.isEmpty() ? "{}" : body);
      if ("GET".equals(method) && "/api/native/alarms".equals(path)) {
        sendJson(exchange, 200, new JSONObject().put("ok", true).put("alarms", new JSONArray(alarms().toString())));
      } else if ("POST".equals(method) && "/api/native/alarms/synced".equals(path)) {
        synchronized (this) {
          lastSyncReport = in;
        }
        sendJson(exchange, 200, new JSONObject().put("ok", true));
      } else if ("POST".equals(method) && EVENT.matcher(path).matches()) {
        Matcher m = EVENT.matcher(path);
        m.matches();
        alarmEvent(exchange, URLDecoder.decode(m.group(1), "UTF-8"), m.group(2), in);
      } else if ("GET".equals(method) && "/api/native/ai-state".equals(path)) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        sendJson(exchange, 200, new JSONObject().put("ok", true).put("imageUrl", "https://" + host.replaceAll(":443$", "") + IMAGE_PATH));
      } else if ("POST".equals(method) && "/api/native/ai-command".equals(path)) {
        sendJson(exchange, 200, aiCommand(in.optString("message", "")));
      } else {
        sendJson(exchange, 404, new JSONObject().put("ok", false).put("message", "no route " + method + " " + path));
      }
    } catch (Exception e) {
      try {
        sendJson(exchange, 500, new JSONObject().put("ok", false).put("message", String.valueOf(e)));
      } catch (Exception ignored) {
      }
    } finally {
      // Recorded once handled, so whoever awaits a request also sees what it changed.
      synchronized (this) {
        requests.add(new Request(method, path, sentToken, body));
      }
      exchange.close();
    }
  }

  private synchronized void alarmEvent(HttpExchange exchange, String memoId, String event, JSONObject in) throws Exception {
    int index = -1;
    for (int i = 0; i < alarms.length(); i++) {
      if (memoId.equals(alarms.getJSONObject(i).optString("memoId", alarms.getJSONObject(i).optString("id")))) index = i;
    }
    if (index < 0) {
      sendJson(exchange, 404, new JSONObject().put("ok", false).put("message", "memo not found: " + memoId));
      return;
    }
    JSONObject alarm = alarms.getJSONObject(index);
    if ("fired".equals(event)) {
      alarm.put("fired", true);
    } else if ("snooze".equals(event)) {
      alarm.put("alarmAt", Instant.ofEpochMilli(System.currentTimeMillis() + in.optInt("minutes", 5) * 60000L).toString());
    } else {
      alarms.remove(index);
    }
    sendJson(exchange, 200, new JSONObject().put("ok", true).put("memoId", memoId).put("event", event));
  }

  private static JSONObject aiCommand(String message) throws Exception {
    JSONObject out = new JSONObject().put("ok", true).put("reply", "\"" + message + "\" 요청을 처리했습니다.");
    Matcher url = URL_IN_TEXT.matcher(message);
    if (url.find()) out.put("commandUrl", url.group());
    out.put("nativeAlarmSync", message.contains("알람") || message.contains("알림"));
    return out;
  }

  private static byte[] characterImage() throws IOException {
    BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) image.setRGB(x, y, 0x16A34A);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
    send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }
}
