/*
 * Backend stand-in (see BackendServer): chat messages, SMS sending, message templates,
 * announcements and today's process.
 */
package backend;

import backend.BackendServer.Request;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import static backend.BackendServer.er;
import static backend.BackendServer.ok;

class ChatApi {

    static void register(BackendServer server) {
        Store store = server.store;
        server.route("a8", r -> unreadChats(store, r));
        server.route("a4", r -> templates(store));
        server.route("a5", r -> ok(new JSONObject().put("text", store.messageDescription)));
        server.route("a6", r -> send(store, r));
        server.route("i", r -> announcements(store, r));
        server.route("a2", r -> chatHistory(store, r));
        server.route("a7", r -> markChatsRead(store, r));
        server.route("v", r -> changeAnnouncement(store, r));
        server.route("w", r -> announcement(store, r));
        server.route("b1", r -> todaysProcess(store));
    }

    /**
     * The chats of the days from..to: a customer's own (sent to or by them), every chat for staff;
     * chat_to_acc_id narrows them to the chats to or from that account.
     */
    private static String chatHistory(Store store, Request r) throws Exception {
        JSONArray list = new JSONArray();
        for (Store.Chat c : store.chats.values()) {
            String day = c.timestamp.substring(0, 10);
            boolean mine = c.fromId == r.user.id || c.toId == r.user.id;
            int with = r.id("chat_to_acc_id");
            if ((r.user.type.equals("M") && !mine) || (with != 0 && c.fromId != with && c.toId != with)
                    || day.compareTo(r.get("from")) < 0 || day.compareTo(r.get("to")) > 0) {
                continue;
            }
            list.put(new JSONObject()
                    .put("chat_id", String.valueOf(c.id))
                    .put("chat_from_acc_id", String.valueOf(c.fromId))
                    .put("chat_from_acc_name", store.accounts.get(c.fromId).login)
                    .put("chat_to_acc_id", String.valueOf(c.toId))
                    .put("chat_to_acc_name", store.accounts.get(c.toId).login)
                    .put("chat_msg", c.msg)
                    .put("chat_status", c.read ? "1" : "0")
                    .put("chat_timestamp", c.timestamp));
        }
        return ok(list);
    }

    /** Marks the chats sent to the user read. */
    private static String markChatsRead(Store store, Request r) {
        for (Store.Chat c : store.chats.values()) {
            if (c.toId == r.user.id) {
                c.read = true;
            }
        }
        return ok("Updated");
    }

    /** task A adds an announcement for acc_id (0: the company's), E edits msg_id, D deletes it. */
    private static String changeAnnouncement(Store store, Request r) {
        Store.Announcement a = store.announcements.get(r.id("msg_id"));
        if (r.get("task").equals("D")) {
            store.announcements.remove(r.id("msg_id"));
            return ok("Deleted");
        }
        if (r.get("msg_en").trim().isEmpty()) {
            return er("The announcement can't be empty");
        }
        if (r.get("task").equals("A")) {
            a = new Store.Announcement();
            a.id = store.newId();
            a.accId = r.id("acc_id");
            store.announcements.put(a.id, a);
        } else if (a == null) {
            return er("No such announcement");
        }
        a.msgEn = r.get("msg_en");
        a.msgZh = r.get("msg_zh");
        a.showUntil = r.get("show_until");
        return ok("Saved");
    }

    private static String announcement(Store store, Request r) throws Exception {
        Store.Announcement a = store.announcements.get(r.id("msg_id"));
        if (a == null) {
            return er("No such announcement");
        }
        return ok(new JSONObject().put("msg_id", String.valueOf(a.id)).put("msg_en", a.msgEn)
                .put("msg_zh", a.msgZh).put("show_until", a.showUntil));
    }

    /**
     * Per site: "1" when today's win/loss entries are in, "0" when not yet, "2" when no member
     * plays there, so there is nothing to paste.
     */
    private static String todaysProcess(Store store) throws Exception {
        String today = java.time.LocalDate.now().format(Store.DATE);
        JSONArray list = new JSONArray();
        for (Store.Site s : store.sites.values()) {
            String done = "2";
            for (Store.Trans t : store.transactions.values()) {
                if (t.siteId == s.id && t.status == 1 && t.isWinLoss()) {
                    done = t.date.equals(today) || done.equals("1") ? "1" : "0";
                }
            }
            list.put(new JSONObject().put("accd_id", String.valueOf(s.id)).put("accd_name", s.name).put("done", done));
        }
        return ok(list);
    }

    /** The announcements of acc_id, or the company's (acc_id absent or "0"). */
    private static String announcements(Store store, Request r) throws Exception {
        JSONArray list = new JSONArray();
        for (Store.Announcement a : store.announcements.values()) {
            if (a.accId == r.id("acc_id")) {
                list.put(new JSONObject().put("msg_id", String.valueOf(a.id)).put("msg_en", a.msgEn).put("msg_zh", a.msgZh));
            }
        }
        return ok(list);
    }

    private static String templates(Store store) throws Exception {
        JSONArray list = new JSONArray();
        for (Store.Template t : store.templates.values()) {
            list.put(new JSONObject().put("sms_id", String.valueOf(t.id)).put("sms_title", t.title).put("sms_msg", t.msg));
        }
        return ok(list);
    }

    /**
     * Sends message to each account of acc_id_str ("12,15"): type 1 as a chat from the user, type 2
     * as an SMS to the account's mobile (a sub-account's goes to its customer's).
     */
    private static String send(Store store, Request r) {
        if (r.get("message").trim().isEmpty()) {
            return er("The message can't be empty");
        }
        List<Store.Account> to = store.customerAccounts(r.get("acc_id_str"));
        if (to == null) {
            return er("No such customer: " + r.get("acc_id_str"));
        }
        for (Store.Account a : to) {
            if (r.get("type").equals("1")) {
                Store.Chat chat = new Store.Chat();
                chat.id = store.newId();
                chat.fromId = r.user.id;
                chat.toId = a.id;
                chat.msg = r.get("message");
                chat.timestamp = store.now();
                store.chats.put(chat.id, chat);
            } else {
                Store.Account customer = a.parentId == 0 ? a : store.accounts.get(a.parentId);
                store.sentSms.add(customer.mobile + ": " + r.get("message"));
            }
        }
        return ok("Message sent to " + to.size() + " customer(s)");
    }

    /** How many chats sent to the user are still unread. */
    private static String unreadChats(Store store, Request r) {
        int count = 0;
        for (Store.Chat c : store.chats.values()) {
            if (c.toId == r.user.id && !c.read) {
                count++;
            }
        }
        return ok(count);
    }
}
