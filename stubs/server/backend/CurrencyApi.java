/*
 * Backend stand-in (see BackendServer): currencies, sites, balances, adjustments and contra
 * transfers.
 */
package backend;

import backend.BackendServer.Request;
import org.json.JSONArray;
import org.json.JSONObject;

import static backend.BackendServer.ok;

class CurrencyApi {

    static void register(BackendServer server) {
        Store store = server.store;
        server.route("3", r -> currencies(store, r));
        server.route("5", r -> sites(store));
        server.route("f", r -> balances(store, r));
    }

    /**
     * Minimal, written for the customer-transactions tests (issue 5): each customer account and
     * sub-account with its totals from `from` to `to`, narrowed to cur_id ("0" or absent: all).
     * The site filter (accd_id) is not applied.
     */
    private static String balances(Store store, Request r) throws Exception {
        JSONArray list = new JSONArray();
        for (Store.Account a : store.accounts.values()) {
            Store.Totals t = store.totals(a.id, r.get("from"), r.get("to"));
            if (!a.type.equals("M") || (r.id("cur_id") != 0 && a.curId != r.id("cur_id"))
                    || (t.bf == 0 && t.wl() == 0 && t.pr() == 0)) {
                continue;
            }
            Store.Currency cur = store.currencies.get(a.curId);
            list.put(new JSONObject()
                    .put("acc_id", String.valueOf(a.id))
                    .put("acc_login", a.login)
                    .put("cur_currency", cur.name)
                    .put("acc_displayname", a.displayName)
                    .put("cur_rate", cur.rate)
                    .put("bf", t.bf).put("sr", t.sr).put("sp", t.sp).put("sl", t.sl).put("sw", t.sw)
                    .put("pr", t.pr()).put("wl", t.wl()).put("balance", t.balance()));
        }
        return ok(list);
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
}
