package com.talnovex.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's backend (the base URL and headers that AuthTokenModule stores): a small
 * HTTP server on 127.0.0.1 that answers the two requests native code makes.
 * - POST /v1.0/call/updateStatus {callSessionId, status "accepted"|"rejected"} (UpdateCallStatusModule):
 *   answered from the call sessions it keeps; accepted → time left to chat (the session's chat
 *   seconds less the time since the first accept), rejected → rejected, unknown session → 404.
 * - POST /v1.0/user/getFileUploadPreSignedURL → {response: {signedUrl}}, then PUT of the zip to
 *   that URL (UploadLogsWorker); the uploads are kept in memory.
 * Start: java -cp <classes>:<gson.jar> com.talnovex.backend.AppBackendServer [sessionId=seconds ...]
 * with the port from -Dappbackend.port (default 8090).
 */
public class AppBackendServer {
  public static final String CALL_STATUS_PATH = "/v1.0/call/updateStatus";
  public static final String SIGNED_URL_PATH = "/v1.0/user/getFileUploadPreSignedURL";
  private static final String UPLOAD_PATH = "/upload/";

  private static final class CallSession {
    final int chatSeconds;
    String status = "ringing";
    long acceptedAt;

    CallSession(int chatSeconds) {
      this.chatSeconds = chatSeconds;
    }
  }

  private final HttpServer server;
  private final Map<String, CallSession> sessions = new ConcurrentHashMap<>();
  private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
  private final Map<String, Map<String, String>> lastHeaders = new ConcurrentHashMap<>();

  /** port 0 picks a free port. */
  public AppBackendServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(CALL_STATUS_PATH, this::callStatus);
    server.createContext(SIGNED_URL_PATH, this::signedUrl);
    server.createContext(UPLOAD_PATH, this::upload);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** A call session that the backend knows, with the seconds of chat it allows. */
  public void addCallSession(String callSessionId, int chatSeconds) {
    sessions.put(callSessionId, new CallSession(chatSeconds));
  }

  public String callStatus(String callSessionId) {
    CallSession s = sessions.get(callSessionId);
    return s == null ? null : s.status;
  }

  public Map<String, byte[]> uploads() {
    return uploads;
  }

  /** The headers of the last request to a path (CALL_STATUS_PATH, ...), names in lower case. */
  public Map<String, String> lastHeaders(String path) {
    return lastHeaders.get(path);
  }

  private void callStatus(HttpExchange ex) throws IOException {
    if (!"POST".equals(ex.getRequestMethod())) {
      reply(ex, 405, error("POST only"));
      return;
    }
    JsonObject body;
    try {
      body = JsonParser.parseString(new String(read(ex), StandardCharsets.UTF_8)).getAsJsonObject();
    } catch (RuntimeException e) {
      reply(ex, 400, error("Body is not a JSON object"));
      return;
    }
    String id = body.has("callSessionId") ? body.get("callSessionId").getAsString() : null;
    String status = body.has("status") ? body.get("status").getAsString() : null;
    CallSession session = id == null ? null : sessions.get(id);
    if (session == null) {
      reply(ex, 404, error("Unknown call session"));
      return;
    }
    JsonObject out = new JsonObject();
    JsonObject response = new JsonObject();
    synchronized (session) {
      if ("accepted".equals(status)) {
        if ("rejected".equals(session.status)) {
          reply(ex, 409, error("Call was already rejected"));
          return;
        }
        if (session.acceptedAt == 0) session.acceptedAt = System.currentTimeMillis();
        session.status = status;
        long used = (System.currentTimeMillis() - session.acceptedAt) / 1000;
        response.addProperty("timeLeftToChat", Math.max(0, session.chatSeconds - used));
        out.addProperty("message", "Call accepted");
      } else if ("rejected".equals(status)) {
        if ("accepted".equals(session.status)) {
          reply(ex, 409, error("Call was already accepted"));
          return;
        }
        session.status = status;
        out.addProperty("message", "Call rejected");
      } else {
        reply(ex, 400, error("Unknown status: " + status));
        return;
      }
    }
    out.addProperty("success", true);
    out.add("response", response);
    reply(ex, 200, out);
  }

  private void signedUrl(HttpExchange ex) throws IOException {
    if (!"POST".equals(ex.getRequestMethod())) {
      reply(ex, 405, error("POST only"));
      return;
    }
    read(ex);
    String id = UUID.randomUUID().toString();
    uploads.put(id, new byte[0]);
    JsonObject response = new JsonObject();
    response.addProperty("signedUrl", baseUrl() + UPLOAD_PATH + id);
    JsonObject out = new JsonObject();
    out.addProperty("success", true);
    out.add("response", response);
    reply(ex, 200, out);
  }

  private void upload(HttpExchange ex) throws IOException {
    String id = ex.getRequestURI().getPath().substring(UPLOAD_PATH.length());
    if (!"PUT".equals(ex.getRequestMethod()) || !uploads.containsKey(id)) {
      read(ex);
      reply(ex, 403, error("No signed URL for this upload"));
      return;
    }
    uploads.put(id, read(ex));
    reply(ex, 200, new JsonObject());
  }

  private byte[] read(HttpExchange ex) throws IOException {
    Map<String, String> headers = new ConcurrentHashMap<>();
    ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
    lastHeaders.put(ex.getHttpContext().getPath(), headers);
    try (InputStream in = ex.getRequestBody()) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int n;
      while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
      return buf.toByteArray();
    }
  }

  private static JsonObject error(String message) {
    JsonObject o = new JsonObject();
    o.addProperty("success", false);
    o.addProperty("message", message);
    return o;
  }

  private static void reply(HttpExchange ex, int code, JsonObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    AppBackendServer s = new AppBackendServer(Integer.getInteger("appbackend.port", 8090));
    for (String arg : args) {
      String[] kv = arg.split("=", 2);
      s.addCallSession(kv[0], kv.length > 1 ? Integer.parseInt(kv[1]) : 600);
    }
    s.start();
    System.out.println("App backend stand-in on " + s.baseUrl());
  }
}
