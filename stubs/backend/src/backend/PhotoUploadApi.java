package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.List;

import static backend.Backend.find;
import static backend.Backend.num;
import static backend.Backend.str;

/**
 * Part of the replacement backend in stubs/ (see Backend.java), not the app's real server.
 * The multipart photo upload /media/photo/upload, in its two forms:
 * - a part photo (PhotoInsert, PositionMarks): category, blob, part_id, and for a replacement
 *   photo_id with action "replace"; without action (or "add") a new photo of the part is added,
 *   the part's first photo becoming its main one;
 * - an e-shop photo (WarehouseScan, a damaged part): eshop_id, eshop_order_number, sku (the part's
 *   barcode), category, blob, action "upload"; kept in "eshop_photos" with the order position.
 * Answers {"RESULT":"SUCCESS","ERRORS":[]} or {"RESULT":"FAILED","ERRORS":[...]}.
 */
public class PhotoUploadApi {

    public static void register(Backend b) {
        b.route("/media/photo/upload", r -> upload(b, r));
    }

    static JsonObject result(String... errors) {
        JsonObject o = new JsonObject();
        o.addProperty("RESULT", errors.length == 0 ? "SUCCESS" : "FAILED");
        o.add("ERRORS", Backend.strings(errors));
        return o;
    }

    static JsonObject upload(Backend b, Request r) {
        String serial = r.text("device");
        JsonObject user = b.userOf(serial);
        if (user == null) {
            return result(b.refusal(serial));
        }
        String blob = r.text("blob");
        if (blob.isEmpty()) {
            return result("No photo was sent.");
        }
        try {
            if (Base64.getMimeDecoder().decode(blob).length == 0) {
                return result("The photo is empty.");
            }
        } catch (IllegalArgumentException e) {
            return result("The photo is not Base64: " + e.getMessage());
        }
        if (r.field("eshop_id") != null) {
            return eshopUpload(b, r, user, blob);
        }
        return partUpload(b, r, user, blob);
    }

    static JsonObject partUpload(Backend b, Request r, JsonObject user, String blob) {
        JsonObject part = find(b.parts, "id", r.text("part_id"));
        if (part == null) {
            return result("Part " + r.text("part_id") + " not found.");
        }
        String action = r.text("action");
        String now = Backend.now();
        if (action.equals("replace")) {
            JsonObject photo = find(b.photos, "id", r.text("photo_id"));
            if (photo == null || !str(photo, "part_id").equals(str(part, "id"))) {
                return result("Photo " + r.text("photo_id") + " of part " + str(part, "id") + " not found.");
            }
            photo.addProperty("blob", blob);
            photo.addProperty("category", r.text("category"));
            photo.addProperty("uploaded_by", num(user, "id"));
            photo.addProperty("updated_at", now);
            return result();
        }
        if (!action.isEmpty() && !action.equals("add")) {
            return result("Unknown action " + action + ".");
        }
        JsonObject photo = new JsonObject();
        photo.addProperty("id", Backend.nextId(b.photos));
        photo.addProperty("part_id", num(part, "id"));
        photo.addProperty("blob", blob);
        photo.addProperty("media_category", b.photosOf(part).isEmpty() ? "main" : "other");
        photo.addProperty("category", r.text("category"));
        photo.addProperty("uploaded_by", num(user, "id"));
        photo.addProperty("created_at", now);
        photo.addProperty("updated_at", now);
        b.photos.add(photo);
        return result();
    }

    static JsonObject eshopUpload(Backend b, Request r, JsonObject user, String blob) {
        String number = r.text("eshop_order_number");
        JsonObject order = find(b.eshopOrders, "order_id", number);
        if (order == null || !str(order, "shop_id").equals(r.text("eshop_id"))) {
            return result("E-shop order " + number + " not found.");
        }
        JsonObject part = b.findPart(r.text("sku"));
        if (part == null) {
            return result("Part " + r.text("sku") + " not found.");
        }
        List<JsonObject> positions = Backend.filter(order.getAsJsonArray("positions"), "part_id", str(part, "id"));
        if (positions.isEmpty()) {
            return result("Part " + str(part, "barcode") + " is not in order " + number + ".");
        }
        if (!r.text("action").equals("upload")) {
            return result("Unknown action " + r.text("action") + ".");
        }
        JsonArray photos = b.list("eshop_photos");
        JsonObject photo = new JsonObject();
        photo.addProperty("id", Backend.nextId(photos));
        photo.addProperty("eshop_id", num(order, "shop_id"));
        photo.addProperty("order_id", str(order, "order_id"));
        photo.addProperty("position_id", num(positions.get(0), "id"));
        photo.addProperty("part_id", num(part, "id"));
        photo.addProperty("sku", str(part, "barcode"));
        photo.addProperty("category", r.text("category"));
        photo.addProperty("blob", blob);
        photo.addProperty("uploaded_by", num(user, "id"));
        photo.addProperty("created_at", Backend.now());
        photos.add(photo);
        return result();
    }
}
