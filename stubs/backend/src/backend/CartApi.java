package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Random;

import static backend.Backend.find;
import static backend.Backend.num;
import static backend.Backend.str;

/**
 * Part of the replacement backend in stubs/ (see Backend.java), not the app's real server.
 * Carts and clients: marking a cart seen and checking its parts in (ClientCart, InsideCart),
 * finding clients (RegisterPart), one client's cart and removing from it (RegisterScan), and
 * pre-registering a client with a phone code sent by SMS (PreRegClient).
 */
public class CartApi {

    private static final Random RANDOM = new Random();

    public static void register(Backend b) {
        b.route("/api/cart/list/actions/seen", r -> seen(b, r));
        b.route("/api/cart/list/actions/scan", r -> scan(b, r));
        b.route("/api/clients/list/get", r -> searchClients(b, r));
        b.route("/api/clients/cart/get", r -> clientCart(b, r));
        b.route("/api/clients/cart/remove", r -> removeFromCart(b, r));
        b.route("/api/clients/list/candidate/agreements/get", r -> agreements(b, r));
        b.route("/api/clients/list/candidate/add", r -> addCandidate(b, r));
        b.route("/api/clients/list/candidate/phone/confirm", r -> confirmPhone(b, r));
    }

    /** The cart of a client, or null when the client has none. */
    public static JsonObject cartOf(Backend b, String clientId) {
        return find(b.carts, "client_id", clientId);
    }

