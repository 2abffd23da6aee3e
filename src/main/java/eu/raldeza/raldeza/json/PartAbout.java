/*
 * Gson target for a part details response carrying status and errors, a DATA object whose PARTS
 * list holds full part records, and a LIST of shelf entries with photo blobs and same-code parts.
 * A full record nests car, market, engine, gearbox and registration objects, photo, comment and
 * attribute lists, and a price statistic under already_price_set. Absent objects and lists stay
 * null and absent ints read as 0, so check each level for null before reading deeper.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PartAbout {
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;
    @SerializedName("DATA")
    public data DATA;

    @SerializedName("LIST")
    public List<LISTWITHOUT> LIST = null;

    /**
     * Same shape as CheckWithoutShelf.LISTWITHOUT but a separate class, so the results parsed from
     * the two responses are not interchangeable types.
     */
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

        public class phoList {
            @SerializedName("blob")
            public String blob;
        }

    }

    /**
     * Wraps PARTS so the JSON path is DATA.PARTS[i]; a null DATA means the key was missing.
     */
    public class data {

        @SerializedName("PARTS")
        public List<PARTSDATA> PARTS = null;

        public class PARTSDATA {
            @SerializedName("code")
            public String code;
            @SerializedName("name")
            public String name;

            @SerializedName("car")
            public CAR car;

            /**
             * The CAR fields have no annotations and map by field name under the Gson naming
             * policy in use; year is kept as a string.
             */
            public class CAR {
                public String model;
                public String body;
                public String brand;
                public String brand_logo_link;
                public String year;
            }

            @SerializedName("car_market")
            public CAR_MARKET car_market;

            public class CAR_MARKET {
                public String name;
            }

            @SerializedName("engine")
            public ENGINE engine;

            /**
             * Engine values such as cylinders and kw are strings, so non-numeric text parses
             * without error.
             */
            public class ENGINE {
                public String type;
                public String number;
                public String fuel;
                public String cylinders;
                public String kw;
            }

            @SerializedName("gear_box")
            public GEAR_BOX gear_box;

            public class GEAR_BOX {
                public String name;
                /**
                 * gears is a primitive int, so a missing key reads as 0 and a non-numeric value
                 * fails to parse.
                 */
                public int gears;
            }

            @SerializedName("registered_by")
            public REGISTERED_BY registered_by;

            public class REGISTERED_BY {
                public String name;
                public String at;
            }

            @SerializedName("barcode")
            public String barcode;

            @SerializedName("condition")
            public String condition;
            /**
             * quality is an int while condition is text, and a missing quality reads as 0.
             */
            @SerializedName("quality")
            public int quality;

            @SerializedName("rack")
            public String rack;
            @SerializedName("amount")
            public int amount;
            @SerializedName("price")
            public String price;
            @SerializedName("photos")
            public List<pho> photos = null;
            @SerializedName("comment")
            public List<comments> comment = null;
            @SerializedName("attributes")
            public List<attr> attributes = null;

            /**
             * Each entry pairs an attribute value with a name, unlike the attr in InventoryGet,
             * which has only attribute.
             */
            public class attr {
                @SerializedName("attribute")
                public String attribute;
                @SerializedName("name")
                public String name;


            }

            /**
             * Null unless the key is present, so check both it and warehouse_stats before reading
             * the average.
             */
            @SerializedName("already_price_set")
            public ALREADY_PRICE_SET already_price_set = null;

            public class ALREADY_PRICE_SET {

                @SerializedName("warehouse_stats")
                public warehouse_stats warehouse_stats;

                public class warehouse_stats {
                    /**
                     * The average is an int, so a fractional JSON number such as 12.5 fails to
                     * parse instead of being rounded; the currency comes separately as text.
                     */
                    @SerializedName("parts_with_same_code_avg_price")
                    public int parts_with_same_code_avg_price;
                    @SerializedName("parts_with_same_code_avg_price_currency")
                    public String parts_with_same_code_avg_price_currency;
                }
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
        }


    }
}
