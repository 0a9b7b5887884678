/*
 * Backend stand-in (see BackendServer): customers, their sub-accounts and their transactions.
 */
package backend;

import backend.BackendServer.Request;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static backend.BackendServer.er;
import static backend.BackendServer.ok;

class CustomerApi {

    static void register(BackendServer server) {
        Store store = server.store;
        server.route("8", r -> customers(store));
        server.route("o", r -> customer(store, r));
        server.route("9", r -> saveCustomer(store, r));
        server.route("a", r -> saveSubAccount(store, r));
        server.route("e", r -> accountTransactions(store, r));
        server.route("d", r -> listing(store, r));
        server.route("g", r -> setEntryStatus(store, r, 0));
        server.route("h", r -> setEntryStatus(store, r, 1));
    }

    /** Staff with the edit right (package right 3) may change customers and entries. */
    private static boolean canEdit(Store.Account user) {
        return user.type.equals("A") && ("," + user.rights + ",").contains(",3,");
    }

    /** The checks shared by customers and sub-accounts: a free login, a base currency, a status. */
    private static String refusal(Store store, Request r, Store.Account self) {
        if (!canEdit(r.user)) {
            return "You are not allowed to change customers";
        }
        if (r.get("acc_login").trim().isEmpty()) {
            return "The username can't be empty";
        }
        Store.Account same = store.findLogin(r.get("acc_login").trim());
        if (same != null && same != self) {
            return "The username " + same.login + " is taken";
        }
        Store.Currency cur = store.currencies.get(r.id("cur_id"));
        if (cur == null || cur.siteId != 0) {
            return "Choose a base currency";
        }
        if (!r.get("acc_status").matches("[ASC]")) {
            return "Unknown status";
        }
        return null;
    }

    /** task A adds a customer, task E edits acc_id; the password (an MD5) changes only if sent. */
    private static String saveCustomer(Store store, Request r) {
        Store.Account a = store.accounts.get(r.id("acc_id"));
        if (r.get("task").equals("A")) {
            a = new Store.Account();
        } else if (!r.get("task").equals("E") || a == null || !a.type.equals("M") || a.parentId != 0) {
            return er("No such customer");
        }
        String refusal = refusal(store, r, a);
        if (refusal != null) {
            return er(refusal);
        }
        if (a.id == 0) {
            a.id = store.newId();
            a.menu = store.memberMenu;
            a.rights = store.memberRights;
            store.accounts.put(a.id, a);
        }
        a.login = r.get("acc_login").trim();
        a.displayName = r.get("acc_displayname");
        a.mobile = r.get("acc_mobile");
        a.email = r.get("acc_email");
        a.status = r.get("acc_status");
        a.remarks = r.get("acc_remarks");
        a.curId = r.id("cur_id");
        a.showFullName = r.get("acc_perm_showfullname").equals("1") ? "1" : "0";
        if (r.has("acc_password")) {
            a.password = r.get("acc_password");
        }
        return ok("Saved");
    }

    /** task A adds a sub-account under main_acc_id, task E edits acc_id (which must be under it). */
    private static String saveSubAccount(Store store, Request r) {
        Store.Account parent = store.accounts.get(r.id("main_acc_id"));
        if (parent == null || !parent.type.equals("M") || parent.parentId != 0) {
            return er("No such customer");
        }
        Store.Account a = store.accounts.get(r.id("acc_id"));
        if (r.get("task").equals("A")) {
            a = new Store.Account();
        } else if (!r.get("task").equals("E") || a == null || a.parentId != parent.id) {
            return er("No such sub-username");
        }
        String refusal = refusal(store, r, a);
        if (refusal != null) {
            return er(refusal);
        }
        if (a.id == 0) {
            a.id = store.newId();
            a.parentId = parent.id;
            store.accounts.put(a.id, a);
        }
        a.login = r.get("acc_login").trim();
        a.curId = r.id("cur_id");
        a.status = r.get("acc_status");
        return ok("Saved");
    }

