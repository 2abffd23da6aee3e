/*
 * Gson target for a scan reply with status, errors, a SHELF string and a PART object whose photos
 * key maps to one object that holds a blob.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class InventoryScan {
    @SerializedName("PART")
    public PARTINFO PART;
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("SHELF")
    public String SHELF;
    @SerializedName("ERRORS")
    public String[] ERRORS;

    public class PARTINFO {
        @SerializedName("shelf")
        public String shelf;
        @SerializedName("code")
        public String code;
        @SerializedName("name")
        public String name;
        @SerializedName("barcode")
        public String barcode;
        /**
         * A single object, not a list, so an array under this key makes Gson fail with a syntax
         * error.
         */
        @SerializedName("photos")
        public PHOTOS photos;

        public class PHOTOS {
            @SerializedName("blob")
            public String blob;

        }
    }
}
