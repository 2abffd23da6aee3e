/*
 * Gson target for a manufacturer lookup with status, errors and a MANUFACTURER list of id and name
 * pairs; an absent list leaves the field null.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetManufacturers {
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;
    @SerializedName("MANUFACTURER")
    public List<MANUFACTURER> MANUFACTURER = null;

    public class MANUFACTURER {
        @SerializedName("id")
        public int id;
        @SerializedName("name")
        public String name;

    }
}
