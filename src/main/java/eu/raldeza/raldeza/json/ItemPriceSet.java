/*
 * Gson target that maps a STATUS string and an ERRORS array from one response.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class ItemPriceSet {
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;
}
