/*
 * Gson target for a parts search result with status, errors and a PARTS list. Each entry holds
 * identifiers, a photo count and an editable object with manufacturer, quality, comment and a
 * logistics block of weight and dimensions plus their unit strings.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PartsBy {
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;
    @SerializedName("PARTS")
    public List<PARTS> PARTS = null;

    public class PARTS {

        @SerializedName("code")
        public String code;
        /**
         * auto_params arrives as one string, and any structure inside it is not parsed here.
         */
        @SerializedName("auto_params")
        public String auto_params;
        @SerializedName("name")
        public String name;
        @SerializedName("updated_at")
        public String updated_at;
        @SerializedName("id")
        public int id;
        @SerializedName("barcode")
        public String barcode;
        @SerializedName("photo_count")
        public int photo_count;
        /**
         * Null when the key is missing, so check editable before reaching logistics.
         */
        @SerializedName("editable")
        public Editable editable;

        public class Editable {
            @SerializedName("manufacturer_id")
            public int manufacturer_id;
            @SerializedName("quality")
            public int quality;
            @SerializedName("manufacturer_code")
            public String manufacturer_code;
            @SerializedName("comment_language")
            public String comment_language;
            @SerializedName("comment")
            public String comment;
            @SerializedName("logistics")
            public Logistics logistics;

            public class Logistics {
                @SerializedName("weight_unit")
                public String weight_unit;
                /**
                 * All four measures are ints, so fractional JSON values fail to parse and absent
                 * ones read as 0; their units come from weight_unit and dimensions_unit.
                 */
                @SerializedName("weight")
                public int weight;
                @SerializedName("height")
                public int height;
                @SerializedName("width")
                public int width;
                @SerializedName("length")
                public int length;
                @SerializedName("dimensions_unit")
                public String dimensions_unit;

            }
        }

    }
}
