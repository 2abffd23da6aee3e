/*
 * Gson target for an agreements response with a status, errors, a PERSONAL_DATA object holding
 * MANAGER and USER entries, and a set of email usage flags. Nested JSON objects map onto the inner
 * classes, and an absent object leaves its field null.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class AgreementsGet {
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;
    @SerializedName("PERSONAL_DATA")
    public PERSONAL_DATA PERSONAL_DATA;
    @SerializedName("EMAILS_USAGE_AGREEMENTS_SET")
    public EMAILS_USAGE_AGREEMENTS_SET EMAILS_USAGE_AGREEMENTS_SET;


    /**
     * The flag values stay strings, so the text the service sends is kept as-is and not turned
     * into a boolean.
     */
    public class EMAILS_USAGE_AGREEMENTS_SET {
        @SerializedName("notifications")
        public String notifications;
        @SerializedName("marketing_emails")
        public String marketing_emails;
        @SerializedName("commercial_inquires")
        public String commercial_inquires;
    }

    public class PERSONAL_DATA {
        @SerializedName("MANAGER")
        public MANAGER MANAGER;
        @SerializedName("USER")
        public USER USER;

        public class MANAGER {
            /**
             * The id is a primitive, so a missing key reads as 0 and can't be told apart from a
             * real 0.
             */
            @SerializedName("id")
            public int id;
            @SerializedName("name")
            public String name;
            @SerializedName("agreement")
            public String agreement;

        }
        public class USER {
            @SerializedName("id")
            public int id;
            @SerializedName("name")
            public String name;
            @SerializedName("agreement")
            public String agreement;
        }

    }
}
