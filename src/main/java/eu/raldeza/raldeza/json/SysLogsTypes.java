/*
 * Gson model of the log type list, where each type has a code, a display color and long and short
 * descriptions, plus status and errors.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SysLogsTypes {

    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("LIST")
    public List<TYPES> LIST = null;
    @SerializedName("ERRORS")
    public String[] ERRORS;

    public class TYPES {

        @SerializedName("type")
        public String type;
        @SerializedName("color")
        public String color;
        @SerializedName("description")
        public String description;
        @SerializedName("description_short")
        public String description_short;

    }

}
