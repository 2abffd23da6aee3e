/*
 * Gson target where the status sits inside a nested REMOVAL object, so REMOVAL needs a null check
 * first.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class RemovePhoto {
    @SerializedName("REMOVAL")
    public REMOVAL REMOVAL;
    @SerializedName("ERRORS")
    public String[] ERRORS;

    public class REMOVAL {
        @SerializedName("STATUS")
        public String STATUS;
    }

}
