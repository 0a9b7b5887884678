/*
 * Backend stand-in: the in-memory state of the company's server (the real server is not part of this
 * repository). Seeded at start from seed.json beside this file; every endpoint reads and changes it,
 * so replies come from what was stored, never from canned answers.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    /** A staff account (type "A"), a customer (type "M", parentId 0) or a customer's sub-account. */
    public static class Account {
        public int id, parentId, curId;
        public String login, password = "", type = "M", displayName = "", mobile = "", email = "";
        public String status = "A", remarks = "", showFullName = "0";
        /** Dashboard menu codes and package rights as the login reply lists them, e.g. "0,1,2". */
        public String menu = "", rights = "";
    }

    public static class Currency {
        public int id, siteId;
        public String code, name, desc = "";
        public double rate = 1;
    }

    public static class Site {
        public int id;
        public String name;
    }

    /**
     * One balance entry. amount is signed as it changes the account's balance: a win, a receipt
     * and an incoming contra raise it; a loss, a payment and an outgoing contra lower it.
     */
    public static class Trans {
        public int id, accId, siteId, status = 1;
        public String type, date, desc = "", reference = "", siteMember = "", proGroup = "", creator = "";
        public String timestamp = "";
        public double amount, turnover, rate = 1;

        public boolean isWinLoss() {
            return type.equals("W") || type.equals("L");
        }
    }

    public static class Announcement {
        public int id, accId;
        public String msgEn, msgZh, showUntil = "";
    }

    public static class Chat {
        public int id, fromId, toId;
        public String msg, timestamp;
        public boolean read;
    }

    public static class Template {
        public int id;
        public String title, msg;
    }

    public static class Reminder {
        public int id, ownerId, type, hour, minute;
        public String name = "", day = "", remarks = "", phone = "";
        public boolean sms, apps, unread = true;
    }

    /** Sums of an account's normal entries: bf before the range, the rest within it. */
    public static class Totals {
        public double bf, sw, sl, sr, sp, turnover;

        public double wl() {
            return sw + sl;
        }

        public double pr() {
            return sr + sp;
        }

        public double balance() {
            return bf + wl() + pr();
        }
    }

    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public final Map<Integer, Account> accounts = new LinkedHashMap<>();
    public final Map<Integer, Currency> currencies = new LinkedHashMap<>();
    public final Map<Integer, Site> sites = new LinkedHashMap<>();
    public final Map<Integer, Trans> transactions = new LinkedHashMap<>();
    public final Map<Integer, Announcement> announcements = new LinkedHashMap<>();
    public final Map<Integer, Chat> chats = new LinkedHashMap<>();
    public final Map<Integer, Template> templates = new LinkedHashMap<>();
    public final Map<Integer, Reminder> reminders = new LinkedHashMap<>();
    public final List<String> currencyCodes = new ArrayList<>();
    public final List<String> sentSms = new ArrayList<>();
    public String messageDescription = "";
    /** Menu codes and rights given to a customer account created through the app. */
    public String memberMenu = "", memberRights = "";

    private final Map<String, Integer> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;

    public static Store fromSeed() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            Store store = new Store();
            store.load(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
            return store;
        } catch (org.json.JSONException e) {
            throw new IOException("bad seed.json", e);
        }
    }

    private void load(JSONObject seed) throws org.json.JSONException {
        memberMenu = seed.getString("member_menu");
        memberRights = seed.getString("member_rights");
        messageDescription = seed.getString("message_description");
        JSONArray codes = seed.getJSONArray("currency_codes");
        for (int i = 0; i < codes.length(); i++) {
            currencyCodes.add(codes.getString(i));
        }
        JSONArray list = seed.getJSONArray("sites");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Site s = new Site();
            s.id = o.getInt("id");
            s.name = o.getString("name");
            sites.put(s.id, s);
        }
        list = seed.getJSONArray("currencies");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Currency c = new Currency();
            c.id = o.getInt("id");
            c.code = o.getString("code");
            c.name = o.getString("name");
            c.siteId = o.optInt("site_id");
            c.desc = o.optString("desc");
            c.rate = o.getDouble("rate");
            currencies.put(c.id, c);
        }
        list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Account a = new Account();
            a.id = o.getInt("id");
            a.parentId = o.optInt("parent_id");
            a.curId = o.getInt("cur_id");
            a.login = o.getString("login");
            a.password = o.optString("password");
            a.type = o.optString("type", "M");
            a.displayName = o.optString("displayname");
            a.mobile = o.optString("mobile");
            a.email = o.optString("email");
            a.status = o.optString("status", "A");
            a.remarks = o.optString("remarks");
            a.showFullName = o.optString("showfullname", "0");
            a.menu = o.optString("menu", a.type.equals("M") && a.parentId == 0 ? memberMenu : "");
            a.rights = o.optString("rights", a.type.equals("M") && a.parentId == 0 ? memberRights : "");
            accounts.put(a.id, a);
        }
        LocalDate today = LocalDate.now();
        list = seed.getJSONArray("transactions");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Trans t = new Trans();
            t.id = o.getInt("id");
            t.accId = o.getInt("acc_id");
            t.type = o.getString("type");
            t.date = today.minusDays(o.getInt("days_ago")).format(DATE);
            t.amount = o.getDouble("amount");
            t.turnover = o.optDouble("turnover", 0);
            t.siteId = o.optInt("site_id");
            t.siteMember = o.optString("site_member");
            t.proGroup = o.optString("pro_group");
            t.desc = o.optString("desc");
            t.reference = o.optString("reference");
            t.creator = o.optString("creator");
            t.rate = currencies.get(accounts.get(t.accId).curId).rate;
            t.timestamp = t.date + " 12:00:00";
            transactions.put(t.id, t);
        }
        list = seed.getJSONArray("announcements");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Announcement a = new Announcement();
            a.id = o.getInt("id");
            a.accId = o.getInt("acc_id");
            a.msgEn = o.getString("msg_en");
            a.msgZh = o.getString("msg_zh");
            announcements.put(a.id, a);
        }
        list = seed.getJSONArray("chats");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Chat c = new Chat();
            c.id = o.getInt("id");
            c.fromId = o.getInt("from_id");
            c.toId = o.getInt("to_id");
            c.msg = o.getString("msg");
            c.read = o.getBoolean("read");
            c.timestamp = LocalDateTime.now().minusDays(o.getInt("days_ago")).format(TIMESTAMP);
            chats.put(c.id, c);
        }
        list = seed.getJSONArray("templates");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Template t = new Template();
            t.id = o.getInt("id");
            t.title = o.getString("title");
            t.msg = o.getString("msg");
            templates.put(t.id, t);
        }
        list = seed.getJSONArray("reminders");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Reminder r = new Reminder();
            r.id = o.getInt("id");
            r.ownerId = o.getInt("owner_id");
            r.name = o.getString("name");
            r.type = o.getInt("type");
            r.day = o.getString("day");
            r.hour = o.getInt("hour");
            r.minute = o.getInt("minute");
            r.remarks = o.optString("remarks");
            r.phone = o.optString("phone");
            r.sms = o.optBoolean("sms");
            r.apps = o.optBoolean("apps");
            r.unread = o.optBoolean("unread", true);
            reminders.put(r.id, r);
        }
    }

    public synchronized int newId() {
        return nextId++;
    }

    /** Opens a session for the account; the id is letters and digits only, as the app sends it raw. */
    public String openSession(Account account) {
        StringBuilder sid = new StringBuilder();
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 32; i++) {
            sid.append(chars.charAt(random.nextInt(chars.length())));
        }
        sessions.put(sid.toString(), account.id);
        return sid.toString();
    }

    public void closeSession(String sid) {
        sessions.remove(sid);
    }

    /** The account of an open session, or null for an unknown or closed one. */
    public Account sessionAccount(String sid) {
        Integer id = sid == null ? null : sessions.get(sid);
        return id == null ? null : accounts.get(id);
    }

    public Account findLogin(String login) {
        for (Account a : accounts.values()) {
            if (a.login.equalsIgnoreCase(login)) {
                return a;
            }
        }
        return null;
    }

    /** Customers (top-level member accounts) in id order. */
    public List<Account> customers() {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.type.equals("M") && a.parentId == 0) {
                list.add(a);
            }
        }
        return list;
    }

    public List<Account> subAccounts(int parentId) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.parentId == parentId) {
                list.add(a);
            }
        }
        return list;
    }

    /** Totals of the account's normal entries; an empty from or to leaves that end of the range open. */
    public Totals totals(int accId, String from, String to) {
        Totals t = new Totals();
        for (Trans e : transactions.values()) {
            if (e.accId != accId || e.status != 1 || (!to.isEmpty() && e.date.compareTo(to) > 0)) {
                continue;
            }
            if (!from.isEmpty() && e.date.compareTo(from) < 0) {
                t.bf += e.amount;
            } else if (e.type.equals("W")) {
                t.sw += e.amount;
            } else if (e.type.equals("L")) {
                t.sl += e.amount;
            } else if (e.amount >= 0) {
                t.sr += e.amount;
            } else {
                t.sp += e.amount;
            }
            if (from.isEmpty() || e.date.compareTo(from) >= 0) {
                t.turnover += e.turnover;
            }
        }
        return t;
    }

    /** Epoch seconds at the start of the day (yyyy-MM-dd) in Singapore time, where the app prints dates. */
    public static long dayStart(String date) {
        return LocalDate.parse(date, DATE).atStartOfDay(java.time.ZoneId.of("Asia/Singapore")).toEpochSecond();
    }

    /** The customer accounts (customers or sub-accounts) of a list like "12,15", or null if one isn't. */
    public List<Account> customerAccounts(String idList) {
        List<Account> list = new ArrayList<>();
        for (String id : idList.split(",")) {
            Account a = id.trim().matches("\\d+") ? accounts.get(Integer.parseInt(id.trim())) : null;
            if (a == null || !a.type.equals("M")) {
                return null;
            }
            list.add(a);
        }
        return list;
    }

    public String now() {
        return LocalDateTime.now().format(TIMESTAMP);
    }
}
