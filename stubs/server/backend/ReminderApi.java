/*
 * Backend stand-in (see BackendServer): the user's reminders.
 */
package backend;

import backend.BackendServer.Request;
import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import static backend.BackendServer.er;
import static backend.BackendServer.ok;

class ReminderApi {

    private static final String[] TYPES = {"", "Weekly", "Monthly", "Once"};
    private static final String[] WEEKDAYS = {"", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    static void register(BackendServer server) {
        Store store = server.store;
        server.route("6", r -> list(store, r));
        server.route("7", r -> change(store, r));
        server.route("p", r -> one(store, r));
        server.route("b4", r -> unreadReminders(store, r));
        server.route("b5", r -> markRead(store, r));
    }

    /** rem_read "1" marks an unread reminder (the app tints those rows). */
    private static String list(Store store, Request r) throws Exception {
        JSONArray list = new JSONArray();
        for (Store.Reminder rem : store.reminders.values()) {
            if (rem.ownerId == r.user.id) {
                list.put(new JSONObject()
                        .put("rem_id", String.valueOf(rem.id))
                        .put("rem_name", rem.name)
                        .put("rem_type", String.valueOf(rem.type))
                        .put("rem_day_pick", dayPick(rem))
                        .put("rem_type_text", TYPES[rem.type])
                        .put("rem_read", rem.unread ? "1" : "0"));
            }
        }
        return ok(list);
    }

    private static String dayPick(Store.Reminder rem) {
        String time = String.format("%02d:%02d", rem.hour, rem.minute);
        switch (rem.type) {
            case 1:
                return WEEKDAYS[Integer.parseInt(rem.day)] + " " + time;
            case 2:
                return "Day " + rem.day + " " + time;
            default:
                return rem.day + " " + time;
        }
    }

    /**
     * task A adds, E edits, D deletes. The form writes day, hour and minute as three fields per
     * type (rem_day_week1..3, rem_day_month1..3, rem_day_once1..3, the date as yyyy-MM-dd).
     */
    private static String change(Store store, Request r) {
        String task = r.get("task");
        Store.Reminder rem;
        if (task.equals("A")) {
            rem = new Store.Reminder();
            rem.ownerId = r.user.id;
            // the user has just written it; it becomes unread when it is due (not simulated here)
            rem.unread = false;
        } else {
            rem = store.reminders.get(r.id("rem_id"));
            if (rem == null || rem.ownerId != r.user.id) {
                return er("Reminder not found");
            }
            if (task.equals("D")) {
                store.reminders.remove(rem.id);
                return ok("deleted");
            }
            if (!task.equals("E")) {
                return er("Unknown task");
            }
        }
        int type = r.id("rem_type");
        String prefix = type == 1 ? "rem_day_week" : type == 2 ? "rem_day_month" : type == 3 ? "rem_day_once" : null;
        if (prefix == null) {
            return er("Please choose how often to remind");
        }
        if (r.get("rem_name").trim().isEmpty()) {
            return er("Please enter the reminder name");
        }
        String day = type == 3 ? r.get(prefix + "1") : String.valueOf(r.id(prefix + "1"));
        if (type == 3 ? !isDate(day) : r.id(prefix + "1") < 1 || r.id(prefix + "1") > (type == 1 ? 7 : 31)) {
            return er(type == 3 ? "Please choose a date" : "Please choose a day");
        }
        rem.name = r.get("rem_name");
        rem.type = type;
        rem.day = day;
        rem.hour = r.id(prefix + "2");
        rem.minute = r.id(prefix + "3");
        rem.remarks = r.get("rem_remarks");
        rem.phone = r.get("rem_phone");
        rem.sms = r.get("rem_sms").equals("1");
        rem.apps = r.get("rem_apps").equals("1");
        if (task.equals("A")) {
            rem.id = store.newId();
            store.reminders.put(rem.id, rem);
        }
        return ok("saved");
    }

    private static boolean isDate(String day) {
        try {
            LocalDate.parse(day, Store.DATE);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * One reminder in the form's read format: the time as "H:M" in rem_day_week2, rem_day_month2
     * or rem_day_sel2, and a one-off date as epoch seconds in rem_day_sel; the other type's keys
     * are sent empty.
     */
    private static String one(Store store, Request r) throws Exception {
        Store.Reminder rem = store.reminders.get(r.id("rem_id"));
        if (rem == null || rem.ownerId != r.user.id) {
            return er("Reminder not found");
        }
        String time = rem.hour + ":" + rem.minute;
        return ok(new JSONObject()
                .put("rem_id", String.valueOf(rem.id))
                .put("rem_name", rem.name)
                .put("rem_type", String.valueOf(rem.type))
                .put("rem_day_week1", rem.type == 1 ? rem.day : "")
                .put("rem_day_week2", rem.type == 1 ? time : "")
                .put("rem_day_month1", rem.type == 2 ? rem.day : "")
                .put("rem_day_month2", rem.type == 2 ? time : "")
                .put("rem_day_sel", rem.type == 3
                        ? String.valueOf(Store.dayStart(rem.day)) : "")
                .put("rem_day_sel2", rem.type == 3 ? time : "")
                .put("rem_remarks", rem.remarks)
                .put("rem_sms", rem.sms ? "1" : "0")
                .put("rem_apps", rem.apps ? "1" : "0")
                .put("rem_phone", rem.phone));
    }

    /** How many of the user's reminders are still unread. */
    private static String unreadReminders(Store store, Request r) {
        int count = 0;
        for (Store.Reminder rem : store.reminders.values()) {
            if (rem.ownerId == r.user.id && rem.unread) {
                count++;
            }
        }
        return ok(count);
    }

    private static String markRead(Store store, Request r) {
        Store.Reminder rem = store.reminders.get(r.id("rem_id"));
        if (rem == null || rem.ownerId != r.user.id) {
            return er("Reminder not found");
        }
        rem.unread = false;
        return ok("read");
    }
}
