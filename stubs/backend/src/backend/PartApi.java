package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import static backend.Backend.find;
import static backend.Backend.num;
import static backend.Backend.str;

/**
 * Part of the replacement backend in stubs/ (see Backend.java), not the app's real server.
 * Part endpoints: look-up (InfoPart, WithoutShelf), adding a part to a client's cart (InfoPart,
 * RegisterScan), e-mailing a part's info, setting its price, and a part's photos (InfoPart,
 * PhotoInsert).
 */
public class PartApi {

    public static void register(Backend b) {
        b.route("/api/part/info/get", r -> info(b, r));
        b.route("/api/clients/cart/add", r -> cartAdd(b, r));
        b.route("/api/part/info/send/email", r -> sendEmail(b, r));
        b.route("/api/part/price/set", r -> setPrice(b, r));
        b.route("/media/photo/part/get", r -> gallery(b, r));
    }

    /**
     * Fields view, barcode (or "wid" code), device, language. The part's details as DATA.PARTS
     * (InfoPart) and as a LIST entry with the other parts of the same code (WithoutShelf's view
     * NO_SHELF).
     */
    static JsonObject info(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonObject part = b.findPart(r.field("barcode"));
        if (part == null) {
            return Backend.error("Part " + r.text("barcode") + " not found.");
        }
        JsonArray parts = new JsonArray();
        parts.add(details(b, part));
        JsonObject data = new JsonObject();
        data.add("PARTS", parts);
        JsonArray list = new JsonArray();
        list.add(listEntry(b, part));

        JsonObject answer = Backend.success();
        answer.add("DATA", data);
        answer.add("LIST", list);
        return answer;
    }

    /** A part as PartAbout.data.PARTSDATA reads it. */
    static JsonObject details(Backend b, JsonObject part) {
        JsonObject p = new JsonObject();
        p.addProperty("code", str(part, "code"));
        p.addProperty("name", str(part, "name"));
        p.add("car", part.has("car") ? part.get("car").deepCopy() : new JsonObject());

        JsonObject market = new JsonObject();
        market.addProperty("name", str(part, "car_market"));
        p.add("car_market", market);

        JsonObject engine = new JsonObject();
        JsonObject e = part.has("engine") ? part.getAsJsonObject("engine") : null;
        for (String key : new String[]{"type", "number", "fuel", "cylinders", "kw"}) {
            engine.addProperty(key, str(e, key));
        }
        p.add("engine", engine);

        JsonObject g = part.has("gear_box") ? part.getAsJsonObject("gear_box") : null;
        JsonObject gearBox = new JsonObject();
        gearBox.addProperty("name", str(g, "name"));
        gearBox.addProperty("gears", num(g, "gears"));
        p.add("gear_box", gearBox);

        JsonObject reg = part.has("registered_by") ? part.getAsJsonObject("registered_by") : null;
        JsonObject registeredBy = new JsonObject();
        registeredBy.addProperty("name", str(find(b.users, "id", str(reg, "user_id")), "name"));
        registeredBy.addProperty("at", str(reg, "at"));
        p.add("registered_by", registeredBy);

        p.addProperty("barcode", str(part, "barcode"));
        p.addProperty("condition", str(part, "condition"));
        p.addProperty("quality", num(part, "quality"));
        p.addProperty("rack", str(part, "shelf").isEmpty() ? "NO INFO" : str(part, "shelf"));
        p.addProperty("amount", num(part, "amount"));
        p.addProperty("price", str(part, "price"));

        JsonArray photos = new JsonArray();
        for (JsonObject photo : b.photosOf(part)) {
            JsonObject ph = new JsonObject();
            ph.addProperty("blob", str(photo, "blob"));
            photos.add(ph);
        }
        p.add("photos", photos);

        JsonArray comments = new JsonArray();
        for (JsonElement c : part.has("comments") ? part.getAsJsonArray("comments") : new JsonArray()) {
            JsonObject comment = new JsonObject();
            comment.addProperty("text", str(c.getAsJsonObject(), "text"));
            comment.addProperty("language", str(c.getAsJsonObject(), "language"));
            comments.add(comment);
        }
        p.add("comment", comments);

        JsonArray attributes = new JsonArray();
        for (JsonElement a : part.has("attributes") ? part.getAsJsonArray("attributes") : new JsonArray()) {
            JsonObject attribute = new JsonObject();
            attribute.addProperty("name", str(a.getAsJsonObject(), "name"));
            attribute.addProperty("attribute", str(a.getAsJsonObject(), "attribute"));
            attributes.add(attribute);
        }
        p.add("attributes", attributes);

        JsonObject stats = new JsonObject();
        averagePrice(b, part, stats);
        JsonObject priceSet = new JsonObject();
        priceSet.add("warehouse_stats", stats);
        p.add("already_price_set", priceSet);
        return p;
    }

