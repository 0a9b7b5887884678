/*
 * Sends the messaging calls to the mobile API: history, description and template lookups, sending
 * a message, a timestamp update and a chat count. Every method normalises the site to an https URL
 * and adds its mode code m and the session id as query values. It then sets a persistent cookie
 * store on the class's single shared client and queues a GET or POST that reports to the caller's
 * handler. The static handle keeps only the latest request, so cancel stops that one and none
 * before it. A null site makes any method return at once without calling the handler.
 */
package com.telbevex.amsapp.requestclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

public class MessagingRequestClient {

    private final static String API_PATH = "/mobile/api";
    /**
     * This client is separate from the other request classes' clients, but it is shared by every
     * method in this class.
     */
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();
    /**
     * Replaced by each request, so only the most recent one can be cancelled.
     */
    private static RequestHandle currentRequest;

    public static void cancel() {
        if (currentRequest != null) {
            // True allows interrupting a request that is already running; the stale handle is kept
            // afterwards.
            currentRequest.cancel(true);
        }
    }

    public static void getMsgHistory(Context cont, String sessionID, String site, String from, String to, String accid, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=a2&sid=" + sessionID;
        // The session id ends the URL, so trim removes any trailing whitespace it carried.
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        // from, to and chat_to_acc_id are passed to add unconditionally, unlike send, which skips
        // a blank from or to.
        RequestParams params = new RequestParams();
        params.add("from", from);
        params.add("to", to);
        params.add("chat_to_acc_id", accid);

        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }

    public static void getDescription(Context cont, String sessionID, String site, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=a5&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        currentRequest = CLIENT.get(cont, common_url, responseHandler);
    }

    public static void getTemplates(Context cont, String sessionID, String site, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=a4&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        currentRequest = CLIENT.get(cont, common_url, responseHandler);
    }

    public static void send(Context cont, String sessionID, String site, String from, String to, String accIdStr, String message, int type, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=a6&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        // A null or empty from or to is left out, so the body carries only the values the caller
        // set. acc_id_str, message and type are always passed.
        if (from != null && !from.isEmpty()) {
            params.add("from", from);
        }
        if (to != null && !to.isEmpty()) {
            params.add("to", to);
        }
        params.add("acc_id_str", accIdStr);
        params.add("message", message);
        // The int is sent as decimal text, so a type of 3 becomes "3".
        params.add("type", String.valueOf(type));

        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }

    public static void updateTimestamp(Context cont, String sessionID, String site, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=a7&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        // Even with an empty parameter set this is still a POST. Only m=a7 and sid in the query
        // identify the call.
        RequestParams params = new RequestParams();

        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }

    public static void getChatCount(Context cont, String sessionID, String site, TextHttpResponseHandler responseHandler) {
        if (site == null) {
            return;
        }

        site = site.replace(" ", "");
        if (!site.contains("https://")) {
            site = "https://" + site.replaceFirst("^http://", "");
        }

        String common_url = site + API_PATH + "?m=a8&sid=" + sessionID;
        common_url = common_url.trim();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(cont);
        CLIENT.setCookieStore(myCookieStore);

        // Also a POST with no body fields. Mode a8 is the only difference from updateTimestamp.
        RequestParams params = new RequestParams();

        currentRequest = CLIENT.post(cont, common_url, params, responseHandler);
    }
}
