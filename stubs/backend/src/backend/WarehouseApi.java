package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static backend.Backend.find;
import static backend.Backend.num;
import static backend.Backend.str;

/**
 * Part of the replacement backend in stubs/ (see Backend.java), not the app's real server.
 * Warehouse endpoints: shelf check and putting parts on a shelf (WarehouseInsert), parts without a
 * shelf (WithoutShelf), inventory tasks (TasksShelf), shelf inventory by session key and e-shop
 * part statuses (WarehouseScan).
 *
 * State: a part's "shelf" (its shelf code, "" for none); "inventory_sessions" {sessionkey, shelf,
 * device, user_id, scanned [barcodes], finished, ...}; a task's "finished_shelfs"; an e-shop order
 * position's "inventory_status" (1 not found, 2 found damaged, 3 found). An e-shop position
 * without a status is an open e-shop check of its part.
 */
public class WarehouseApi {

    public static void register(Backend b) {
        b.route("/api/warehouse/check/shelf/barcode", r -> checkShelf(b, r));
        b.route("/api/warehouse/assign/shelf", r -> assignShelf(b, r));
        b.route("/api/warehouse/assign/shelf/get/parts", r -> withoutShelf(b, r));
        b.route("/api/warehouse/inventory/tasks/list/get", r -> tasks(b, r));
        b.route("/api/warehouse/inventory/shelf/get", r -> shelfParts(b, r));
        b.route("/api/warehouse/inventory/part/scan", r -> inventoryScan(b, r));
        b.route("/api/warehouse/inventory/shelf/finished", r -> inventoryFinished(b, r));
        b.route("/warehouse/inventory/part/scan", r -> eshopScan(b, r));
    }

