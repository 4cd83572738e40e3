// Stand-in for the Telegram Bot API server, not Telegram itself: sendMessage, getUpdates, getFile, file
// download and sendDocument for one bot token, on 127.0.0.1. Messages to the bot come as JSON lines on stdin.
package standin.telegram;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class TelegramServer {
    private final HttpServer http;
    private final String token;
    private final Path files;
    private final List<JsonObject> updates = new ArrayList<>();
    private int nextUpdateId = 1;
    private int nextMessageId = 1;
    /** What the bot sent: sendMessage bodies, and sendDocument's chat_id, name, size and caption. */
    public final BlockingQueue<JsonObject> sent = new LinkedBlockingQueue<>();
    public final BlockingQueue<JsonObject> documents = new LinkedBlockingQueue<>();
    /** How many getUpdates requests came. */
    public final AtomicInteger polls = new AtomicInteger();

    public TelegramServer(int port, String token, Path files) throws IOException {
        this.token = token;
        this.files = files.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Queues a message to the bot as the next update, giving it a message_id and a date. */
    public synchronized JsonObject post(JsonObject message) {
        message.addProperty("message_id", nextMessageId++);
        message.addProperty("date", System.currentTimeMillis() / 1000);
        JsonObject update = new JsonObject();
        update.addProperty("update_id", nextUpdateId++);
        update.add("message", message);
        updates.add(update);
        notifyAll();
        return update;
    }

    /** Updates from offset on, earlier ones dropped as confirmed; waits up to timeout seconds for one. */
    private synchronized JsonArray getUpdates(String offset, String limit, String timeout) throws InterruptedException {
        if (offset != null) {
            // A negative offset removes nothing here, while the Bot API then returns only the last
            // updates counted from the end of the queue.
            updates.removeIf(update -> update.get("update_id").getAsLong() < Long.parseLong(offset));
        }
        long end = System.currentTimeMillis() + (timeout == null ? 0 : Long.parseLong(timeout) * 1000);
        for (long left; updates.isEmpty() && (left = end - System.currentTimeMillis()) > 0; ) {
            wait(left);
        }
        JsonArray result = new JsonArray();
        // Any limit is taken here, where the Bot API accepts only 1 to 100, and overlapping polls
        // are both answered instead of getting the conflict error the Bot API gives.
        updates.stream().limit(limit == null ? 100 : Long.parseLong(limit)).forEach(result::add);
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/file/bot" + token + "/")) {
                Path file = files.resolve(path.substring(("/file/bot" + token + "/").length())).normalize();
                if (!file.startsWith(files) || !Files.isRegularFile(file)) {
                    reply(exchange, 404, error(404, "Not Found"));
                } else {
                    send(exchange, 200, Files.readAllBytes(file));
                }
                return;
            }
            if (!path.startsWith("/bot" + token + "/")) {
                reply(exchange, 401, error(401, "Unauthorized"));
                return;
            }
            JsonObject result = new JsonObject();
            switch (path.substring(("/bot" + token + "/").length())) {
                case "sendMessage" -> {
                    // Only a JSON body is read, so parameters sent in the query string or as form
                    // fields fail here, though the Bot API accepts them.
                    JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                    sent.add(body);
                    System.out.println("sendMessage chat=" + body.get("chat_id") + (body.has("message_thread_id")
                            ? " topic=" + body.get("message_thread_id") : "") + ": " + body.get("text").getAsString());
                    // The request body is echoed back as the result, whereas the Bot API returns
                    // the sent Message with its own message_id and date.
                    result = body;
                }
                case "getUpdates" -> {
                    polls.incrementAndGet();
                    reply(exchange, 200, ok(getUpdates(query.get("offset"), query.get("limit"), query.get("timeout"))));
                    return;
                }
                case "getFile" -> {
                    String fileId = query.getOrDefault("file_id", "");
                    Path file;
                    try (Stream<Path> list = Files.list(files)) {
                        file = list.filter(f -> f.getFileName().toString().startsWith(fileId + ".")).findFirst().orElse(null);
                    }
                    if (fileId.isEmpty() || file == null) {
                        reply(exchange, 400, error(400, "Bad Request: invalid file_id"));
                        return;
                    }
                    result.addProperty("file_id", fileId);
                    result.addProperty("file_size", Files.size(file));
                    // file_path is just the file's name in the folder, whereas the Bot API gives a
                    // path of its own making.
                    result.addProperty("file_path", file.getFileName().toString());
                }
                case "sendDocument" -> {
                    Map<String, String[]> parts = multipart(exchange.getRequestBody().readAllBytes(), exchange.getRequestHeaders().getFirst("Content-Type"));
                    result.addProperty("chat_id", parts.get("chat_id")[1]);
                    result.addProperty("name", parts.get("document")[0]);
                    result.addProperty("size", parts.get("document")[1].length());
                    result.addProperty("caption", new String(parts.get("caption")[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    // The result is a summary of the upload rather than the Message object the Bot
                    // API returns.
                    documents.add(result);
                    System.out.println("sendDocument " + result);
                }
                default -> {
                    reply(exchange, 404, error(404, "Not Found: method not found"));
                    return;
                }
            }
            reply(exchange, 200, ok(result));
        } catch (Exception e) {
            reply(exchange, 400, error(400, "Bad Request: " + e.getMessage()));
        }
    }

    /** name to {filename, content}; the content is kept byte for byte as ISO-8859-1 characters. */
    private static Map<String, String[]> multipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        Map<String, String[]> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new String[]{fileName.find() ? fileName.group(1) : null, part.substring(headerEnd + 4, part.length() - 2)});
            }
        }
        return parts;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static JsonObject ok(JsonElement result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        reply.add("result", result);
        return reply;
    }

    private static JsonObject error(int code, String description) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", false);
        reply.addProperty("error_code", code);
        reply.addProperty("description", description);
        return reply;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** java standin.telegram.TelegramServer PORT TOKEN FILES_FOLDER; each line on stdin is one Message as JSON. */
    public static void main(String[] args) throws Exception {
        TelegramServer server = new TelegramServer(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("Telegram stand-in on http://127.0.0.1:" + server.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                System.out.println("queued update " + server.post(JsonParser.parseString(line).getAsJsonObject()).get("update_id"));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }
}
