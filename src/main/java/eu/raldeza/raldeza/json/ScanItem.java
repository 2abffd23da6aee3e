/*
 * Gson target whose SCAN object carries a boolean STATUS, which is false when absent, and a TEXT
 * message.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class ScanItem {
    @SerializedName("SCAN")
    public SCANNING SCAN;

    public class SCANNING {
        @SerializedName("STATUS")
        public boolean STATUS;
        @SerializedName("TEXT")
        public String TEXT;

    }
}
