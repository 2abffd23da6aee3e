package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static backend.Backend.find;
import static backend.Backend.num;
import static backend.Backend.str;

/**
 * Part of the replacement backend in stubs/ (see Backend.java), not the app's real server.
 * Photo and e-shop position endpoints: parts to photograph by car, event or part (PhotoInsert),
 * setting the main photo and removing a photo, the manufacturer list and saving a part's details
 * (comment, manufacturer and code, rating and transport sizes), and the positions of e-shop
 * orders by order number or item barcode (PositionMarks).
 */
public class PhotoApi {

    public static void register(Backend b) {
        b.route("/api/part/list/get/by", r -> partsBy(b, r));
        b.route("/media/photo/makemain", r -> makeMain(b, r));
        b.route("/media/photo/remove", r -> remove(b, r));
        b.route("/api/part/manufacturers/get", r -> manufacturers(b, r));
        b.route("/api/part/info/update", r -> infoUpdate(b, r));
        b.route("/ecommerce/shop/orders/list/get/android", r -> orderPositions(b, r));
    }

    /**
     * Fields device, by_type (car, event or part), id, parts_filter, language. The parts of the car
     * (car_id) or the event (event_id) given, or the part with that id, barcode, "wid" code or code.
     */
    static JsonObject partsBy(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        String type = r.text("by_type");
        String id = r.text("id");
        if (!type.equals("car") && !type.equals("event") && !type.equals("part")) {
            return Backend.error("Unknown search type \"" + type + "\".");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : b.parts) {
            JsonObject part = e.getAsJsonObject();
            boolean match;
            if (type.equals("car")) {
                match = str(part, "car_id").equalsIgnoreCase(id);
            } else if (type.equals("event")) {
                match = str(part, "event_id").equalsIgnoreCase(id);
            } else {
                match = str(part, "id").equals(id) || str(part, "barcode").equalsIgnoreCase(id)
                        || str(part, "wid").equalsIgnoreCase(id) || str(part, "code").equalsIgnoreCase(id);
            }
            if (match && !id.isEmpty()) {
                list.add(partEntry(b, part));
            }
        }
        JsonObject answer = Backend.success();
        answer.add("PARTS", list);
        return answer;
    }

    /** A part as PartsBy.PARTS reads it. */
    static JsonObject partEntry(Backend b, JsonObject part) {
        JsonObject p = new JsonObject();
        p.addProperty("id", num(part, "id"));
        p.addProperty("code", str(part, "code"));
        p.addProperty("barcode", str(part, "barcode"));
        p.addProperty("photo_count", b.photosOf(part).size());
        p.addProperty("name", str(part, "name"));
        p.addProperty("auto_params", str(part, "auto_params"));
        p.addProperty("updated_at", str(part, "updated_at"));

        JsonObject comment = firstComment(part);
        JsonObject logistics = part.has("logistics") ? part.getAsJsonObject("logistics") : new JsonObject();
        JsonObject l = new JsonObject();
        l.addProperty("weight_unit", str(logistics, "weight_unit"));
        l.addProperty("weight", num(logistics, "weight"));
        l.addProperty("height", num(logistics, "height"));
        l.addProperty("width", num(logistics, "width"));
        l.addProperty("length", num(logistics, "length"));
        l.addProperty("dimensions_unit", str(logistics, "dimensions_unit"));

        JsonObject editable = new JsonObject();
        editable.addProperty("manufacturer_id", num(part, "manufacturer_id"));
        editable.addProperty("quality", num(part, "quality"));
        editable.addProperty("manufacturer_code", str(part, "manufacturer_code"));
        editable.addProperty("comment_language", str(comment, "language"));
        editable.addProperty("comment", str(comment, "text"));
        editable.add("logistics", l);
        p.add("editable", editable);
        return p;
    }

