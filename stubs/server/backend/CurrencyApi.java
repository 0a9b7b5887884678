/*
 * Backend stand-in (see BackendServer): currencies, sites, balances, adjustments and contra
 * transfers.
 */
package backend;

import backend.BackendServer.Request;
import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.Locale;

import static backend.BackendServer.er;
import static backend.BackendServer.ok;

class CurrencyApi {

    static void register(BackendServer server) {
        Store store = server.store;
        server.route("3", r -> currencies(store, r));
        server.route("5", r -> sites(store));
        server.route("s", r -> ok(new JSONArray(store.currencyCodes)));
        server.route("4", r -> saveCurrency(store, r));
        server.route("u", r -> changeRates(store, r));
        server.route("n", r -> currency(store, r));
        server.route("f", r -> entryListing(store, r));
        server.route("c", r -> post(store, r));
        server.route("x", r -> balance(store, r));
    }

    /** base_only "1": the base currencies (no site); otherwise the site currencies. */
    private static String currencies(Store store, Request r) throws Exception {
        boolean baseOnly = r.get("base_only").equals("1");
        JSONArray list = new JSONArray();
        for (Store.Currency c : store.currencies.values()) {
            if ((c.siteId == 0) == baseOnly) {
                Store.Site site = store.sites.get(c.siteId);
                list.put(new JSONObject()
                        .put("cur_id", c.id)
                        .put("cur_currency", c.name)
                        .put("domain", site == null ? "" : site.name)
                        .put("cur_desc", c.desc)
                        .put("cur_rate", c.rate)
                        .put("cur_text", c.name + " - " + c.rate)
                        .put("accd_id", String.valueOf(c.siteId))
                        .put("cur_code", c.code));
            }
        }
        return ok(list);
    }

    private static String sites(Store store) throws Exception {
        JSONArray list = new JSONArray();
        for (Store.Site s : store.sites.values()) {
            list.put(new JSONObject().put("accd_id", String.valueOf(s.id)).put("accd_name", s.name));
        }
        return ok(list);
    }

    /** task A adds, E edits, D deletes (refused while an account uses the currency). */
    private static String saveCurrency(Store store, Request r) {
        Store.Currency c = store.currencies.get(r.id("cur_id"));
        String task = r.get("task");
        if (task.equals("D")) {
            if (c == null) {
                return er("No such currency");
            }
            for (Store.Account a : store.accounts.values()) {
                if (a.curId == c.id) {
                    return er("The currency is used by " + a.login);
                }
            }
            store.currencies.remove(c.id);
            return ok("");
        }
        if (task.equals("A")) {
            c = new Store.Currency();
        } else if (!task.equals("E") || c == null) {
            return er("No such currency");
        }
        double rate = number(r.get("cur_rate"));
        if (!store.currencyCodes.contains(r.get("cur_code"))) {
            return er("Unknown currency code");
        }
        if (r.get("cur_currency").trim().isEmpty()) {
            return er("Currency name can't be empty");
        }
        if (!(rate > 0)) {
            return er("Invalid rate");
        }
        if (r.id("accd_id") != 0 && !store.sites.containsKey(r.id("accd_id"))) {
            return er("No such site");
        }
        if (task.equals("A")) {
            c.id = store.newId();
            store.currencies.put(c.id, c);
        }
        c.code = r.get("cur_code");
        c.name = r.get("cur_currency").trim();
        c.siteId = r.id("accd_id");
        c.desc = r.get("cur_desc");
        c.rate = rate;
        return ok("");
    }

    /** One rate (cur_rate) for every currency id in cur_str. */
    private static String changeRates(Store store, Request r) {
        double rate = number(r.get("cur_rate"));
        if (!(rate > 0)) {
            return er("Invalid rate");
        }
        for (String id : r.get("cur_str").split(",")) {
            Store.Currency c = store.currencies.get((int) number(id));
            if (c != null) {
                c.rate = rate;
            }
        }
        return ok("");
    }

    private static String currency(Store store, Request r) throws Exception {
        Store.Currency c = store.currencies.get(r.id("cur_id"));
        if (c == null) {
            return er("No such currency");
        }
        return ok(new JSONObject()
                .put("cur_id", String.valueOf(c.id))
                .put("cur_code", c.code)
                .put("cur_currency", c.name)
                .put("cur_desc", c.desc)
                .put("cur_rate", c.rate));
    }

