/*
 * Backend stand-in (see BackendServer): customers, their sub-accounts and their transactions.
 */
package backend;

import backend.BackendServer.Request;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

import static backend.BackendServer.er;
import static backend.BackendServer.ok;

class CustomerApi {

    static void register(BackendServer server) {
        Store store = server.store;
        server.route("8", r -> customers(store));
        server.route("o", r -> customer(store, r));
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
