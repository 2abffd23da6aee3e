/*
 * Gson target for a client search with status, errors and a LIST of client entries, each holding
 * ids, a debt and trusted flag kept as text, messages and a nested contacts object.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchClients {
    @SerializedName("LIST")
    public List<LISTCLIENTS> LIST = null;
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;

    public class LISTCLIENTS {
        @SerializedName("id")
        public int id;
        @SerializedName("debt")
        public String debt;
        @SerializedName("client_id")
        public int client_id;
        @SerializedName("messages")
        public String[] messages;
        @SerializedName("name")
        public String name;
        @SerializedName("contacts")
        public contacts contacts;
        @SerializedName("trusted")
        public String trusted;

        /**
         * Null when the key is missing, so check it before reading email or phone.
         */
        public class contacts {
            @SerializedName("email")
            public String email;
            @SerializedName("phone")
            public String phone;

        }

    }
}
