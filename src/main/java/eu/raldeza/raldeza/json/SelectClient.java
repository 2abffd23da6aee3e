/*
 * Gson target for a client selection with status, errors and a LIST of entries that each hold a
 * CART of items. Each item carries a part_info object, a list of photos and buyer details, and the
 * path to a shelf is LIST[i].CART[j].part_info.shelf.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SelectClient {
    @SerializedName("LIST")
    public List<LISTITEMS> LIST = null;
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;

    public class LISTITEMS {
        @SerializedName("CART")
        public List<CARTDATA> CART = null;

        public class CARTDATA {
            @SerializedName("checked_in")
            public String checked_in;
            @SerializedName("part_info")
            public PartInfo part_info;
            @SerializedName("photos")
            public List<pho> photos = null;
            @SerializedName("priority")
            public String priority;
            /**
             * A primitive, so an absent buyer_id reads as 0.
             */
            @SerializedName("buyer_id")
            public int buyer_id;
            @SerializedName("buyer_name")
            public String buyer_name;

            public class pho {
                @SerializedName("belongs_to")
                public String belongs_to;
                @SerializedName("blob")
                public String blob;

            }
            /**
             * These fields have no annotations, so they map by the Gson naming policy in use,
             * which by default is the field names as written.
             */
            public class PartInfo {
                public String part_id;
                public String part_code;
                public String part_name;
                public String barcode;
                public String shelf;
            }

        }
    }
}
