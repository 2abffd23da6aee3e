package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static backend.Backend.find;
import static backend.Backend.num;
import static backend.Backend.str;

/**
 * Part of the replacement backend in stubs/ (see Backend.java), not the app's real server.
 * Start-path endpoints: log in (LoginActivity), device acceptance and cart list (MainLoad,
 * JobsService, ClientCart, InsideCart, MainTasks), and marking a system log as notified.
 */
public class StartApi {

    public static void register(Backend b) {
        b.route("/authenticate/user", r -> authenticate(b, r));
        b.route("/api/cart/list/parts/gather", r -> gather(b, r));
        b.route("/api/syslog/record/notified", r -> notified(b, r));
    }

    /**
     * Fields user (e-mail), password, device. Checks the account and ties the device to the user:
     * an unknown device is added as accepted, a known one moves to this user and keeps its acceptance.
     */
    static JsonObject authenticate(Backend b, Request r) {
        String email = r.text("user");
        String password = r.field("password") == null ? "" : r.field("password");
        String serial = r.text("device");
        JsonArray errors = new JsonArray();
        JsonArray messages = new JsonArray();

        JsonObject user = null;
        for (JsonElement e : b.users) {
            if (str(e.getAsJsonObject(), "email").equalsIgnoreCase(email)) {
                user = e.getAsJsonObject();
            }
        }
        if (email.isEmpty() || password.isEmpty()) {
            errors.add("Enter your e-mail and password.");
        } else if (user == null || !str(user, "password").equals(password)) {
            errors.add("Wrong e-mail or password.");
        } else if (serial.isEmpty()) {
            errors.add("No device serial was sent.");
        } else {
            JsonObject device = b.device(serial);
            if (device == null) {
                device = new JsonObject();
                device.addProperty("id", Backend.nextId(b.devices));
                device.addProperty("serial", serial);
                device.addProperty("name", "Android device " + (b.devices.size() + 1));
                device.addProperty("accepted", true);
                device.addProperty("track", 0);
                b.devices.add(device);
                messages.add("Device " + serial + " registered as " + str(device, "name") + ".");
            }
            device.addProperty("user_id", num(user, "id"));
            messages.add("Signed in as " + str(user, "name") + ".");
        }

        JsonObject answer = new JsonObject();
        answer.add("Errors", errors);
        answer.addProperty("Authenticated", errors.size() == 0);
        answer.add("Messages", messages);
        return answer;
    }

    /**
     * Fields device, current_version, language. An accepted device gets its user's account data
     * and the open carts; any other device gets STATUS ERROR and the reason. Both carry the
     * versions: the one the app sent and the production one from the state.
     */
    static JsonObject gather(Backend b, Request r) {
        String serial = r.text("device");
        JsonObject answer = new JsonObject();
        float current;
        try {
            current = Float.parseFloat(r.text("current_version"));
        } catch (NumberFormatException e) {
            current = 0;
        }
        answer.addProperty("CURRENT_VERSION", current);
        answer.add("PRODUCTION_VERSION", b.app.get("production_version"));

        JsonObject user = b.userOf(serial);
        if (user == null) {
            answer.addProperty("STATUS", "ERROR");
            answer.add("ERRORS", Backend.strings(b.refusal(serial)));
            return answer;
        }
        JsonObject device = b.device(serial);
        answer.addProperty("STATUS", "SUCCESS");
        answer.add("ERRORS", new JsonArray());
        answer.addProperty("USER_ID", num(user, "id"));
        answer.addProperty("DEVICE_ID", str(device, "id"));
        answer.addProperty("DEVICE_NAME", str(device, "name"));
        answer.addProperty("COMPANY", str(user, "company"));
        answer.addProperty("SCRAP_ID", str(user, "company_id"));
        answer.add("PERMISSIONS", user.has("permissions") ? user.get("permissions").deepCopy() : new JsonArray());
        answer.addProperty("TRACK_DEVICE", num(device, "track"));
        answer.addProperty("TRACK_INTERVAL", Math.max(1, num(b.app, "track_interval")));
        answer.addProperty("SYSADMIN", str(user, "sysadmin"));
        answer.add("LIST", cartList(b));
        return answer;
    }

    /** One entry per client cart that holds parts (ClientInfo.LISTDATA). */
    public static JsonArray cartList(Backend b) {
        JsonArray list = new JsonArray();
        for (JsonElement e : b.carts) {
            JsonObject cart = e.getAsJsonObject();
            JsonObject client = find(b.clients, "id", str(cart, "client_id"));
            if (client == null) {
                continue;
            }
            JsonArray items = new JsonArray();
            int notScanned = 0;
            for (JsonElement i : cart.getAsJsonArray("items")) {
                JsonObject item = cartItem(b, client, cart, i.getAsJsonObject());
                if (item == null) {
                    continue;
                }
                items.add(item);
                if (!"yes".equals(str(item, "checked_in"))) {
                    notScanned++;
                }
            }
            if (items.size() == 0) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("id", num(client, "id"));
            entry.addProperty("name", str(client, "name"));
            entry.addProperty("priority", str(cart, "priority"));
            entry.addProperty("seen", str(cart, "seen"));
            entry.addProperty("client_id", num(client, "id"));
            entry.addProperty("not_yet_scanned", notScanned);
            entry.add("CART", items);
            list.add(entry);
        }
        return list;
    }

    /** A cart line as the app reads it (CARTDATA), or null when its part is gone. */
    public static JsonObject cartItem(Backend b, JsonObject client, JsonObject cart, JsonObject item) {
        JsonObject part = find(b.parts, "id", str(item, "part_id"));
        if (part == null) {
            return null;
        }
        JsonObject info = new JsonObject();
        info.addProperty("part_id", str(part, "id"));
        info.addProperty("part_code", str(part, "code"));
        info.addProperty("part_name", str(part, "name"));
        info.addProperty("barcode", str(part, "barcode"));
        info.addProperty("shelf", str(part, "shelf"));

        JsonObject photo = new JsonObject();
        photo.addProperty("belongs_to", "part");
        photo.addProperty("blob", b.mainBlob(part));
        JsonArray photos = new JsonArray();
        photos.add(photo);

        String priority = str(item, "priority");
        JsonObject line = new JsonObject();
        line.addProperty("created_at", item.has("created_at") ? str(item, "created_at") : str(cart, "created_at"));
        line.addProperty("checked_in", "yes".equals(str(item, "checked_in")) ? "yes" : "no");
        line.add("part_info", info);
        line.add("photos", photos);
        line.addProperty("priority", priority.isEmpty() ? str(cart, "priority") : priority);
        line.addProperty("buyer_id", num(client, "id"));
        line.addProperty("buyer_name", str(client, "name"));
        return line;
    }

    /**
     * Fields device, syslog_id, language. Marks the log as notified by the device's user. The app
     * sends syslog_id 0 when it opens a screen with no log to report: nothing to mark, SUCCESS.
     */
    static JsonObject notified(Backend b, Request r) {
        String serial = r.text("device");
        JsonObject user = b.userOf(serial);
        if (user == null) {
            return Backend.error(b.refusal(serial));
        }
        int id = r.number("syslog_id", 0);
        if (id == 0) {
            return Backend.success();
        }
        JsonObject log = find(b.syslogs, "id", String.valueOf(id));
        if (log == null) {
            return Backend.error("System log " + id + " not found.");
        }
        String now = Backend.now();
        log.addProperty("notified", 1);
        log.addProperty("notified_at", now);
        log.addProperty("notified_by", num(user, "id"));
        log.addProperty("updated_at", now);
        return Backend.success();
    }
}
