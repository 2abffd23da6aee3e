/*
 * Gson target for a warehouse insert reply with status, errors, a SHELF string and a PART object
 * holding code, name, barcode, shelf and photos. The top-level SHELF and PART.shelf are separate
 * keys.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class InsertWarehouse {
    @SerializedName("PART")
    public PARTINFO PART;
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;
    @SerializedName("SHELF")
    public String SHELF;

    public class PARTINFO {

        @SerializedName("code")
        public String code;
        @SerializedName("name")
        public String name;
        @SerializedName("barcode")
        public String barcode;
        @SerializedName("shelf")
        public String shelf;
        /**
         * This maps to a single object, not an array, so a JSON array under this key makes Gson
         * fail with a syntax error.
         */
        @SerializedName("photos")
        public PHOTOS photos;

        public class PHOTOS {
            @SerializedName("blob")
            public String blob;

        }
    }
}