    /** A shelf by its code (trimmed, any case), or null. */
    static JsonObject shelf(Backend b, String code) {
        for (JsonElement e : b.shelves) {
            if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(code.trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static int partsOnShelf(Backend b, String code) {
        int count = 0;
        for (JsonElement e : b.parts) {
            if (str(e.getAsJsonObject(), "shelf").equalsIgnoreCase(code)) {
                count++;
            }
        }
        return count;
    }

    /** Fields device, barcode, language. SUCCESS when the code is a known shelf. */
    static JsonObject checkShelf(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        String code = r.text("barcode");
        JsonObject shelf = shelf(b, code);
        if (shelf == null) {
            return Backend.error("Shelf " + code + " not found.");
        }
        JsonObject answer = Backend.success();
        answer.addProperty("PARTS_IN_SHELF", String.valueOf(partsOnShelf(b, str(shelf, "code"))));
        return answer;
    }

    /** Fields barcode (part barcode or "wid" code), device, shelf, language. Puts the part on the shelf. */
    static JsonObject assignShelf(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonObject shelf = shelf(b, r.text("shelf"));
        if (shelf == null) {
            return Backend.error("Shelf " + r.text("shelf") + " not found. Scan a shelf first.");
        }
        JsonObject part = b.findPart(r.text("barcode"));
        if (part == null) {
            return Backend.error("Part " + r.text("barcode") + " not found.");
        }
        String code = str(shelf, "code");
        part.addProperty("shelf", code);
        part.addProperty("updated_at", Backend.now());

        JsonObject photo = new JsonObject();
        photo.addProperty("blob", b.mainBlob(part));
        JsonObject info = new JsonObject();
        info.addProperty("code", str(part, "code"));
        info.addProperty("name", str(part, "name"));
        info.addProperty("barcode", str(part, "barcode"));
        info.addProperty("shelf", code);
        info.add("photos", photo);

        JsonObject answer = Backend.success();
        answer.addProperty("SHELF", code);
        answer.add("PART", info);
        return answer;
    }

    /** Fields device, language. The parts that have no shelf, each with the other parts of its code. */
    static JsonObject withoutShelf(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : b.parts) {
            JsonObject part = e.getAsJsonObject();
            if (!str(part, "shelf").isEmpty()) {
                continue;
            }
            JsonArray photos = new JsonArray();
            for (JsonObject p : b.photosOf(part)) {
                JsonObject photo = new JsonObject();
                photo.addProperty("blob", str(p, "blob"));
                photos.add(photo);
            }
            JsonArray same = new JsonArray();
            for (JsonElement o : b.parts) {
                JsonObject other = o.getAsJsonObject();
                if (other != part && str(other, "code").equalsIgnoreCase(str(part, "code"))) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("barcode", str(other, "barcode"));
                    entry.addProperty("shelf", str(other, "shelf"));
                    entry.addProperty("name", str(other, "name"));
                    entry.addProperty("code", str(other, "code"));
                    same.add(entry);
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("shelf", "");
            entry.addProperty("name", str(part, "name"));
            entry.addProperty("code", str(part, "code"));
            entry.addProperty("barcode", str(part, "barcode"));
            entry.add("photos", photos);
            entry.add("parts_with_same_code", same);
            list.add(entry);
        }
        JsonObject answer = Backend.success();
        answer.add("LIST", list);
        return answer;
    }

    /** Fields device, language. The inventory tasks with the shelves still to count. */
    static JsonObject tasks(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonArray tasks = new JsonArray();
        for (JsonElement e : b.inventoryTasks) {
            JsonObject task = e.getAsJsonObject();
            JsonArray finished = task.has("finished_shelfs") ? task.getAsJsonArray("finished_shelfs") : new JsonArray();
            JsonArray shelfs = new JsonArray();
            for (JsonElement s : task.getAsJsonArray("shelfs")) {
                if (!finished.contains(s)) {
                    shelfs.add(s.getAsString());
                }
            }
            if (shelfs.size() == 0) {
                continue;
            }
            JsonObject initiator = find(b.users, "id", str(task, "initiator_id"));
            JsonObject entry = new JsonObject();
            entry.addProperty("name", str(task, "name"));
            entry.addProperty("date", str(task, "date"));
            entry.addProperty("initiator", str(initiator, "name"));
            entry.addProperty("category", str(task, "category"));
            entry.add("shelfs", shelfs);
            tasks.add(entry);
        }
        JsonObject answer = Backend.success();
        answer.add("TASKS", tasks);
        return answer;
    }

    /** The open e-shop order of a part: {order, position}, or null when none waits for a check. */
    static JsonObject[] eshopJob(Backend b, JsonObject part) {
        for (JsonElement o : b.eshopOrders) {
            JsonObject order = o.getAsJsonObject();
            for (JsonElement p : order.getAsJsonArray("positions")) {
                JsonObject position = p.getAsJsonObject();
                if (str(position, "part_id").equals(str(part, "id")) && !position.has("inventory_status")) {
                    return new JsonObject[]{order, position};
                }
            }
        }
        return null;
    }

    /**
     * Fields device, shelf, category (local or eshop), language. The parts on the shelf; a part
     * with an open e-shop check has job_category eshop and its order, the others local.
     */
    static JsonObject shelfParts(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonObject shelf = shelf(b, r.text("shelf"));
        if (shelf == null) {
            return Backend.error("Shelf " + r.text("shelf") + " not found.");
        }
        String code = str(shelf, "code");
        JsonArray parts = new JsonArray();
        for (JsonElement e : b.parts) {
            JsonObject part = e.getAsJsonObject();
            if (!str(part, "shelf").equalsIgnoreCase(code)) {
                continue;
            }
            JsonObject owner = new JsonObject();
            owner.addProperty("name", str(part, "owner"));
            JsonArray photos = new JsonArray();
            JsonObject photo = new JsonObject();
            photo.addProperty("blob", b.mainBlob(part));
            photos.add(photo);

            JsonObject entry = new JsonObject();
            entry.addProperty("code", str(part, "code"));
            entry.addProperty("name", str(part, "name"));
            entry.addProperty("barcode", str(part, "barcode"));
            entry.addProperty("condition", str(part, "condition"));
            entry.addProperty("rack", code);
            entry.addProperty("amount", num(part, "amount"));
            entry.add("owner", owner);
            entry.addProperty("price", str(part, "price"));
            entry.add("photos", photos);
            JsonObject[] job = eshopJob(b, part);
            if (job != null) {
                entry.addProperty("job_category", "eshop");
                entry.addProperty("order_id", str(job[0], "order_id"));
                entry.addProperty("customer_name", str(job[0], "customer_name"));
                entry.addProperty("customer_surname", str(job[0], "customer_surname"));
            } else {
                entry.addProperty("job_category", "local");
            }
            parts.add(entry);
        }
        JsonObject answer = Backend.success();
        answer.add("PARTS", parts);
        return answer;
    }

    /** The inventory session of a key, or null. */
    static JsonObject session(Backend b, String key) {
        return find(b.list("inventory_sessions"), "sessionkey", key);
    }

    /**
     * The open inventory session of the request's sessionkey on its shelf, started when the key is
     * new. A wrong shelf, a missing key or a session of another shelf, or one already finished,
     * answers the request with its error.
     */
    static JsonObject openSession(Backend b, Request r, JsonObject user) {
        JsonObject shelf = shelf(b, r.text("shelf"));
        if (shelf == null) {
            throw refused("Shelf " + r.text("shelf") + " not found.");
        }
        String key = r.text("sessionkey");
        if (key.isEmpty()) {
            throw refused("No inventory session key was sent.");
        }
        String code = str(shelf, "code");
        JsonObject session = session(b, key);
        if (session == null) {
            session = new JsonObject();
            session.addProperty("sessionkey", key);
            session.addProperty("shelf", code);
            session.addProperty("device", r.text("device"));
            session.addProperty("user_id", num(user, "id"));
            session.addProperty("started_at", Backend.now());
            session.add("scanned", new JsonArray());
            session.addProperty("finished", false);
            b.list("inventory_sessions").add(session);
        } else if (!str(session, "shelf").equals(code)) {
            throw refused("This inventory session belongs to shelf " + str(session, "shelf") + ".");
        } else if (session.get("finished").getAsBoolean()) {
            throw refused("The inventory of shelf " + code + " is already finished.");
        }
        return session;
    }

    static Backend.HttpStatus refused(String error) {
        return new Backend.HttpStatus(200, Backend.error(error));
    }

    /** Fields device, shelf, barcode, sessionkey, language. Marks the part found in the session. */
    static JsonObject inventoryScan(Backend b, Request r) {
        String serial = r.text("device");
        JsonObject user = b.userOf(serial);
        if (user == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonObject session = openSession(b, r, user);
        String code = str(session, "shelf");
        JsonObject part = b.findPart(r.text("barcode"));
        if (part == null) {
            return Backend.error("Part " + r.text("barcode") + " not found.");
        }
        if (!str(part, "shelf").equalsIgnoreCase(code)) {
            return Backend.error("Part " + str(part, "barcode") + " is not on shelf " + code + ".");
        }
        JsonArray scanned = session.getAsJsonArray("scanned");
        if (!scanned.contains(part.get("barcode"))) {
            scanned.add(str(part, "barcode"));
        }

        JsonObject photo = new JsonObject();
        photo.addProperty("blob", b.mainBlob(part));
        JsonObject info = new JsonObject();
        info.addProperty("shelf", code);
        info.addProperty("code", str(part, "code"));
        info.addProperty("name", str(part, "name"));
        info.addProperty("barcode", str(part, "barcode"));
        info.add("photos", photo);

        JsonObject answer = Backend.success();
        answer.addProperty("SHELF", code);
        answer.add("PART", info);
        return answer;
    }

    /**
     * Fields device, shelf, sessionkey, language. Closes the session: stores the parts found and
     * missing, and takes the shelf off the local inventory tasks.
     */
    static JsonObject inventoryFinished(Backend b, Request r) {
        String serial = r.text("device");
        JsonObject user = b.userOf(serial);
        if (user == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonObject session = openSession(b, r, user);
        String code = str(session, "shelf");
        JsonArray scanned = session.getAsJsonArray("scanned");
        JsonArray missing = new JsonArray();
        for (JsonElement e : b.parts) {
            JsonObject part = e.getAsJsonObject();
            if (str(part, "shelf").equalsIgnoreCase(code) && !scanned.contains(part.get("barcode"))) {
                missing.add(str(part, "barcode"));
            }
        }
        session.addProperty("finished", true);
        session.addProperty("finished_at", Backend.now());
        session.addProperty("found", scanned.size());
        session.add("missing", missing);

        for (JsonElement e : b.inventoryTasks) {
            JsonObject task = e.getAsJsonObject();
            if ("local".equals(str(task, "category")) && containsText(task.getAsJsonArray("shelfs"), code)) {
                if (!task.has("finished_shelfs")) {
                    task.add("finished_shelfs", new JsonArray());
                }
                task.getAsJsonArray("finished_shelfs").add(code);
            }
        }
        return Backend.success();
    }

    static boolean containsText(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fields device, barcode, scan_result (1 not found, 2 found damaged, 3 found), language.
     * Stores the status on the part's open e-shop order position.
     */
    static JsonObject eshopScan(Backend b, Request r) {
        String serial = r.text("device");
        JsonObject user = b.userOf(serial);
        if (user == null) {
            return Backend.error(b.refusal(serial));
        }
        int result = r.number("scan_result", 0);
        String[] statuses = {null, "not found", "found damaged", "found"};
        if (result < 1 || result > 3) {
            return Backend.error("Unknown scan result " + r.text("scan_result") + ".");
        }
        JsonObject part = b.findPart(r.text("barcode"));
        if (part == null) {
            return Backend.error("Part " + r.text("barcode") + " not found.");
        }
        JsonObject[] job = eshopJob(b, part);
        if (job == null) {
            return Backend.error("Part " + str(part, "barcode") + " has no e-shop order to check.");
        }
        JsonObject position = job[1];
        position.addProperty("inventory_status", result);
        position.addProperty("inventory_checked_by", num(user, "id"));
        position.addProperty("inventory_checked_at", Backend.now());

        JsonObject answer = Backend.success();
        answer.add("MESSAGES", Backend.strings(str(part, "name") + " (" + str(part, "barcode") + "), order "
                + str(job[0], "order_id") + ": " + statuses[result] + "."));
        return answer;
    }
}