    /**
     * The whole-number average price of the other parts with the same code that have a price in
     * the currency of the first of them (0 and "" when there are none).
     */
    static void averagePrice(Backend b, JsonObject part, JsonObject stats) {
        String currency = "";
        double sum = 0;
        int count = 0;
        for (JsonObject other : sameCode(b, part)) {
            double price;
            try {
                price = Double.parseDouble(str(other, "price").trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (currency.isEmpty()) {
                currency = str(other, "currency");
            }
            if (str(other, "currency").equals(currency)) {
                sum += price;
                count++;
            }
        }
        stats.addProperty("parts_with_same_code_avg_price", count == 0 ? 0 : (int) Math.round(sum / count));
        stats.addProperty("parts_with_same_code_avg_price_currency", currency);
    }

    /** The other parts whose code is the part's (none when the code is empty). */
    static List<JsonObject> sameCode(Backend b, JsonObject part) {
        List<JsonObject> found = Backend.filter(b.parts, "code", str(part, "code"));
        found.remove(part);
        if (str(part, "code").isEmpty()) {
            found.clear();
        }
        return found;
    }

    /** A part as PartAbout.LISTWITHOUT reads it. */
    static JsonObject listEntry(Backend b, JsonObject part) {
        JsonObject entry = new JsonObject();
        entry.addProperty("shelf", str(part, "shelf"));
        entry.addProperty("name", str(part, "name"));
        entry.addProperty("code", str(part, "code"));
        entry.addProperty("barcode", str(part, "barcode"));
        JsonArray photos = new JsonArray();
        JsonObject photo = new JsonObject();
        photo.addProperty("blob", b.mainBlob(part));
        photos.add(photo);
        entry.add("photos", photos);
        JsonArray same = new JsonArray();
        for (JsonObject other : sameCode(b, part)) {
            JsonObject s = new JsonObject();
            s.addProperty("barcode", str(other, "barcode"));
            s.addProperty("shelf", str(other, "shelf"));
            s.addProperty("name", str(other, "name"));
            s.addProperty("code", str(other, "code"));
            same.add(s);
        }
        entry.add("parts_with_same_code", same);
        return entry;
    }

    /**
     * Fields device, client_id (the client's id), barcode, language. Adds the part to the
     * client's cart (made when the client has none), which is then unseen again; a part already
     * in that cart is refused.
     */
    static JsonObject cartAdd(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonObject client = find(b.clients, "id", r.text("client_id"));
        if (client == null) {
            return Backend.error("Client " + r.text("client_id") + " not found.");
        }
        JsonObject part = b.findPart(r.field("barcode"));
        if (part == null) {
            return Backend.error("Part " + r.text("barcode") + " not found.");
        }
        String now = Backend.now();
        JsonObject cart = find(b.carts, "client_id", str(client, "id"));
        if (cart == null) {
            cart = new JsonObject();
            cart.addProperty("client_id", num(client, "id"));
            cart.addProperty("priority", "normal");
            cart.addProperty("created_at", now);
            cart.add("items", new JsonArray());
            b.carts.add(cart);
        }
        JsonArray items = cart.getAsJsonArray("items");
        if (find(items, "part_id", str(part, "id")) != null) {
            return Backend.error("Part " + str(part, "barcode") + " is already in the cart of " + str(client, "name") + ".");
        }
        JsonObject item = new JsonObject();
        item.addProperty("part_id", num(part, "id"));
        item.addProperty("checked_in", "no");
        item.addProperty("priority", str(cart, "priority"));
        item.addProperty("created_at", now);
        items.add(item);
        cart.addProperty("seen", "no");
        return Backend.success();
    }

    /**
     * Fields device, barcode, email, language. Puts an e-mail with the part's info into the
     * outbox (nothing is sent).
     */
    static JsonObject sendEmail(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonObject part = b.findPart(r.field("barcode"));
        if (part == null) {
            return Backend.error("Part " + r.text("barcode") + " not found.");
        }
        String email = r.text("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Backend.error("Wrong e-mail address: " + email);
        }
        JsonObject car = part.has("car") ? part.getAsJsonObject("car") : null;
        String price = str(part, "price").isEmpty() ? "-" : str(part, "price") + " " + str(part, "currency");
        JsonObject message = new JsonObject();
        message.addProperty("to", email);
        message.addProperty("subject", str(part, "name") + " (" + str(part, "code") + ")");
        message.addProperty("body", str(part, "name") + "\n"
                + "Code: " + str(part, "code") + "\n"
                + "Barcode: " + str(part, "barcode") + "\n"
                + "Car: " + str(car, "brand") + " " + str(car, "model") + " " + str(car, "year") + "\n"
                + "Condition: " + str(part, "condition") + "\n"
                + "Price: " + price);
        b.emailOutbox.add(message);
        return Backend.success();
    }

    /**
     * Fields device, barcode, price (whole number), currency, language. Sets the part's price and
     * adds it to the part's price history; a price of 0 or less is refused.
     */
    static JsonObject setPrice(Backend b, Request r) {
        String serial = r.text("device");
        JsonObject user = b.userOf(serial);
        if (user == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonObject part = b.findPart(r.field("barcode"));
        if (part == null) {
            return Backend.error("Part " + r.text("barcode") + " not found.");
        }
        int price = r.number("price", 0);
        if (price <= 0) {
            return Backend.error("The price must be above 0.");
        }
        String currency = r.text("currency").isEmpty() ? "eur" : r.text("currency");
        String now = Backend.now();
        part.addProperty("price", price + ".00");
        part.addProperty("currency", currency);
        part.addProperty("updated_at", now);
        JsonObject entry = new JsonObject();
        entry.addProperty("price", price);
        entry.addProperty("currency", currency);
        entry.addProperty("user_id", num(user, "id"));
        entry.addProperty("at", now);
        if (!part.has("prices")) {
            part.add("prices", new JsonArray());
        }
        part.getAsJsonArray("prices").add(entry);
        return Backend.success();
    }

    /**
     * Fields part_identifier (barcode or "wid" code), photo_id ("" or missing for all),
     * image_width, get_part_data, from_source, return, language. The part's photos, the main one
     * first, or only the one asked for; an unknown part has none.
     */
    static JsonObject gallery(Backend b, Request r) {
        JsonObject part = b.findPart(r.field("part_identifier"));
        String photoId = r.text("photo_id");
        JsonArray list = new JsonArray();
        if (part != null) {
            for (JsonObject photo : b.photosOf(part)) {
                if (!photoId.isEmpty() && !str(photo, "id").equals(photoId)) {
                    continue;
                }
                JsonObject p = new JsonObject();
                p.addProperty("id", num(photo, "id"));
                p.addProperty("blob", str(photo, "blob"));
                p.addProperty("original_blob", str(photo, "blob"));
                p.addProperty("media_category", str(photo, "media_category"));
                list.add(p);
            }
        }
        JsonObject answer = part == null ? Backend.error("Part " + r.text("part_identifier") + " not found.") : Backend.success();
        answer.add("PHOTOS", list);
        return answer;
    }
}
