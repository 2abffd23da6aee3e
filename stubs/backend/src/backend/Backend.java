/*
 * A small working replacement of the app's backend, for runs and tests.
 *
 * The real server cannot be had, so this one speaks the same protocol (form-encoded POSTs, one
 * multipart upload, JSON answers with the keys the app's json classes read). Its state lives in
 * memory, is seeded at start from stubs/backend/seed.json (or the file named by the system property
 * backend.seed) and is changed by the requests. Every answer is computed from that state and the
 * request. Groups of endpoints live in their own files (StartApi, ...), each with a static
 * register(Backend) that calls route(path, handler).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Backend {

    /** Answers one request with a JSON body (HTTP 200). Runs while holding the Backend's lock. */
    public interface Handler {
        JsonElement handle(Request request) throws Exception;
    }

    /** Thrown by a handler to answer with another HTTP status. */
    public static class HttpStatus extends RuntimeException {
        public final int status;
        public final JsonElement body;

        public HttpStatus(int status, JsonElement body) {
            super("HTTP " + status);
            this.status = status;
            this.body = body;
        }
    }

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    public static final String SEED_PATH = "stubs/backend/seed.json";

    // ---- state: the seed as loaded, changed by requests; lock the Backend to read it while running ----
    /** All collections by their seed key; endpoint groups may add their own collections here. */
    public final JsonObject state;
    public final JsonObject app;
    public final JsonArray users;
    public final JsonArray devices;
    public final JsonArray manufacturers;
    public final JsonArray shelves;
    public final JsonArray parts;
    public final JsonArray photos;
    public final JsonArray clients;
    public final JsonArray carts;
    public final JsonArray inventoryTasks;
    public final JsonArray eshopOrders;
    public final JsonArray syslogTypes;
    public final JsonArray syslogs;
    public final JsonObject agreements;
    public final JsonArray candidates;
    /** What the backend "would send": e-mails {to, subject, body} and SMS {to, text}. */
    public final List<JsonObject> emailOutbox = new ArrayList<>();
    public final List<JsonObject> smsOutbox = new ArrayList<>();
    /** Base64 PNG shown for a part that has no photo. */
    public final String noPhotoBlob;

    private final Map<String, Handler> routes = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public Backend(JsonObject seed) {
        this.state = seed;
        this.app = object("app");
        this.users = list("users");
        this.devices = list("devices");
        this.manufacturers = list("manufacturers");
        this.shelves = list("shelves");
        this.parts = list("parts");
        this.photos = list("photos");
        this.clients = list("clients");
        this.carts = list("carts");
        this.inventoryTasks = list("inventory_tasks");
        this.eshopOrders = list("eshop_orders");
        this.syslogTypes = list("syslog_types");
        this.syslogs = list("syslogs");
        this.agreements = object("agreements");
        this.candidates = list("candidates");
        this.noPhotoBlob = solidImage("#c8c8c8");
        prepareSeed();

        StartApi.register(this);
        PartApi.register(this);
        SysLogApi.register(this);
        CartApi.register(this);
        PhotoApi.register(this);
        WarehouseApi.register(this);
        PhotoUploadApi.register(this);
    }

    /** Starts a backend on the port (0 = a free one), seeded from seed.json. */
    public static Backend start(int port) throws IOException {
        String path = System.getProperty("backend.seed", SEED_PATH);
        JsonObject seed;
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(reader, JsonObject.class);
        }
        Backend backend = new Backend(seed);
        backend.listen(port);
        return backend;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Backend backend = start(port);
        System.out.println(backend.url());
        System.out.flush();
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            backend.stop();
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Adds an endpoint; endpoint groups call this from their register(Backend). */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        long started = System.currentTimeMillis();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JsonElement body;
        String summary = "";
        try {
            Request request = new Request(exchange);
            summary = request.summary();
            Handler handler = routes.get(path);
            if (handler == null) {
                status = 404;
                body = error("Unknown path: " + path);
            } else {
                synchronized (this) {
                    body = handler.handle(request);
                }
            }
        } catch (HttpStatus e) {
            status = e.status;
            body = e.body;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = error("Server error: " + e);
        }
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.err.println("[backend] " + exchange.getRequestMethod() + " " + path + " -> " + status
                + " (" + (System.currentTimeMillis() - started) + " ms)" + summary);
    }

    // ---- seed ----

    /** A collection of the state by key, created empty when missing (for groups that keep their own). */
    public JsonArray list(String key) {
        if (!state.has(key) || !state.get(key).isJsonArray()) {
            state.add(key, new JsonArray());
        }
        return state.getAsJsonArray(key);
    }

    private JsonObject object(String key) {
        if (!state.has(key) || !state.get(key).isJsonObject()) {
            state.add(key, new JsonObject());
        }
        return state.getAsJsonObject(key);
    }

    /**
     * Makes what the seed describes instead of holding: photo blobs from their colour, and log
     * dates from "days_ago" + "time" (so the seeded logs fall on the day the app asks for).
     */
    private void prepareSeed() {
        for (JsonElement e : photos) {
            JsonObject photo = e.getAsJsonObject();
            if (!photo.has("blob")) {
                photo.addProperty("blob", solidImage(str(photo, "color")));
            }
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (JsonElement e : syslogs) {
            JsonObject log = e.getAsJsonObject();
            if (log.has("days_ago")) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_MONTH, -log.get("days_ago").getAsInt());
                String time = log.has("time") ? str(log, "time") : "09:00:00";
                log.addProperty("created_at", day.format(c.getTime()) + " " + time);
            }
            if (!log.has("updated_at")) {
                log.addProperty("updated_at", str(log, "created_at"));
            }
        }
    }

    // ---- helpers for endpoint groups ----

    /** {"STATUS":"SUCCESS","ERRORS":[]} */
    public static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("STATUS", "SUCCESS");
        o.add("ERRORS", new JsonArray());
        return o;
    }

    /** {"STATUS":"ERROR","ERRORS":[...]} */
    public static JsonObject error(String... errors) {
        JsonObject o = new JsonObject();
        o.addProperty("STATUS", "ERROR");
        o.add("ERRORS", strings(errors));
        return o;
    }

    public static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    /** A member as text ("" when missing or null). */
    public static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
    }

    /** A member as int (0 when missing, null or not a number). */
    public static int num(JsonObject o, String key) {
        try {
            return Integer.parseInt(str(o, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The first object of the array whose member equals the value (compared as text). */
    public static JsonObject find(JsonArray array, String key, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && str(o, key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** All objects of the array whose member equals the value (compared as text). */
    public static List<JsonObject> filter(JsonArray array, String key, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, key).equals(value)) {
                found.add(o);
            }
        }
        return found;
    }

    /** One more than the largest "id" in the array. */
    public static int nextId(JsonArray array) {
        int max = 0;
        for (JsonElement e : array) {
            max = Math.max(max, num(e.getAsJsonObject(), "id"));
        }
        return max + 1;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public JsonObject device(String serial) {
        return serial == null ? null : find(devices, "serial", serial.trim());
    }

    /** The user of an accepted device, or null (then refusal(serial) says why). */
    public JsonObject userOf(String serial) {
        JsonObject device = device(serial);
        if (device == null || !device.has("accepted") || !device.get("accepted").getAsBoolean()) {
            return null;
        }
        return find(users, "id", str(device, "user_id"));
    }

    /** Why a device gets no answer: unknown, refused, or tied to no user. */
    public String refusal(String serial) {
        JsonObject device = device(serial);
        if (serial == null || serial.trim().isEmpty()) {
            return "No device serial was sent.";
        }
        if (device == null) {
            return "Device " + serial.trim() + " is not registered. Log in with your account first.";
        }
        if (!device.has("accepted") || !device.get("accepted").getAsBoolean()) {
            String reason = str(device, "refusal");
            return reason.isEmpty() ? "Device " + str(device, "serial") + " is waiting for acceptance." : reason;
        }
        return "Device " + str(device, "serial") + " belongs to no user.";
    }

    /** A part by what a scanner or a user gives: its barcode or its "wid" code (trimmed, any case). */
    public JsonObject findPart(String code) {
        if (code == null) {
            return null;
        }
        String c = code.trim();
        if (c.isEmpty()) {
            return null;
        }
        for (JsonElement e : parts) {
            JsonObject part = e.getAsJsonObject();
            if (str(part, "barcode").equalsIgnoreCase(c) || str(part, "wid").equalsIgnoreCase(c)) {
                return part;
            }
        }
        return null;
    }

    /** Photos of a part, the main one first. */
    public List<JsonObject> photosOf(JsonObject part) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject photo : filter(photos, "part_id", str(part, "id"))) {
            if ("main".equals(str(photo, "media_category"))) {
                found.add(0, photo);
            } else {
                found.add(photo);
            }
        }
        return found;
    }

    /** Blob of the part's main (or first) photo, or noPhotoBlob. */
    public String mainBlob(JsonObject part) {
        List<JsonObject> list = photosOf(part);
        return list.isEmpty() ? noPhotoBlob : str(list.get(0), "blob");
    }

    /** Base64 (no line breaks, no prefix) of a small one-colour PNG, colour as "#RRGGBB". */
    public static String solidImage(String color) {
        System.setProperty("java.awt.headless", "true");
        Color c;
        try {
            c = Color.decode(color);
        } catch (RuntimeException e) {
            c = Color.GRAY;
        }
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
