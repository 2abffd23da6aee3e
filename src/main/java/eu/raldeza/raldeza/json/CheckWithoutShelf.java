/*
 * Gson target for a list of parts, where each LIST entry gives a shelf, name, code, barcode, photo
 * blobs and the other parts that share its code. An absent LIST key leaves the field null, so
 * check it before iterating.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckWithoutShelf {
    @SerializedName("LIST")
    public List<LISTWITHOUT> LIST = null;
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;

    public class LISTWITHOUT {

        @SerializedName("shelf")
        public String shelf;
        @SerializedName("name")
        public String name;
        @SerializedName("code")
        public String code;
        @SerializedName("barcode")
        public String barcode;
        @SerializedName("photos")
        public List<phoList> photos = null;
        @SerializedName("parts_with_same_code")
        public List<parts_same> parts_with_same_code = null;

        /**
         * A flat copy of the entry fields without photos or nesting, so same-code parts don't
         * recurse.
         */
        public class parts_same {
            @SerializedName("barcode")
            public String barcode;
            @SerializedName("shelf")
            public String shelf;
            @SerializedName("name")
            public String name;
            @SerializedName("code")
            public String code;
        }

        /**
         * One object per element of the photos array, each holding one blob string.
         */
        public class phoList {
            @SerializedName("blob")
            public String blob;
        }

    }
}
