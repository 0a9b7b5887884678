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
