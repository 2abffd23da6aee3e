/*
 * Gson target for a client info response with version numbers, user and device identity,
 * permissions, tracking settings and a LIST of entries that each carry their own CART. The data
 * nests as LIST[i].CART[j].part_info, with photos beside part_info in each cart item. Absent
 * primitive keys read as 0, and absent objects or lists stay null.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ClientInfo {
    @SerializedName("ERRORS")
    public String[] ERRORS;
    /**
     * Parsed as a float, so a JSON number such as 1.25 maps directly, but any comparison with
     * PRODUCTION_VERSION is subject to float rounding.
     */
    @SerializedName("CURRENT_VERSION")
    public float CURRENT_VERSION;
    @SerializedName("USER_ID")
    public int USER_ID;
    @SerializedName("PRODUCTION_VERSION")
    public float PRODUCTION_VERSION;
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("DEVICE_NAME")
    public String DEVICE_NAME;
    @SerializedName("DEVICE_ID")
    public String DEVICE_ID;
    @SerializedName("COMPANY")
    public String COMPANY;
    @SerializedName("SCRAP_ID")
    public String SCRAP_ID;
    @SerializedName("PERMISSIONS")
    public String[] PERMISSIONS;
    /**
     * Both tracking values are primitive ints, so a missing key reads as 0.
     */
    @SerializedName("TRACK_DEVICE")
    public int TRACK_DEVICE;
    @SerializedName("TRACK_INTERVAL")
    public int TRACK_INTERVAL;
    @SerializedName("SYSADMIN")
    public String SYSADMIN;
    @SerializedName("LIST")
    public List<LISTDATA> LIST = null;
    public class LISTDATA {
        /**
         * The boxed Integer ids and counts stay null when their key is missing, unlike the
         * primitive ints above.
         */
        @SerializedName("id")
        public Integer id;
        @SerializedName("name")
        public String name;
        @SerializedName("priority")
        public String priority;
        @SerializedName("seen")
        public String seen;
        @SerializedName("client_id")
        public Integer client_id;
        @SerializedName("not_yet_scanned")
        public Integer not_yet_scanned;

        @SerializedName("CART")
        public List<CARTDATA> CART = null;

        public class CARTDATA {

            @SerializedName("created_at")
            public String created_at;
            @SerializedName("checked_in")
            public String checked_in;
            @SerializedName("part_info")
            public PartInfo part_info;
            @SerializedName("photos")
            public List<pho> photos = null;
            @SerializedName("priority")
            public String priority;
            /**
             * A primitive, so a missing buyer_id reads as 0.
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
             * These fields have no annotations, so their keys come from the Gson naming policy in
             * use, which by default is the field names as written.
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
