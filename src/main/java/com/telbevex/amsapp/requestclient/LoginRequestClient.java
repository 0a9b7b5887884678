/*
 * Builds and sends the account-level HTTPS calls: a sign-in POST to the auth path, then sign-out,
 * password change, a name-view toggle and a user-data fetch against the mobile API path, with the
 * session value in the query string. Every request method first normalises the site string. It
 * then attaches a persistent cookie store to one shared asynchronous client and queues a GET or
 * POST whose result reaches the caller's TextHttpResponseHandler. The static currentRequest keeps
 * only the handle of the latest call, and that is the one cancel acts on. A null required argument
 * makes a method return before any network traffic.
 */
package com.telbevex.amsapp.requestclient;

import android.content.Context;

import com.telbevex.amsapp.util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

public class LoginRequestClient {

    private final static String PATH = "/auth/mlogin";
    private final static String API_PATH = "/mobile/api";
    /**
     * One client serves every method here, so the cookie store set by the most recent call is the
     * one all later requests from this class use.
     */
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();
    /**
     * Every request method overwrites this; if a call starts while another is still in flight, the
     * earlier handle is lost and cancel can no longer reach it.
     */
    private static RequestHandle currentRequest;

    public static void cancel() {
        if (currentRequest != null) {
            // True asks the library to interrupt the request even if it is already running. The
            // handle is not cleared, so a second cancel targets the same request again.
            currentRequest.cancel(true);
        }
    }

    public static void login(Context cont, String site, String username, String password, String uuid, int locale, TextHttpResponseHandler responseHandler) {
        // A null argument ends the call silently, and the handler then gets no callback at all.
        if (username == null || password == null || site == null) {
            return;
        }

        // usernames containing query delimiters are sent as their MD5 hash
        if (username.contains("#") || username.contains("&")) {
            username = Util.md5(username);
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }
        String common_url = site + PATH;
        RequestParams params = new RequestParams();
        params.add("a", username);
        params.add("p", password);
        // uuid is dereferenced here without the null check given to the three values above. An
        // empty uuid just leaves the di field out.
        if (!uuid.isEmpty()) {
            params.add("di", uuid);
        }
        // Locale 0 sends "en" and 1 sends "zh"; any other value sends no lang field at all.
        if (locale == 0) {
            params.add("lang", "en");
        } else if (locale == 1) {
            params.add("lang", "zh");
        }
        // Spaces are already gone, so trim only drops other leading whitespace or control
        // characters carried in by site.
        common_url = common_url.trim();

        // A new store object is made on every call and set on the shared client before the request
        // is queued, so the request uses the cookies the store holds for this app.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);
        // The credentials go in the POST body, keeping them out of the query string.
        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }

    public static void logout(Context cont, String sessionID, String site, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }
        // Each API call carries its mode in m and the session in sid, appended as given. Because
        // sessionID ends the string, trim also strips trailing whitespace that came with it.
        String common_url = site + API_PATH + "?m=1&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);
        currentRequest = CLIENT.get(cont, common_url, responseHandler);
    }

    public static void changePassword(Context cont, String sessionToken, String site, String oldPassword, String newPassword, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        RequestParams params = new RequestParams();
        // Both passwords travel in the POST body, while the session token stays in the query
        // string.
        params.add("opassword", oldPassword);
        params.add("cpassword", newPassword);

        String common_url = site + API_PATH + "?m=2&sid=" + sessionToken;
        common_url = common_url.trim();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);
        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }

    public static void switchNameView(Context cont, String sessionToken, String site, boolean switchView, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        RequestParams params = new RequestParams();
        // The flag is sent as "1" for true and "0" for false.
        params.add("switch", (switchView) ? "1" : "0");

        String common_url = site + API_PATH + "?m=y&sid=" + sessionToken;
        common_url = common_url.trim();
        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);
        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }

    public static void getUserData(Context cont, String sessionToken, String site, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }
        String common_url = site + API_PATH + "?m=a3&sid=" + sessionToken;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);
        currentRequest = CLIENT.get(cont, common_url, responseHandler);
    }
}
