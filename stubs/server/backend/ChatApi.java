/*
 * Backend stand-in (see BackendServer): chat messages, SMS sending, message templates and
 * announcements.
 */
package backend;

import backend.BackendServer.Request;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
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
        List<Store.Account> to = new ArrayList<>();
        for (String id : r.get("acc_id_str").split(",")) {
            Store.Account a = store.accounts.get(Integer.parseInt(id.trim()));
            if (a == null || !a.type.equals("M")) {
                return er("No such customer: " + id);
            }
            to.add(a);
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
