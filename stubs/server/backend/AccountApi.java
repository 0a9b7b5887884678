/*
 * Backend stand-in (see BackendServer): logging in and out, the password, and the user's own
 * settings.
 */
package backend;

import backend.BackendServer.Request;
import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static backend.BackendServer.er;
import static backend.BackendServer.ok;

class AccountApi {

    static void register(BackendServer server) {
        Store store = server.store;
        server.route("1", r -> logout(store, r));
        server.route("2", r -> changePassword(r));
        server.route("a3", r -> userData(r));
        server.route("y", r -> switchNameView(r));
    }

    /**
     * a = the login (or its MD5 when it holds "#" or "&"), p = the password's MD5. The reply carries
     * the new session id and the account's announcements, menu codes and package rights.
     */
    static String login(Store store, Request r) throws Exception {
        Store.Account user = null;
        for (Store.Account a : store.accounts.values()) {
            if (a.login.equalsIgnoreCase(r.get("a")) || md5(a.login).equals(r.get("a"))) {
                user = a;
            }
        }
        if (user == null || user.password.isEmpty() || !user.password.equalsIgnoreCase(r.get("p"))) {
            return er("Invalid user ID or password");
        }
        if (!user.status.equals("A")) {
            return er("This account is not active");
        }
        JSONArray company = new JSONArray();
        JSONArray personal = new JSONArray();
        for (Store.Announcement a : store.announcements.values()) {
            JSONObject msg = new JSONObject().put("msg_en", a.msgEn).put("msg_zh", a.msgZh);
            if (a.accId == 0) {
                company.put(msg);
            } else if (a.accId == user.id) {
                personal.put(msg);
            }
        }
        JSONObject data = new JSONObject()
                .put("acc_id", String.valueOf(user.id))
                .put("company", company)
                .put("personal", personal)
                .put("menu_available", new JSONArray("[" + user.menu + "]"))
                .put("acc_type", user.type)
                .put("package_rights", new JSONArray("[" + user.rights + "]"));
        return ok(store.openSession(user) + "%%" + data);
    }

    private static String logout(Store store, Request r) {
        store.closeSession(r.get("sid"));
        return ok("Logged out");
    }

    private static String changePassword(Request r) {
        if (!r.user.password.equalsIgnoreCase(r.get("opassword"))) {
            return er("The old password is not correct");
        }
        if (r.get("cpassword").isEmpty()) {
            return er("The new password can't be empty");
        }
        r.user.password = r.get("cpassword");
        return ok("Password changed");
    }

    private static String userData(Request r) throws Exception {
        return ok(new JSONObject()
                .put("acc_id", String.valueOf(r.user.id))
                .put("acc_login", r.user.login)
                .put("acc_displayname", r.user.displayName)
                .put("showfullname", r.user.showFullName));
    }

    private static String switchNameView(Request r) {
        r.user.showFullName = r.get("switch").equals("1") ? "1" : "0";
        return ok("Saved");
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
