/*
 * Gson target for orders and their positions, where each ORDERS entry describes one shop order and
 * holds a POSITIONS list of its line items with part, barcode and numbering label details. The
 * path is ORDERS[i].POSITIONS[j], and either list is null when its key is absent.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PositionsMark {
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ORDERS")
    public List<ORDERS> ORDERS = null;
    @SerializedName("ERRORS")
    public String[] ERRORS;

    public class ORDERS {
        @SerializedName("id")
        public int id;
        @SerializedName("shop_name")
        public String shop_name;
        @SerializedName("shop_id")
        public int shop_id;
        @SerializedName("order_date")
        public String order_date;
        @SerializedName("order_items")
        public int order_items;
        @SerializedName("order_id")
        public String order_id;
        /**
         * This flag is an int rather than a boolean, so Gson won't map a JSON true or false into
         * it, and a missing key reads as 0.
         */
        @SerializedName("has_pos_numbering_labels")
        public int has_pos_numbering_labels;
        @SerializedName("order_secret_key")
        public String order_secret_key;
        @SerializedName("POSITIONS")
        public List<POSITIONS> POSITIONS = null;

        public class POSITIONS {

            @SerializedName("id")
            public int id;
            @SerializedName("part_name")
            public String part_name;
            @SerializedName("shop_order_id")
            public String shop_order_id;
            @SerializedName("seller_name")
            public String seller_name;
            @SerializedName("part_id")
            public String part_id;
            @SerializedName("barcode")
            public String barcode;
            @SerializedName("numbering_label")
            public String numbering_label;
            /**
             * Same int flag pattern as has_pos_numbering_labels.
             */
            @SerializedName("numbering_label_has_photo")
            public int numbering_label_has_photo;
        }

    }

}
