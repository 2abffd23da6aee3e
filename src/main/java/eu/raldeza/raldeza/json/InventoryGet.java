/*
 * Gson target for an inventory listing with status, errors and a PARTS list, where each entry
 * describes one part with its customer, storage, registration, owner, price, photos, comments and
 * attributes. Nested JSON objects map to the inner classes and nested arrays to lists of them.
 * Absent lists and objects stay null, and the primitive amount reads as 0.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InventoryGet {
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;
    @SerializedName("PARTS")
    public List<PARTSDATA> PARTS = null;

    public class PARTSDATA {

        @SerializedName("code")
        public String code;
        @SerializedName("name")
        public String name;
        @SerializedName("order_id")
        public String order_id;
        @SerializedName("customer_name")
        public String customer_name;
        @SerializedName("customer_surname")
        public String customer_surname;
        @SerializedName("barcode")
        public String barcode;
        @SerializedName("condition")
        public String condition;
        @SerializedName("rack")
        public String rack;
        /**
         * amount is the only primitive in an entry, since every other field is a String, an object
         * or a list.
         */
        @SerializedName("amount")
        public int amount;
        @SerializedName("registered_by")
        public REGISTERED_BY registered_by;
        @SerializedName("owner")
        public OWNER owner;
        /**
         * The price is text, so any formatting in the JSON string is kept.
         */
        @SerializedName("price")
        public String price;
        @SerializedName("photos")
        public List<pho> photos = null;
        /**
         * The JSON key is singular but holds an array of comments objects, each with a text and
         * its language.
         */
        @SerializedName("comment")
        public List<comments> comment = null;
        @SerializedName("attributes")
        public List<attr> attributes = null;
        @SerializedName("job_category")
        public String job_category;

        public class attr {
            @SerializedName("attribute")
            public String attribute;

        }
        public class OWNER {
            @SerializedName("name")
            public String name;

        }
        public class comments {
            @SerializedName("text")
            public String text;
            @SerializedName("language")
            public String language;
        }
        public class pho {
            @SerializedName("blob")
            public String blob;

        }

        /**
         * at is kept as a string, and no date parsing happens here.
         */
        public class REGISTERED_BY {

            @SerializedName("name")
            public String name;
            @SerializedName("at")
            public String at;

        }


    }
}