    /** The account's normal entries, at site accd_id and of site_member when those are sent. */
    private static List<Store.Trans> entries(Store store, Request r, int accId) {
        List<Store.Trans> list = new ArrayList<>();
        for (Store.Trans t : store.transactions.values()) {
            if (t.accId == accId && t.status == 1 && (!r.has("accd_id") || t.siteId == r.id("accd_id"))
                    && (!r.has("site_member") || t.siteMember.equals(r.get("site_member")))) {
                list.add(t);
            }
        }
        list.sort(Comparator.comparing((Store.Trans t) -> t.date).thenComparingInt(t -> t.id));
        return list;
    }

    /**
     * One account's entries from `from` to `to` (either end open when absent), each with the
     * running balance (ibal_bal). With a from date the first row is the balance brought forward
     * (ibal_date ""). Dates go out as epoch seconds of the day's start in Singapore time, where
     * the app shows them.
     */
    private static String accountTransactions(Store store, Request r) throws Exception {
        Store.Account a = store.accounts.get(r.id("acc_id"));
        if (a == null || !a.type.equals("M")) {
            return er("No such customer");
        }
        String from = r.get("from");
        String to = r.get("to");
        double balance = 0;
        JSONArray rows = new JSONArray();
        List<Store.Trans> within = new ArrayList<>();
        for (Store.Trans t : entries(store, r, a.id)) {
            if (!from.isEmpty() && t.date.compareTo(from) < 0) {
                balance += t.amount;
            } else if (to.isEmpty() || t.date.compareTo(to) <= 0) {
                within.add(t);
            }
        }
        if (!from.isEmpty()) {
            rows.put(transRow("", balance, "B/F", "", "", JSONObject.NULL, JSONObject.NULL, "", ""));
        }
        for (Store.Trans t : within) {
            balance += t.amount;
            long epoch = Store.dayStart(t.date);
            Store.Site site = store.sites.get(t.siteId);
            rows.put(transRow(String.valueOf(epoch), balance, t.desc,
                    t.isWinLoss() ? String.valueOf(t.amount) : "0", t.isWinLoss() ? "0" : String.valueOf(t.amount),
                    site == null ? JSONObject.NULL : site.name, t.siteMember.isEmpty() ? JSONObject.NULL : t.siteMember,
                    String.valueOf(t.rate), t.type));
        }
        return ok(rows);
    }

    private static JSONObject transRow(String date, double balance, String desc, String wl, String pr,
                                       Object site, Object siteMember, String rate, String type) throws Exception {
        return new JSONObject()
                .put("ibal_date", date)
                .put("ibal_bal", balance)
                .put("ibal_desc", desc)
                .put("ibal_spercent", "")
                .put("ibal_wl", wl)
                .put("ibal_pr", pr)
                .put("ibal_fdesc", "")
                .put("accd_name", site)
                .put("ibal_sacc", siteMember)
                .put("method", "")
                .put("fm_desc", "")
                .put("ibal_rate", rate)
                .put("ibal_type", type);
    }

    /**
     * Every entry between from and to, narrowed by acc_id, trans (type), cur_id (the account's
     * currency) and accd_id (site); ibal_status "1" normal (the default), "2" deleted, "3" all.
     */
    private static String listing(Store store, Request r) throws Exception {
        List<Store.Trans> entries = new ArrayList<>(store.transactions.values());
        entries.sort(Comparator.comparing((Store.Trans t) -> t.date).thenComparingInt(t -> t.id));
        JSONArray rows = new JSONArray();
        for (Store.Trans t : entries) {
            Store.Account a = store.accounts.get(t.accId);
            boolean statusMatches = r.get("ibal_status").equals("3")
                    || t.status == (r.get("ibal_status").equals("2") ? 0 : 1);
            if (!statusMatches
                    || (r.has("from") && t.date.compareTo(r.get("from")) < 0)
                    || (r.has("to") && t.date.compareTo(r.get("to")) > 0)
                    || (r.has("acc_id") && t.accId != r.id("acc_id"))
                    || (r.has("trans") && !t.type.equals(r.get("trans")))
                    || (r.has("cur_id") && a.curId != r.id("cur_id"))
                    || (r.has("accd_id") && t.siteId != r.id("accd_id"))) {
                continue;
            }
            Store.Site site = store.sites.get(t.siteId);
            rows.put(new JSONObject()
                    .put("ibal_id", String.valueOf(t.id))
                    .put("ibal_type", t.type)
                    .put("ibal_date", t.date)
                    .put("reference", t.reference)
                    .put("ibal_spercent", 0)
                    .put("ibal_wl", t.isWinLoss() ? t.amount : 0)
                    .put("ibal_pr", t.isWinLoss() ? 0 : t.amount)
                    .put("ibal_amount", t.amount)
                    .put("ibal_desc", t.desc)
                    .put("accd_name", site == null ? JSONObject.NULL : site.name)
                    .put("cur_currency", store.currencies.get(a.curId).name)
                    .put("creator", t.creator)
                    .put("ibal_timestamp", t.timestamp)
                    .put("ibal_sacc", t.siteMember.isEmpty() ? JSONObject.NULL : t.siteMember)
                    .put("ibal_fdesc", "")
                    .put("fm_desc", "")
                    .put("acc_login", a.login)
                    .put("allow_view", canEdit(r.user) ? 1 : 0)
                    .put("ibal_status", t.status));
        }
        return ok(rows);
    }

