package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static backend.Backend.find;
import static backend.Backend.num;
import static backend.Backend.str;

/** Adding a part to a client's cart (RegisterScan with fast registration, InfoPart). */
public class CartAddApi {

    public static void register(Backend b) {
        b.route("/api/clients/cart/add", r -> add(b, r));
    }

    /**
     * Fields device, client_id, barcode, language. Adds the part (by barcode or wid code) to the
     * client's cart, making the cart when the client has none; the cart is then unseen again.
     */
    static JsonObject add(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonObject client = find(b.clients, "id", r.text("client_id"));
        if (client == null) {
            return Backend.error("Client " + r.text("client_id") + " not found.");
        }
        JsonObject part = b.findPart(r.text("barcode"));
        if (part == null) {
            return Backend.error("Part " + r.text("barcode") + " not found.");
        }
        JsonObject cart = CartApi.cartOf(b, str(client, "id"));
        if (CartApi.lineOf(cart, part) != null) {
            return Backend.error("Part " + str(part, "barcode") + " is already in the cart of " + str(client, "name") + ".");
        }
        String now = Backend.now();
        if (cart == null) {
            cart = new JsonObject();
            cart.addProperty("client_id", num(client, "id"));
            cart.addProperty("priority", "normal");
            cart.addProperty("created_at", now);
            cart.add("items", new JsonArray());
            b.carts.add(cart);
        }
        JsonObject line = new JsonObject();
        line.addProperty("part_id", num(part, "id"));
        line.addProperty("checked_in", "no");
        line.addProperty("priority", str(cart, "priority"));
        line.addProperty("created_at", now);
        cart.getAsJsonArray("items").add(line);
        cart.addProperty("seen", "no");
        return Backend.success();
    }
}
