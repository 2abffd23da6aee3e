/*
 * Gson target for an inventory task list, where each TASKS entry holds an initiator, a category, a
 * name, a date kept as text and an array of shelf strings.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InventoryTasks {
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;
    @SerializedName("TASKS")
    public List<TASKSDATA> TASKS = null;

    public class TASKSDATA {
        @SerializedName("initiator")
        public String initiator;
        /**
         * The key spelling shelfs must match the JSON exactly, since the annotation drives the
         * lookup.
         */
        @SerializedName("shelfs")
        public String[] shelfs;
        @SerializedName("category")
        public String category;
        @SerializedName("name")
        public String name;
        @SerializedName("date")
        public String date;

    }
}