    /** m=g deletes (status 0) and m=h restores (status 1) the entry ibal_id. */
    private static String setEntryStatus(Store store, Request r, int status) {
        Store.Trans t = store.transactions.get(r.id("ibal_id"));
        if (!canEdit(r.user)) {
            return er("You are not allowed to change entries");
        }
        if (t == null || t.status == status) {
            return er(status == 0 ? "No such entry to delete" : "No such entry to restore");
        }
        t.status = status;
        t.timestamp = store.now();
        t.creator = r.user.login;
        return ok(status == 0 ? "Deleted" : "Restored");
    }

    /** Every customer with its sub-accounts, each with its currency. */
    private static String customers(Store store) throws Exception {
        JSONArray list = new JSONArray();
        for (Store.Account c : store.customers()) {
            JSONArray subs = new JSONArray();
            for (Store.Account s : store.subAccounts(c.id)) {
                subs.put(account(store, s));
            }
            list.put(account(store, c)
                    .put("acc_displayname", c.displayName)
                    .put("acc_mobile", c.mobile)
                    .put("acc_remarks", c.remarks)
                    .put("subaccounts", subs));
        }
        return ok(list);
    }

    static JSONObject account(Store store, Store.Account a) throws Exception {
        Store.Currency cur = store.currencies.get(a.curId);
        return new JSONObject()
                .put("acc_id", String.valueOf(a.id))
                .put("acc_login", a.login)
                .put("acc_status", a.status)
                .put("cur_id", String.valueOf(cur.id))
                .put("cur_code", cur.code)
                .put("cur_currency", cur.name);
    }

    /**
     * One account (acc_id, or the user's own) with the currencies it deals in: a customer's own and
     * its sub-accounts', or every base currency for a staff account.
     */
    private static String customer(Store store, Request r) throws Exception {
        Store.Account a = r.has("acc_id") ? store.accounts.get(r.id("acc_id")) : r.user;
        if (a == null) {
            return er("No such customer");
        }
        Set<Integer> curIds = new LinkedHashSet<>();
        if (a.type.equals("A")) {
            for (Store.Currency c : store.currencies.values()) {
                if (c.siteId == 0) {
                    curIds.add(c.id);
                }
            }
        } else {
            curIds.add(a.curId);
            for (Store.Account s : store.subAccounts(a.id)) {
                curIds.add(s.curId);
            }
        }
        JSONArray names = new JSONArray();
        JSONArray ids = new JSONArray();
        for (int id : curIds) {
            names.put(store.currencies.get(id).name);
            ids.put(String.valueOf(id));
        }
        return ok(new JSONObject()
                .put("acc_id", String.valueOf(a.id))
                .put("acc_displayname", a.displayName)
                .put("acc_login", a.login)
                .put("acc_mobile", a.mobile)
                .put("acc_email", a.email)
                .put("acc_status", a.status)
                .put("acc_remarks", a.remarks)
                .put("cur_id", String.valueOf(a.curId))
                .put("currencies", names)
                .put("currency_id", ids));
    }
}
