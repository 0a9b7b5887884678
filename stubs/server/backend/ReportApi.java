/*
 * Backend stand-in (see BackendServer): the admin and customer reports and the win/loss figures,
 * computed from the stored accounts and transactions. Dates are "from" and "to" (yyyy-MM-dd, both
 * ends included; an empty one leaves that end open). Figures are in each account's own currency.
 */
package backend;

import backend.BackendServer.Request;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.er;
import static backend.BackendServer.ok;

class ReportApi {

    static void register(BackendServer server) {
        Store store = server.store;
        server.route("z", r -> adminReport(store, r));
        server.route("a9", r -> balances(store, r));
        server.route("j", r -> customerReport(store, r));
        server.route("k", r -> domainWinLoss(store, r));
        server.route("r", r -> siteWinLoss(store, r));
        server.route("l", r -> siteMemberWinLoss(store, r));
        server.route("m", r -> customerWinLoss(store, r, false));
        server.route("t", r -> customerWinLoss(store, r, true));
    }

    /**
     * Every customer account (customers and sub-accounts) with its totals, grouped under its
     * currency's name; cur_id (absent or "0": all) keeps one currency.
     */
    private static String adminReport(Store store, Request r) throws Exception {
        JSONObject groups = new JSONObject();
        for (Store.Currency c : store.currencies.values()) {
            JSONArray rows = new JSONArray();
            for (Store.Account a : store.accounts.values()) {
                if (a.type.equals("M") && a.curId == c.id && (r.id("cur_id") == 0 || r.id("cur_id") == c.id)) {
                    Store.Totals t = store.totals(a.id, r.get("from"), r.get("to"));
                    rows.put(new JSONObject()
                            .put("acc_id", String.valueOf(a.id))
                            .put("acc_login", a.login)
                            .put("acc_displayname", a.displayName)
                            .put("bf", t.bf).put("sw", t.sw).put("sl", t.sl).put("sr", t.sr).put("sp", t.sp)
                            .put("total", t.balance()));
                }
            }
            if (rows.length() > 0) {
                groups.put(c.name, rows);
            }
        }
        return ok(groups);
    }

    /** The balance at "to" of each account of acc_id_str ("12,15"). */
    private static String balances(Store store, Request r) throws Exception {
        List<Store.Account> accounts = store.customerAccounts(r.get("acc_id_str"));
        if (accounts == null) {
            return er("No such customer: " + r.get("acc_id_str"));
        }
        JSONArray list = new JSONArray();
        for (Store.Account a : accounts) {
            list.put(new JSONObject()
                    .put("acc_id", String.valueOf(a.id))
                    .put("acc_login", a.login)
                    .put("acc_displayname", name(a))
                    .put("balance", store.totals(a.id, r.get("from"), r.get("to")).balance()));
        }
        return ok(list);
    }

    /**
     * The user's entries (a customer's own and its sub-accounts'; every customer account's for
     * staff) grouped under each currency's name, or only those of cur_id_str ("1,2"): a "B/F" row,
     * then the entries in date order with the running balance.
     */
    private static String customerReport(Store store, Request r) throws Exception {
        List<Store.Account> own = new ArrayList<>();
        for (Store.Account a : store.accounts.values()) {
            if (r.user.type.equals("A") ? a.type.equals("M") : a == r.user || a.parentId == r.user.id) {
                own.add(a);
            }
        }
        List<String> wanted = List.of(r.get("cur_id_str").split(","));
        String from = r.get("from"), to = r.get("to");
        JSONObject groups = new JSONObject();
        for (Store.Currency c : store.currencies.values()) {
            List<Store.Trans> entries = new ArrayList<>();
            double balance = 0;
            boolean used = false;
            for (Store.Account a : own) {
                if (a.curId == c.id) {
                    used = true;
                    balance += store.totals(a.id, from, to).bf;
                    for (Store.Trans t : store.transactions.values()) {
                        if (t.accId == a.id && t.status == 1 && (from.isEmpty() || t.date.compareTo(from) >= 0)
                                && (to.isEmpty() || t.date.compareTo(to) <= 0)) {
                            entries.add(t);
                        }
                    }
                }
            }
            if (!used || (r.has("cur_id_str") && !wanted.contains(String.valueOf(c.id)))) {
                continue;
            }
            entries.sort((x, y) -> x.date.equals(y.date) ? Integer.compare(x.id, y.id) : x.date.compareTo(y.date));
            JSONArray rows = new JSONArray();
            rows.put(entry(0, "BF", from, 0, 0, balance, balance).put("ibal_desc", "B/F").put("cur_currency", c.name));
            for (Store.Trans t : entries) {
                balance += t.amount;
                Store.Site site = store.sites.get(t.siteId);
                rows.put(entry(t.id, t.type, t.date, t.isWinLoss() ? t.amount : 0, t.isWinLoss() ? 0 : t.amount, t.amount, balance)
                        .put("reference", t.reference)
                        .put("ibal_desc", t.desc)
                        .put("accd_name", site == null ? "" : site.name)
                        .put("cur_currency", c.name)
                        .put("creator", t.creator)
                        .put("ibal_timestamp", t.timestamp)
                        .put("ibal_sacc", t.siteMember)
                        .put("ibal_fdesc", store.accounts.get(t.accId).login + " " + t.desc));
            }
            groups.put(c.name, rows);
        }
        return ok(groups);
    }

