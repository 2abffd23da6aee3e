/*
 * Gson model of a system log listing response. It holds the request status, an admin flag, user
 * and device ids, permissions, the log entries, per-type counts and any error messages. Gson fills
 * the entries from the LIST array and the counts from the STATS.COUNTS array, each into its own
 * nested class.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SysLogsList {

    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("SYSADMIN")
    public String SYSADMIN;
    /**
     * Primitive ids stay 0 when their key is absent from the JSON.
     */
    @SerializedName("USER_ID")
    public int USER_ID;
    @SerializedName("DEVICE_ID")
    public int DEVICE_ID;
    @SerializedName("PERMISSIONS")
    public String[] PERMISSIONS;
    @SerializedName("LIST")
    public List<LISTSYS> LIST = null;
    @SerializedName("STATS")
    public STATSSYS STATS = null;
    @SerializedName("ERRORS")
    public String[] ERRORS;

    public class STATSSYS {

        @SerializedName("COUNTS")
        public List<COUNTSSSYS> COUNTS;

        /**
         * One row per log type, with its code, short and long descriptions and its total.
         */
        public class COUNTSSSYS {

            @SerializedName("syslog_type")
            public String syslog_type;
            @SerializedName("description")
            public String description;
            @SerializedName("description_long")
            public String description_long;
            @SerializedName("total")
            public int total;

        }

    }

    public class LISTSYS {

        @SerializedName("id")
        public int id;
        @SerializedName("type")
        public String type;
        @SerializedName("type_id")
        public int type_id;
        @SerializedName("type_description")
        public String type_description;
        /**
         * Gson matches on this annotation string, not on the Java field name, so editing the
         * string changes which JSON key fills the field.
         */
        @SerializedName("descrpition")
        public String descrpition;
        @SerializedName("params")
        public String params;
        @SerializedName("client_id")
        public int client_id;
        @SerializedName("client_name")
        public String client_name;
        @SerializedName("scrap_id")
        public int scrap_id;
        @SerializedName("scrap_name")
        public String scrap_name;
        /**
         * Mapped as a string even though the other ids are ints; Gson also accepts a JSON number
         * here and keeps its text.
         */
        @SerializedName("log_target_id")
        public String log_target_id;
        @SerializedName("company_id")
        public String company_id;
        @SerializedName("created_at")
        public String created_at;
        @SerializedName("created_by")
        public int created_by;
        @SerializedName("created_by_name")
        public String created_by_name;
        @SerializedName("updated_at")
        public String updated_at;
        /**
         * The notify flags are ints, so the JSON must send numbers here, since Gson cannot read
         * true or false into an int.
         */
        @SerializedName("notified")
        public int notified;
        @SerializedName("notified_at")
        public String notified_at;
        @SerializedName("notify")
        public int notify;
        @SerializedName("notify_user_id")
        public int notify_user_id;
        @SerializedName("notify_user_name")
        public String notify_user_name;
        @SerializedName("notify_type")
        public String notify_type;
        @SerializedName("notify_view")
        public String notify_view;

    }

}
