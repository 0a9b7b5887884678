/*
 * Backend stand-in (see BackendServer): the user's reminders.
 */
package backend;

import backend.BackendServer.Request;

import static backend.BackendServer.ok;

class ReminderApi {

    static void register(BackendServer server) {
        Store store = server.store;
        server.route("b4", r -> unreadReminders(store, r));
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
}
