/*
 * Gson target with status, errors and a PARTS_IN_SHELF value that is kept as text, not as a
 * number.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class CheckWarehouse {
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;
    @SerializedName("PARTS_IN_SHELF")
    public String PARTS_IN_SHELF;
}