    /**
     * Each open customer account's and sub-account's figures from Store.totals for from..to;
     * accd_id keeps the accounts with entries at that site, cur_id those in that currency ("0" or
     * absent: no filter).
     */
    private static String entryListing(Store store, Request r) throws Exception {
        int siteId = r.id("accd_id");
        int curId = r.id("cur_id");
        JSONArray list = new JSONArray();
        for (Store.Account a : store.accounts.values()) {
            if (!a.type.equals("M") || a.status.equals("C") || (curId != 0 && a.curId != curId)
                    || (siteId != 0 && !hasSiteEntry(store, a.id, siteId))) {
                continue;
            }
            Store.Currency cur = store.currencies.get(a.curId);
            Store.Totals t = store.totals(a.id, r.get("from"), r.get("to"));
            list.put(new JSONObject()
                    .put("acc_id", String.valueOf(a.id))
                    .put("acc_login", a.login)
                    .put("acc_displayname", a.displayName)
                    .put("cur_currency", cur.name)
                    .put("cur_rate", cur.rate)
                    .put("bf", t.bf)
                    .put("sr", t.sr)
                    .put("sp", t.sp)
                    .put("sl", t.sl)
                    .put("sw", t.sw)
                    .put("pr", t.pr())
                    .put("wl", t.wl())
                    .put("balance", t.balance()));
        }
        return ok(list);
    }

    private static boolean hasSiteEntry(Store store, int accId, int siteId) {
        for (Store.Trans e : store.transactions.values()) {
            if (e.accId == accId && e.siteId == siteId && e.status == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * trans=pay: one entry of type R, P, W or L on acc_id (R and W raise the balance, P and L
     * lower it). trans=con: two entries of type C, the amount in currency cur_id converted into
     * each account's currency by the rates, minus on acc_id and plus on acc_to_id.
     */
    private static String post(Store store, Request r) {
        Store.Account from = member(store, r.id("acc_id"));
        double amount = number(r.get("ibal_amount"));
        String date = r.get("ibal_date");
        if (from == null) {
            return er("Please select a customer");
        }
        if (!(amount > 0)) {
            return er("Invalid amount");
        }
        try {
            LocalDate.parse(date, Store.DATE);
        } catch (RuntimeException e) {
            return er("Invalid date");
        }
        if (r.get("trans").equals("pay")) {
            String type = r.get("ibal_type");
            if (!type.matches("[RPWL]")) {
                return er("Invalid type");
            }
            record(store, r, from, type, type.equals("R") || type.equals("W") ? amount : -amount);
            return ok("");
        }
        if (!r.get("trans").equals("con")) {
            return er("Invalid request");
        }
        Store.Account to = member(store, r.id("acc_to_id"));
        Store.Currency cur = store.currencies.get(r.id("cur_id"));
        if (to == null) {
            return er("Please select a customer");
        }
        if (to == from) {
            return er("The two accounts must differ");
        }
        if (cur == null) {
            return er("No such currency");
        }
        record(store, r, from, "C", -amount * cur.rate / store.currencies.get(from.curId).rate);
        record(store, r, to, "C", amount * cur.rate / store.currencies.get(to.curId).rate);
        return ok("");
    }

    private static Store.Account member(Store store, int id) {
        Store.Account a = store.accounts.get(id);
        return a != null && a.type.equals("M") && !a.status.equals("C") ? a : null;
    }

    private static void record(Store store, Request r, Store.Account a, String type, double amount) {
        Store.Trans t = new Store.Trans();
        t.id = store.newId();
        t.accId = a.id;
        t.type = type;
        t.amount = amount;
        t.date = r.get("ibal_date");
        t.desc = r.get("ibal_desc");
        t.creator = r.user.login;
        t.rate = store.currencies.get(a.curId).rate;
        t.timestamp = store.now();
        store.transactions.put(t.id, t);
    }

    /** The account's balance over all its entries, as the text shown after "Balance:". */
    private static String balance(Store store, Request r) {
        Store.Account a = store.accounts.get(r.id("acc_id"));
        if (a == null) {
            return er("No such customer");
        }
        return ok(String.format(Locale.US, "%,.2f", store.totals(a.id, r.get("from"), "").balance()));
    }

    /** The number in the text, or NaN when it is not one. */
    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
