/*
 * Gson target with a STATUS text and separate MESSAGES and ERRORS string arrays.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class InventoryEshopScan {
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("MESSAGES")
    public String[] MESSAGES;
    @SerializedName("ERRORS")
    public String[] ERRORS;
}
