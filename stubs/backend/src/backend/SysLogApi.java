package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static backend.Backend.find;
import static backend.Backend.num;
import static backend.Backend.str;

/**
 * Part of the replacement backend in stubs/ (see Backend.java), not the app's real server.
 * System log endpoints: the log types (SysLogs, Settings) and the log list with its counts per
 * type (SysLogs). Marking a log as notified is in StartApi.
 */
public class SysLogApi {

    public static void register(Backend b) {
        b.route("/syslog/types/get", r -> types(b, r));
        b.route("/api/syslog/view/get", r -> view(b, r));
    }

    /** Fields device, language. The log types in their order (the app keys its filters by position). */
    static JsonObject types(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return Backend.error(b.refusal(serial));
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : b.syslogTypes) {
            JsonObject type = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("type", str(type, "type"));
            item.addProperty("color", str(type, "color"));
            item.addProperty("description", str(type, "description"));
            item.addProperty("description_short", str(type, "description_short"));
            list.add(item);
        }
        JsonObject answer = Backend.success();
        answer.add("LIST", list);
        return answer;
    }

    /**
     * Fields device, take, selected_filters[] (one 0/1 flag per type, in the order of the types;
     * a type without a flag is shown), calendar_date_year/month/day (all non-zero: only that day),
     * filter_load_only_seen (1: only logs not yet notified), language. The user needs the
     * syslog_view permission and sees the logs of the own company, newest first, at most take of
     * them; STATS.COUNTS counts the matching logs per type.
     */
    static JsonObject view(Backend b, Request r) {
        String serial = r.text("device");
        JsonObject user = b.userOf(serial);
        if (user == null) {
            return Backend.error(b.refusal(serial));
        }
        if (!hasPermission(user, "syslog_view")) {
            return Backend.error("You have no permission to view the system logs.");
        }

        List<String> flags = r.values("selected_filters[]");
        List<String> shownTypes = new ArrayList<>();
        for (int i = 0; i < b.syslogTypes.size(); i++) {
            if (i >= flags.size() || !"0".equals(flags.get(i).trim())) {
                shownTypes.add(str(b.syslogTypes.get(i).getAsJsonObject(), "type"));
            }
        }
        int year = r.number("calendar_date_year", 0);
        int month = r.number("calendar_date_month", 0);
        int day = r.number("calendar_date_day", 0);
        String date = year != 0 && month != 0 && day != 0 ? String.format("%04d-%02d-%02d", year, month, day) : null;
        boolean onlyUnseen = r.number("filter_load_only_seen", 0) == 1;

        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : b.syslogs) {
            JsonObject log = e.getAsJsonObject();
            if (!str(log, "company_id").equals(str(user, "company_id"))
                    || !shownTypes.contains(str(log, "type"))
                    || (date != null && !str(log, "created_at").startsWith(date))
                    || (onlyUnseen && num(log, "notified") != 0)) {
                continue;
            }
            found.add(log);
        }
        found.sort((x, y) -> str(y, "created_at").compareTo(str(x, "created_at")));

        JsonArray counts = new JsonArray();
        for (JsonElement e : b.syslogTypes) {
            JsonObject type = e.getAsJsonObject();
            int total = 0;
            for (JsonObject log : found) {
                if (str(log, "type").equals(str(type, "type"))) {
                    total++;
                }
            }
            JsonObject count = new JsonObject();
            count.addProperty("syslog_type", str(type, "type"));
            count.addProperty("description", str(type, "description_short"));
            count.addProperty("description_long", str(type, "description"));
            count.addProperty("total", total);
            counts.add(count);
        }
        JsonObject stats = new JsonObject();
        stats.add("COUNTS", counts);

        int take = r.number("take", 100);
        JsonArray list = new JsonArray();
        for (int i = 0; i < found.size() && i < take; i++) {
            list.add(row(b, found.get(i)));
        }

        JsonObject answer = Backend.success();
        answer.addProperty("SYSADMIN", str(user, "sysadmin"));
        answer.addProperty("USER_ID", num(user, "id"));
        answer.addProperty("DEVICE_ID", num(b.device(serial), "id"));
        answer.add("PERMISSIONS", user.getAsJsonArray("permissions").deepCopy());
        answer.add("LIST", list);
        answer.add("STATS", stats);
        return answer;
    }

    static boolean hasPermission(JsonObject user, String permission) {
        if (user.has("permissions")) {
            for (JsonElement e : user.getAsJsonArray("permissions")) {
                if (e.getAsString().equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A log as the app reads it (SysLogsList.LISTSYS), names taken from the part, client and users. */
    static JsonObject row(Backend b, JsonObject log) {
        JsonObject type = find(b.syslogTypes, "type", str(log, "type"));
        JsonObject part = find(b.parts, "id", str(log, "scrap_id"));
        JsonObject client = find(b.clients, "id", str(log, "client_id"));
        JsonObject author = find(b.users, "id", str(log, "created_by"));
        JsonObject notifyUser = find(b.users, "id", str(log, "notify_user_id"));

        String description = str(type, "description");
        if (part != null) {
            description += ": " + str(part, "name");
        }
        if (client != null) {
            description += " (" + str(client, "name") + ")";
        }
        String params = str(log, "params");
        if (params.startsWith("user:")) {
            description += ". " + params.substring("user:".length());
        }

        JsonObject row = new JsonObject();
        row.addProperty("id", num(log, "id"));
        row.addProperty("type", str(log, "type"));
        row.addProperty("type_id", num(type, "id"));
        row.addProperty("type_description", str(type, "description"));
        row.addProperty("descrpition", log.has("description") ? str(log, "description") : description);
        row.addProperty("params", params);
        row.addProperty("client_id", num(log, "client_id"));
        row.addProperty("client_name", str(client, "name"));
        row.addProperty("scrap_id", num(log, "scrap_id"));
        row.addProperty("scrap_name", str(part, "name"));
        row.addProperty("log_target_id", str(log, "log_target_id"));
        row.addProperty("company_id", str(log, "company_id"));
        row.addProperty("created_at", str(log, "created_at"));
        row.addProperty("created_by", num(log, "created_by"));
        row.addProperty("created_by_name", str(author, "name"));
        row.addProperty("updated_at", str(log, "updated_at"));
        row.addProperty("notified", num(log, "notified"));
        row.addProperty("notified_at", str(log, "notified_at"));
        row.addProperty("notify", num(log, "notify"));
        row.addProperty("notify_user_id", num(log, "notify_user_id"));
        row.addProperty("notify_user_name", str(notifyUser, "name"));
        return row;
    }
}