    private static JSONObject entry(int id, String type, String date, double wl, double pr, double amount, double bal)
            throws Exception {
        return new JSONObject()
                .put("ibal_id", String.valueOf(id)).put("ibal_type", type).put("ibal_date", date)
                .put("reference", "").put("ibal_spercent", "0")
                .put("ibal_wl", wl).put("ibal_pr", pr).put("ibal_amount", amount).put("ibal_bal", bal)
                .put("ibal_desc", "").put("accd_name", "").put("cur_currency", "").put("creator", "")
                .put("ibal_timestamp", "").put("ibal_sacc", "").put("ibal_fdesc", "").put("fm_desc", "");
    }

    /** Win and loss entries (bets and W/L adjustments) of the requested dates. */
    private static List<Store.Trans> winLoss(Store store, Request r) {
        List<Store.Trans> list = new ArrayList<>();
        for (Store.Trans t : store.transactions.values()) {
            if (t.status == 1 && t.isWinLoss() && (r.get("from").isEmpty() || t.date.compareTo(r.get("from")) >= 0)
                    && (r.get("to").isEmpty() || t.date.compareTo(r.get("to")) <= 0)) {
                list.add(t);
            }
        }
        return list;
    }

    /** Sums win (W), lose (L), turnover and total of the entries into a row. */
    private static JSONObject figures(JSONObject row, List<Store.Trans> entries) throws Exception {
        double win = 0, lose = 0, turnover = 0;
        for (Store.Trans t : entries) {
            if (t.type.equals("W")) {
                win += t.amount;
            } else {
                lose += t.amount;
            }
            turnover += t.turnover;
        }
        return row.put("win", win).put("lose", lose).put("turnover", turnover).put("total", win + lose);
    }

    /** One row per site, then the row "0" for the entries posted without a site. */
    private static String domainWinLoss(Store store, Request r) throws Exception {
        List<Store.Trans> entries = winLoss(store, r);
        JSONArray list = new JSONArray();
        for (Store.Site s : store.sites.values()) {
            list.put(figures(new JSONObject().put("accd_id", String.valueOf(s.id)).put("accd_name", s.name),
                    bySite(entries, s.id)));
        }
        list.put(figures(new JSONObject().put("accd_id", "0").put("accd_name", "Others"), bySite(entries, 0)));
        return ok(list);
    }

    private static List<Store.Trans> bySite(List<Store.Trans> entries, int siteId) {
        List<Store.Trans> list = new ArrayList<>();
        for (Store.Trans t : entries) {
            if (t.siteId == siteId) {
                list.add(t);
            }
        }
        return list;
    }

    /** The site accd_id's entries by pro_group; ibal_sacc lists the group's site members. */
    private static String siteWinLoss(Store store, Request r) throws Exception {
        Map<String, List<Store.Trans>> groups = new LinkedHashMap<>();
        for (Store.Trans t : bySite(winLoss(store, r), r.id("accd_id"))) {
            groups.computeIfAbsent(t.proGroup, k -> new ArrayList<>()).add(t);
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, List<Store.Trans>> g : groups.entrySet()) {
            List<String> members = new ArrayList<>();
            for (Store.Trans t : g.getValue()) {
                if (!members.contains(t.siteMember)) {
                    members.add(t.siteMember);
                }
            }
            list.put(figures(new JSONObject().put("ibal_sacc", String.join(",", members)).put("pro_group", g.getKey()),
                    g.getValue()));
        }
        return ok(list);
    }

    /** The entries of site accd_id and pro_group "group" by site member. */
    private static String siteMemberWinLoss(Store store, Request r) throws Exception {
        Map<String, List<Store.Trans>> members = new LinkedHashMap<>();
        for (Store.Trans t : bySite(winLoss(store, r), r.id("accd_id"))) {
            if (t.proGroup.equals(r.get("group"))) {
                members.computeIfAbsent(t.siteMember, k -> new ArrayList<>()).add(t);
            }
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, List<Store.Trans>> m : members.entrySet()) {
            list.put(figures(new JSONObject().put("ibal_sacc", m.getKey()), m.getValue()));
        }
        return ok(list);
    }

    /**
     * By account: m=m the entries of site accd_id, pro_group "group" and site_member (an array);
     * m=t (noSite) those posted without a site (an object keyed by account id).
     */
    private static String customerWinLoss(Store store, Request r, boolean noSite) throws Exception {
        Map<Integer, List<Store.Trans>> accounts = new LinkedHashMap<>();
        for (Store.Trans t : bySite(winLoss(store, r), noSite ? 0 : r.id("accd_id"))) {
            if (noSite || (t.proGroup.equals(r.get("group")) && t.siteMember.equals(r.get("site_member")))) {
                accounts.computeIfAbsent(t.accId, k -> new ArrayList<>()).add(t);
            }
        }
        JSONArray list = new JSONArray();
        JSONObject byId = new JSONObject();
        for (Map.Entry<Integer, List<Store.Trans>> e : accounts.entrySet()) {
            Store.Account a = store.accounts.get(e.getKey());
            Store.Currency c = store.currencies.get(a.curId);
            JSONObject row = figures(new JSONObject()
                    .put("acc_id", String.valueOf(a.id))
                    .put("acc_login", a.login)
                    .put("acc_displayname", name(a))
                    .put("cur_rate", c.rate)
                    .put("cur_code", c.code), e.getValue());
            list.put(row);
            byId.put(String.valueOf(a.id), row);
        }
        return ok(noSite ? byId : list);
    }

    /** The display name, or the login for an account without one (a sub-account). */
    private static String name(Store.Account a) {
        return a.displayName.isEmpty() ? a.login : a.displayName;
    }
}