    /** The line of the cart holding the part, or null. */
    public static JsonObject lineOf(JsonObject cart, JsonObject part) {
        if (cart == null || part == null) {
            return null;
        }
        for (JsonElement e : cart.getAsJsonArray("items")) {
            if (str(e.getAsJsonObject(), "part_id").equals(str(part, "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Fields device, client_id, language. Marks the client's cart as seen; answers
     * {"CART":[{"client_id":..,"CART":[{"seen":"yes"}]}]}, or STATUS ERROR with the reason.
     */
    static JsonObject seen(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        String clientId = r.text("client_id");
        JsonObject cart = cartOf(b, clientId);
        if (cart == null) {
            return Backend.error("Client " + clientId + " has no cart.");
        }
        cart.addProperty("seen", "yes");
        cart.addProperty("seen_at", Backend.now());

        JsonObject seen = new JsonObject();
        seen.addProperty("seen", "yes");
        JsonArray inner = new JsonArray();
        inner.add(seen);
        JsonObject entry = new JsonObject();
        entry.addProperty("client_id", num(cart, "client_id"));
        entry.add("CART", inner);
        JsonArray list = new JsonArray();
        list.add(entry);
        JsonObject answer = Backend.success();
        answer.add("CART", list);
        return answer;
    }

    /**
     * Fields device, client_id, barcode, language. Checks the part in for the client's cart:
     * {"SCAN":{"STATUS":true|false,"TEXT":...}}, false when the part is not in that cart or was
     * checked in already.
     */
    static JsonObject scan(Backend b, Request r) {
        String serial = r.text("device");
        JsonObject user = b.userOf(serial);
        String text;
        boolean ok = false;
        if (user == null) {
            text = b.refusal(serial);
        } else {
            String code = r.text("barcode");
            JsonObject client = find(b.clients, "id", r.text("client_id"));
            JsonObject part = b.findPart(code);
            JsonObject line = lineOf(client == null ? null : cartOf(b, str(client, "id")), part);
            if (client == null) {
                text = "Client " + r.text("client_id") + " not found.";
            } else if (line == null) {
                text = "Part " + code + " is not in the cart of " + str(client, "name") + ".";
            } else if ("yes".equals(str(line, "checked_in"))) {
                text = str(part, "name") + " (" + str(part, "barcode") + ") was checked in already.";
            } else {
                line.addProperty("checked_in", "yes");
                line.addProperty("checked_in_at", Backend.now());
                line.addProperty("checked_in_by", num(user, "id"));
                text = str(part, "name") + " (" + str(part, "barcode") + ") checked in for " + str(client, "name") + ".";
                ok = true;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("STATUS", ok);
        result.addProperty("TEXT", text);
        JsonObject answer = new JsonObject();
        answer.add("SCAN", result);
        return answer;
    }

    /**
     * Fields device, phrase, language. Clients whose name, phone, e-mail or client number contains
     * the phrase (any case).
     */
    static JsonObject searchClients(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        String phrase = r.text("phrase").toLowerCase();
        JsonArray list = new JsonArray();
        for (JsonElement e : b.clients) {
            JsonObject client = e.getAsJsonObject();
            JsonObject contacts = client.has("contacts") ? client.getAsJsonObject("contacts") : null;
            String phone = str(contacts, "phone");
            String email = str(contacts, "email");
            boolean match = str(client, "name").toLowerCase().contains(phrase)
                    || phone.toLowerCase().contains(phrase) || email.toLowerCase().contains(phrase)
                    || str(client, "client_id").contains(phrase);
            if (phrase.isEmpty() || !match) {
                continue;
            }
            JsonObject c = new JsonObject();
            c.addProperty("id", num(client, "id"));
            c.addProperty("client_id", num(client, "client_id"));
            c.addProperty("name", str(client, "name"));
            c.addProperty("debt", "yes".equals(str(client, "debt")) ? "yes" : "no");
            c.addProperty("trusted", "yes".equals(str(client, "trusted")) ? "yes" : "no");
            c.add("messages", client.has("messages") ? client.get("messages").deepCopy() : new JsonArray());
            JsonObject contact = new JsonObject();
            contact.addProperty("email", email);
            contact.addProperty("phone", phone);
            c.add("contacts", contact);
            list.add(c);
        }
        JsonObject answer = Backend.success();
        answer.add("LIST", list);
        return answer;
    }

    /** Fields device, client_id, language. One LIST entry: the client with the lines of its cart. */
    static JsonObject clientCart(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonObject client = find(b.clients, "id", r.text("client_id"));
        if (client == null) {
            return Backend.error("Client " + r.text("client_id") + " not found.");
        }
        JsonObject cart = cartOf(b, str(client, "id"));
        JsonArray items = new JsonArray();
        if (cart != null) {
            for (JsonElement e : cart.getAsJsonArray("items")) {
                JsonObject line = StartApi.cartItem(b, client, cart, e.getAsJsonObject());
                if (line != null) {
                    items.add(line);
                }
            }
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("client_id", num(client, "id"));
        entry.addProperty("name", str(client, "name"));
        entry.add("CART", items);
        JsonArray list = new JsonArray();
        list.add(entry);
        JsonObject answer = Backend.success();
        answer.add("LIST", list);
        return answer;
    }

    /** Fields device, client_id, barcode, language. Takes the part out of the client's cart. */
    static JsonObject removeFromCart(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonObject client = find(b.clients, "id", r.text("client_id"));
        if (client == null) {
            return Backend.error("Client " + r.text("client_id") + " not found.");
        }
        JsonObject cart = cartOf(b, str(client, "id"));
        JsonObject line = lineOf(cart, b.findPart(r.text("barcode")));
        if (line == null) {
            return Backend.error("Part " + r.text("barcode") + " is not in the cart of " + str(client, "name") + ".");
        }
        cart.getAsJsonArray("items").remove(line);
        return Backend.success();
    }

    /** Fields device, language. The consent texts a client is asked to agree to. */
    static JsonObject agreements(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonObject personal = new JsonObject();
        personal.add("MANAGER", b.agreements.has("manager") ? b.agreements.get("manager").deepCopy() : new JsonObject());
        personal.add("USER", b.agreements.has("user") ? b.agreements.get("user").deepCopy() : new JsonObject());
        JsonObject answer = Backend.success();
        answer.add("PERSONAL_DATA", personal);
        answer.add("EMAILS_USAGE_AGREEMENTS_SET", b.agreements.has("emails") ? b.agreements.get("emails").deepCopy() : new JsonObject());
        return answer;
    }

    /**
     * Fields device, PSEUDO, NAME, PHONE, ADDRESS, EMAIL, EMAIL_USAGE_AGREEMENTS,
     * AGREEMENT_PERSONAL_DATA_MANAGEMENT, AGREEMENT_PERSONAL_DATA_USAGE, PERSON_SIGNATURE, language.
     * Keeps the candidate unconfirmed and sends a 4-digit code to the phone (smsOutbox); a new
     * request for the same waiting phone replaces that candidate and its code.
     */
    static JsonObject addCandidate(Backend b, Request r) {
        String serial = r.text("device");
        JsonObject user = b.userOf(serial);
        if (user == null) {
            return Backend.error(b.refusal(serial));
        }
        String name = r.text("NAME");
        String phone = r.text("PHONE");
        String signature = r.text("PERSON_SIGNATURE").replaceAll("\\s", "");
        JsonArray errors = new JsonArray();
        if (name.isEmpty()) {
            errors.add("The name is missing.");
        }
        if (phone.isEmpty()) {
            errors.add("The phone number is missing.");
        }
        if (!"yes".equals(r.text("AGREEMENT_PERSONAL_DATA_MANAGEMENT")) || !"yes".equals(r.text("AGREEMENT_PERSONAL_DATA_USAGE"))) {
            errors.add("Both personal data agreements are required.");
        }
        if (!isPng(signature)) {
            errors.add("The signature is missing.");
        }
        for (JsonElement e : b.candidates) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "phone").equals(phone) && "yes".equals(str(c, "confirmed"))) {
                errors.add("Phone " + phone + " is already registered.");
                break;
            }
        }
        if (errors.size() > 0) {
            JsonObject answer = new JsonObject();
            answer.addProperty("STATUS", "ERROR");
            answer.add("ERRORS", errors);
            return answer;
        }
        JsonObject waiting = waitingCandidate(b, phone);
        if (waiting != null) {
            b.candidates.remove(waiting);
        }
        JsonArray usage = new JsonArray();
        for (String u : r.text("EMAIL_USAGE_AGREEMENTS").split(",")) {
            if (!u.trim().isEmpty()) {
                usage.add(u.trim());
            }
        }
        int code = 1000 + RANDOM.nextInt(9000);
        JsonObject candidate = new JsonObject();
        candidate.addProperty("id", Backend.nextId(b.candidates));
        candidate.addProperty("pseudo", r.text("PSEUDO"));
        candidate.addProperty("name", name);
        candidate.addProperty("phone", phone);
        candidate.addProperty("address", r.text("ADDRESS"));
        candidate.addProperty("email", r.text("EMAIL"));
        candidate.add("email_usage", usage);
        candidate.addProperty("agreement_personal_data_management", "yes");
        candidate.addProperty("agreement_personal_data_usage", "yes");
        candidate.addProperty("signature", signature);
        candidate.addProperty("verification", code);
        candidate.addProperty("confirmed", "no");
        candidate.addProperty("created_by", num(user, "id"));
        candidate.addProperty("created_at", Backend.now());
        b.candidates.add(candidate);

        JsonObject sms = new JsonObject();
        sms.addProperty("to", phone);
        sms.addProperty("text", "Your verification code: " + code);
        b.smsOutbox.add(sms);
        return Backend.success();
    }

    /** Fields device, PHONE, VERIFICATION (the code as a number), language. Confirms the phone. */
    static JsonObject confirmPhone(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        String phone = r.text("PHONE");
        JsonObject candidate = waitingCandidate(b, phone);
        if (candidate == null) {
            return Backend.error("No registration is waiting for phone " + phone + ".");
        }
        if (r.number("VERIFICATION", -1) != num(candidate, "verification")) {
            return Backend.error("Wrong verification code.");
        }
        candidate.addProperty("confirmed", "yes");
        candidate.addProperty("confirmed_at", Backend.now());
        return Backend.success();
    }

    private static JsonObject waitingCandidate(Backend b, String phone) {
        for (JsonElement e : b.candidates) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "phone").equals(phone) && !"yes".equals(str(c, "confirmed"))) {
                return c;
            }
        }
        return null;
    }

    /** Whether the text is Base64 of a PNG image. */
    private static boolean isPng(String base64) {
        try {
            byte[] bytes = Base64.getDecoder().decode(base64);
            return bytes.length > 8 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