    static JsonObject firstComment(JsonObject part) {
        JsonArray comments = part.has("comments") ? part.getAsJsonArray("comments") : new JsonArray();
        return comments.size() == 0 ? null : comments.get(0).getAsJsonObject();
    }

    static JsonObject result(String... errors) {
        JsonObject o = new JsonObject();
        o.addProperty("RESULT", errors.length == 0 ? "SUCCESS" : "FAILED");
        o.add("ERRORS", Backend.strings(errors));
        return o;
    }

    /** Fields device, image_id, language. The photo becomes its part's main photo. */
    static JsonObject makeMain(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return result(b.refusal(serial));
        }
        JsonObject photo = find(b.photos, "id", r.text("image_id"));
        if (photo == null) {
            return result("Photo " + r.text("image_id") + " not found.");
        }
        for (JsonObject other : Backend.filter(b.photos, "part_id", str(photo, "part_id"))) {
            other.addProperty("media_category", other == photo ? "main" : "other");
        }
        return result();
    }

    /** Fields device, photo_id, part_id, language. Removes the photo of that part. */
    static JsonObject remove(Backend b, Request r) {
        String serial = r.text("device");
        String error = null;
        JsonObject photo = find(b.photos, "id", r.text("photo_id"));
        if (b.userOf(serial) == null) {
            error = b.refusal(serial);
        } else if (photo == null || !str(photo, "part_id").equals(r.text("part_id"))) {
            error = "Photo " + r.text("photo_id") + " of part " + r.text("part_id") + " not found.";
        } else {
            b.photos.remove(photo);
        }
        JsonObject removal = new JsonObject();
        removal.addProperty("STATUS", error == null ? "SUCCESS" : "ERROR");
        JsonObject answer = new JsonObject();
        answer.add("REMOVAL", removal);
        answer.add("ERRORS", error == null ? new JsonArray() : Backend.strings(error));
        return answer;
    }

    /** Fields device, language. All manufacturers. */
    static JsonObject manufacturers(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : b.manufacturers) {
            JsonObject m = new JsonObject();
            m.addProperty("id", num(e.getAsJsonObject(), "id"));
            m.addProperty("name", str(e.getAsJsonObject(), "name"));
            list.add(m);
        }
        JsonObject answer = Backend.success();
        answer.add("MANUFACTURER", list);
        return answer;
    }

    /**
     * Fields device, part_id and any of rating (0..5), comment, manufacturer_id (0 = none) with
     * manufacturer_code, logistics ("weight unit;weight;dimensions unit;length;width;height",
     * units gr|kg and mm|cm|m or empty, whole numbers or empty), language. Saves the fields sent.
     * A value that can't be saved answers STATUS SUCCESS with its ERRORS (as the app reads it)
     * and saves nothing.
     */
    static JsonObject infoUpdate(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonObject part = find(b.parts, "id", r.text("part_id"));
        if (part == null) {
            return Backend.error("Part " + r.text("part_id") + " not found.");
        }
        List<String> errors = new ArrayList<>();
        int rating = 0;
        if (r.field("rating") != null) {
            rating = r.number("rating", -1);
            if (rating < 0 || rating > 5) {
                errors.add("Rating must be 0 to 5.");
            }
        }
        if (r.field("manufacturer_id") != null) {
            String id = r.text("manufacturer_id");
            if (!id.equals("0") && find(b.manufacturers, "id", id) == null) {
                errors.add("Manufacturer " + id + " not found.");
            }
        }
        JsonObject logistics = null;
        if (r.field("logistics") != null) {
            String[] values = r.field("logistics").split(";", -1);
            if (values.length != 6) {
                errors.add("Logistics must have 6 values.");
            } else {
                logistics = new JsonObject();
                if (!values[0].matches("|gr|kg")) {
                    errors.add("Unknown weight unit " + values[0] + ".");
                }
                if (!values[2].matches("|mm|cm|m")) {
                    errors.add("Unknown dimensions unit " + values[2] + ".");
                }
                String[] names = {"", "weight", "", "length", "width", "height"};
                for (int i : new int[]{1, 3, 4, 5}) {
                    String v = values[i].trim();
                    if (!v.matches("\\d*")) {
                        errors.add("The " + names[i] + " must be a whole number: " + v);
                    } else {
                        logistics.addProperty(names[i], v.isEmpty() ? 0 : Integer.parseInt(v));
                    }
                }
                logistics.addProperty("weight_unit", values[0]);
                logistics.addProperty("dimensions_unit", values[2]);
            }
        }
        if (!errors.isEmpty()) {
            JsonObject answer = Backend.success();
            answer.add("ERRORS", Backend.strings(errors.toArray(new String[0])));
            return answer;
        }

        if (r.field("rating") != null) {
            part.addProperty("quality", rating);
        }
        if (r.field("comment") != null) {
            JsonArray comments = new JsonArray();
            if (!r.text("comment").isEmpty()) {
                JsonObject comment = new JsonObject();
                comment.addProperty("text", r.text("comment"));
                comment.addProperty("language", r.text("language"));
                comments.add(comment);
            }
            part.add("comments", comments);
        }
        if (r.field("manufacturer_id") != null) {
            part.addProperty("manufacturer_id", r.number("manufacturer_id", 0));
        }
        if (r.field("manufacturer_code") != null) {
            part.addProperty("manufacturer_code", r.text("manufacturer_code"));
        }
        if (logistics != null) {
            part.add("logistics", logistics);
        }
        part.addProperty("updated_at", Backend.now());
        return Backend.success();
    }

    /**
     * Fields filter, filter_by (order or item), device, language. The orders with that order
     * number and all their positions, or the positions of the part with that barcode or "wid"
     * code in the orders that hold it.
     */
    static JsonObject orderPositions(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        String filter = r.text("filter");
        String by = r.text("filter_by");
        if (!by.equals("order") && !by.equals("item")) {
            return Backend.error("Unknown filter \"" + by + "\".");
        }
        JsonObject item = by.equals("item") ? b.findPart(filter) : null;
        JsonArray orders = new JsonArray();
        for (JsonElement e : b.eshopOrders) {
            JsonObject order = e.getAsJsonObject();
            if (by.equals("order") && (filter.isEmpty() || !str(order, "order_id").equals(filter))) {
                continue;
            }
            JsonArray positions = new JsonArray();
            for (JsonElement pe : order.getAsJsonArray("positions")) {
                JsonObject position = pe.getAsJsonObject();
                JsonObject part = find(b.parts, "id", str(position, "part_id"));
                if (part == null || (by.equals("item") && part != item)) {
                    continue;
                }
                JsonObject p = new JsonObject();
                p.addProperty("id", num(position, "id"));
                p.addProperty("part_name", str(part, "name"));
                p.addProperty("shop_order_id", str(order, "order_id"));
                p.addProperty("seller_name", str(position, "seller_name"));
                p.addProperty("part_id", str(part, "id"));
                p.addProperty("barcode", str(part, "barcode"));
                p.addProperty("numbering_label", str(position, "numbering_label"));
                p.addProperty("numbering_label_has_photo", num(position, "numbering_label_has_photo"));
                positions.add(p);
            }
            if (positions.size() == 0) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", num(order, "id"));
            o.addProperty("shop_name", str(order, "shop_name"));
            o.addProperty("shop_id", num(order, "shop_id"));
            o.addProperty("order_date", str(order, "order_date"));
            o.addProperty("order_items", order.getAsJsonArray("positions").size());
            o.addProperty("order_id", str(order, "order_id"));
            o.addProperty("has_pos_numbering_labels", num(order, "has_pos_numbering_labels"));
            o.addProperty("order_secret_key", str(order, "order_secret_key"));
            o.add("POSITIONS", positions);
            orders.add(o);
        }
        JsonObject answer = Backend.success();
        answer.add("ORDERS", orders);
        return answer;
    }
}
