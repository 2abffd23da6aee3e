/*
 * Gson target for a CART list whose entries hold another list, also keyed CART, of items that each
 * carry a seen string.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SeenCartItem {
    @SerializedName("CART")
    public List<CART> CART = null;

    public class CART {
        @SerializedName("CART")
        public List<CART_IN> CART = null;

        public class CART_IN {
            @SerializedName("seen")
            public String seen;

        }
    }
}
